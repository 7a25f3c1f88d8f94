/*
 * Room entity caching one project as a row in the "projects" table, with a helper that decides
 * whether the project's work has started. The helper tries its checks in a fixed order and the
 * first one that matches decides the result.
 */
package gov.ixlelin.alwarsampada.data.local.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index on projectCode means two rows with the same code conflict on insert, even when
 * their ids differ.
 */
@Entity(
    tableName = "projects",
    indices = [Index(value = ["projectCode"], unique = true)]
)
data class ProjectEntity(
    @PrimaryKey
    val id: Long,
    val projectCode: String,
    val name: String,
    val description: String?,
    val departmentId: Long?,
    val departmentName: String?,
    val categoryId: Long?,
    val categoryName: String?,
    val districtId: Long?,
    val vidhanSabhaId: Long?,
    val blockId: Long?,
    val villageName: String?,
    val latitude: Double?,
    val longitude: Double?,
    val contractorName: String?,
    val estimatedCost: Double,
    val tenderValue: String?,
    val overallStatus: String,
    val statusLabel: String,
    val currentStageCode: String,
    val currentStageName: String,
    val completionPercent: Int,
    val isDelayed: Boolean,
    val delayDays: Int,
    val updatedAt: String,
    val endTime: String?,
    val isSyncPending: Boolean = false
) {
    fun isWorkStartedCompleted(stages: List<StageEntity>? = null): Boolean {
        // Step 1: Check standard progress codes
        val progressStageCodes = setOf("progress_25", "progress_50", "progress_75", "progress_100")
        // The code is lowercased and trimmed first, so " Progress_50 " matches.
        if (progressStageCodes.contains(currentStageCode.lowercase().trim())) {
            return true
        }

        // Step 2: Check completion percent fallback
        if (completionPercent >= 50) {
            return true
        }

        // Step 3: Check work_started stage status (from dynamic stages)
        val workStartedStage = stages?.find { 
            // The first stage matching either the code or sequence 6 is used, so an earlier
            // sequence-6 stage with a different code wins.
            it.code.equals("work_started", ignoreCase = true) || it.sequence == 6 
        }
        if (workStartedStage != null) {
            return workStartedStage.status.equals("completed", ignoreCase = true)
        }

        // This is reached when stages is null, empty or has no matching stage.
        return false
    }
}
