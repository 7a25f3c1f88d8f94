/*
 * Carries project dashboard figures parsed by Gson, with SerializedName mapping each snake_case
 * JSON key onto a property.
 */
package gov.ixlelin.alwarsampada.data.remote.models

import com.google.gson.annotations.SerializedName

/**
 * Only the total, in-progress and completed counts are non-nullable; the other figures and the
 * department scope fields are nullable, so readers must handle null.
 */
data class DashboardMetricsDataDto(
    @SerializedName("total_projects") val totalProjects: Int,
    @SerializedName("total_project_cost") val totalProjectCost: Double?,
    @SerializedName("yet_to_start_projects") val yetToStartProjects: Int?,
    @SerializedName("in_progress_projects") val inProgressProjects: Int,
    @SerializedName("completed_projects") val completedProjects: Int,
    @SerializedName("delayed_projects") val delayedProjects: Int?,
    @SerializedName("on_track_projects") val onTrackProjects: Int?,
    @SerializedName("completion_percent") val completionPercent: Double?,
    @SerializedName("is_department_scoped") val isDepartmentScoped: Boolean?,
    @SerializedName("scoped_department") val scopedDepartment: String?
)
