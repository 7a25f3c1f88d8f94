/*
 * Request body reporting one stage's progress, identified by project id, stage sequence and stage
 * code.
 */
package gov.ixlelin.alwarsampada.data.remote.models

import com.google.gson.annotations.SerializedName

/**
 * Gson drops null remarks and coordinates by default; the photo lists default empty and so
 * serialize as [].
 */
data class StageProgressUpdateRequest(
    @SerializedName("project_id")
    val projectId: Long,
    @SerializedName("stage_sequence")
    val stageSequence: Int,
    @SerializedName("stage_code")
    val stageCode: String,
    @SerializedName("status")
    val status: String,
    @SerializedName("remarks")
    val remarks: String? = null,
    @SerializedName("latitude")
    val latitude: Double? = null,
    @SerializedName("longitude")
    val longitude: Double? = null,
    @SerializedName("photos")
    val photos: List<String> = emptyList(),
    @SerializedName("photo_paths")
    val photoPaths: List<String> = emptyList()
)
