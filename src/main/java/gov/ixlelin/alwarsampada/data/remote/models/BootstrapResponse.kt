package gov.ixlelin.alwarsampada.data.remote.models

import com.google.gson.annotations.SerializedName

/**
 * Response from the bootstrap API endpoint.
 */
data class BootstrapResponse(
    val success: Boolean,
    @SerializedName("server_time") val serverTime: String,
    @SerializedName("user_profile") val userProfile: UserProfileDto,
    val geofence: GeofenceDto,
    @SerializedName("master_data") val masterData: MasterDataDto,
    val projects: List<ProjectDto>
)
