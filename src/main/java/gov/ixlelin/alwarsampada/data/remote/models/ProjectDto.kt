/*
 * Gson decodes one project record from JSON into this class, matching each @SerializedName key in
 * snake_case and every other key by its property name. It groups identity, department, category,
 * location, contractor, cost, status and progress fields with a list of StageDto entries for the
 * project's stages. The nullable properties accept a missing or null key.
 */
package gov.ixlelin.alwarsampada.data.remote.models

import com.google.gson.annotations.SerializedName

/**
 * updatedAt, endTime and tenderValue stay raw strings, so callers must parse them, while
 * estimatedCost, completionPercent and delayDays arrive already numeric and non-null.
 */
data class ProjectDto(
    val id: Long,
    @SerializedName("project_code")
    val projectCode: String,
    val name: String,
    val description: String?,
    @SerializedName("department_id")
    val departmentId: Long?,
    @SerializedName("department_name")
    val departmentName: String?,
    @SerializedName("category_id")
    val categoryId: Long?,
    @SerializedName("category_name")
    val categoryName: String?,
    @SerializedName("district_id")
    val districtId: Long?,
    @SerializedName("vidhan_sabha_id")
    val vidhanSabhaId: Long?,
    @SerializedName("block_id")
    val blockId: Long?,
    @SerializedName("village_name")
    val villageName: String?,
    val latitude: Double?,
    val longitude: Double?,
    @SerializedName("contractor_name")
    val contractorName: String?,
    @SerializedName("estimated_cost")
    val estimatedCost: Double,
    @SerializedName("tender_value")
    val tenderValue: String?,
    @SerializedName("overall_status")
    val overallStatus: String,
    @SerializedName("status_label")
    val statusLabel: String,
    @SerializedName("current_stage_code")
    val currentStageCode: String,
    @SerializedName("current_stage_name")
    val currentStageName: String,
    @SerializedName("completion_percent")
    val completionPercent: Int,
    @SerializedName("is_delayed")
    val isDelayed: Boolean,
    @SerializedName("delay_days")
    val delayDays: Int,
    val stages: List<StageDto>,
    @SerializedName("updated_at")
    val updatedAt: String,
    @SerializedName("end_time")
    val endTime: String?
)
