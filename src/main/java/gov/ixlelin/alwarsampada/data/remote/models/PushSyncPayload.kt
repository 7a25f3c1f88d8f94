/*
 * Bundles created projects and stage updates into one push body, each entry an untyped map.
 */
package gov.ixlelin.alwarsampada.data.remote.models

import com.google.gson.annotations.SerializedName

data class PushSyncPayload(
    @SerializedName("created_projects") val createdProjects: List<Map<String, Any?>>,
    @SerializedName("stage_updates") val stageUpdates: List<Map<String, Any?>>
)
