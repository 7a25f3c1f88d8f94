/*
 * Describes one block from the master data, optionally linked to a vidhan_sabha_id.
 */
package gov.ixlelin.alwarsampada.data.remote.models

import com.google.gson.annotations.SerializedName

data class MasterBlockDto(
    val id: Long,
    val name: String,
    @SerializedName("vidhan_sabha_id") val vidhanSabhaId: Long?
)
