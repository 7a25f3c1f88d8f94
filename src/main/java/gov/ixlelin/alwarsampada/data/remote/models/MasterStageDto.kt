/*
 * Describes one stage, whose sequence number places it among the others, with optional sla_days.
 */
package gov.ixlelin.alwarsampada.data.remote.models

import com.google.gson.annotations.SerializedName

data class MasterStageDto(
    val id: Long,
    val code: String,
    val name: String,
    val sequence: Int,
    val description: String?,
    @SerializedName("sla_days") val slaDays: Int?
)
