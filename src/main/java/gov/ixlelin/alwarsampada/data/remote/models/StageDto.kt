/*
 * Gson model of one stage: order, status, completion percent, planned and actual dates, latest
 * remark and documents.
 */
package gov.ixlelin.alwarsampada.data.remote.models

import com.google.gson.annotations.SerializedName

/**
 * Dates stay raw strings here; documents is nullable, so a missing list differs from an empty one.
 */
data class StageDto(
    val id: Long,
    val code: String,
    val name: String,
    val sequence: Int,
    val status: String,
    @SerializedName("completion_percent")
    val completionPercent: Int,
    @SerializedName("expected_start_date")
    val expectedStartDate: String?,
    @SerializedName("expected_end_date")
    val expectedEndDate: String?,
    @SerializedName("actual_start_date")
    val actualStartDate: String?,
    @SerializedName("actual_end_date")
    val actualEndDate: String?,
    @SerializedName("latest_remark")
    val latestRemark: String?,
    val documents: List<StageDocumentDto>? = null
)
