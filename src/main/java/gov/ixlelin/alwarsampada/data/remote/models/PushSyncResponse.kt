/*
 * Models the server's reply to a push sync; the result lists, errors and serverTime are nullable,
 * so readers must handle their absence.
 */
package gov.ixlelin.alwarsampada.data.remote.models

import com.google.gson.annotations.SerializedName

data class PushSyncResponse(
    val success: Boolean,
    @SerializedName("synced_projects") val syncedProjects: List<Map<String, Any?>>?,
    @SerializedName("synced_stages") val syncedStages: List<Map<String, Any?>>?,
    val errors: List<Map<String, Any?>>?,
    @SerializedName("server_time") val serverTime: String?
)
