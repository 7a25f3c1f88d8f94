/*
 * Holds one assigned block's id, name and nullable vidhanSabhaId, which Gson reads from
 * vidhan_sabha_id.
 */
package gov.ixlelin.alwarsampada.data.remote.models

import com.google.gson.annotations.SerializedName

data class AssignedBlockDto(
    val id: Long,
    val name: String,
    @SerializedName("vidhan_sabha_id") val vidhanSabhaId: Long?
)
