/*
 * Maps a status code and label to a stage-sequence range given by min_stage_sequence and
 * max_stage_sequence, plus an optional badge colour.
 */
package gov.ixlelin.alwarsampada.data.remote.models

import com.google.gson.annotations.SerializedName

data class MasterStatusRuleDto(
    val id: Long,
    @SerializedName("status_code") val statusCode: String,
    @SerializedName("status_label") val statusLabel: String,
    @SerializedName("min_stage_sequence") val minStageSequence: Int,
    @SerializedName("max_stage_sequence") val maxStageSequence: Int,
    @SerializedName("badge_color") val badgeColor: String?
)
