/*
 * Sends one milestone update as a suspend extension on StageProgressUpdateActivity and switches to
 * Dispatchers.Main only for dialogs and finish. The server call's outcome sets two locals,
 * isQueued and requestError, and these decide everything after it. An error shows a failure dialog
 * and returns before any write. Otherwise the matching stage row and the project row are rewritten
 * through the activity's db. A queued outcome also adds an offline queue entry and schedules
 * OfflineSyncWorker, and a success dialog then closes the activity when confirmed.
 */
package gov.ixlelin.alwarsampada.ui.projects

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

import com.google.gson.Gson

import gov.ixlelin.alwarsampada.data.local.entities.MasterStageEntity
import gov.ixlelin.alwarsampada.data.local.entities.OfflineQueueEntity
import gov.ixlelin.alwarsampada.data.local.entities.ProjectEntity
import gov.ixlelin.alwarsampada.data.remote.ApiClient
import gov.ixlelin.alwarsampada.data.remote.models.StageProgressUpdateRequest
import gov.ixlelin.alwarsampada.sync.OfflineSyncWorker

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends a milestone update to the server.
 * - If the server rejects it: report the error and store nothing
 * - If it succeeds: update the stage and project locally
 * - If the network fails: update locally, enqueue the offline queue and schedule a background sync
 */
internal suspend fun StageProgressUpdateActivity.submitProgressUpdate(
    project: ProjectEntity,
    request: StageProgressUpdateRequest,
    status: String,
    remarks: String,
    stage: MasterStageEntity,
    photoBase64List: List<String>
) {
    // isQueued becomes true only in the IOException branch, and any non-null requestError stops
    // the function before local writes.
    var isQueued = false
    var requestError: String? = null

    try {
        val response = ApiClient.service.updateStageProgressJson(
            projectId = project.id,
            request = request
        )

        val body = response.body()
        // A 2xx with a null body counts as success, and so does a body whose success value is
        // anything but Boolean false; a missing key reads as null, and null != false passes.
        val ok = response.isSuccessful && (body == null || body["success"] != false)
        if (ok) {
            isQueued = false
        } else {
            isQueued = false
            // With an errors key the message comes out as message, newline, errors; with only
            // message it is that value; otherwise it is the raw body text. If reading or parsing
            // throws, it falls back to the HTTP code and status text.
            requestError = try {
                response.errorBody()?.string().takeIf { !it.isNullOrBlank() }?.let { err ->
                    val map = Gson().fromJson(err, Map::class.java)
                    when {
                        map?.containsKey("errors") == true -> "${map["message"]}\n${map["errors"]}"
                        map?.containsKey("message") == true -> map["message"]?.toString()
                        else -> err
                    }
                }
            } catch (e: Exception) {
                "Server error ${response.code()}: ${response.message()}"
            }
            // This catches a blank error body, or a message key holding null, so a rejection
            // always carries text.
            if (requestError.isNullOrBlank()) {
                requestError = "Server rejected milestone update (HTTP ${response.code()})"
            }
        }
    } catch (e: IOException) {
        // Only I/O failures are treated as offline, so the local update still runs and the request
        // is queued.
        isQueued = true
    } catch (e: Exception) {
        isQueued = false
        // Any other exception is reported as a failure and nothing is stored.
        requestError = e.message ?: "Unexpected error during milestone update"
    }

    if (requestError != null) {
        withContext(Dispatchers.Main) {
            showUpdateFailure(requestError)
        }
        return
    }

    // 1. Local SQLite Updates for Stages and Project Statuses!
    val projectDao = db.projectDao()

    // Update local stage tracker
    val existingStage = projectDao.getStagesForProject(project.id)
        .firstOrNull { it.sequence == stage.sequence }
    // If no local stage has this sequence, the stage write is skipped but the project row is still
    // updated.
    if (existingStage != null) {
        // Status completed gives 100 percent and today's date as yyyy-MM-dd; any other status
        // gives 50 and clears actualEndDate.
        val updatedStage = existingStage.copy(
            status = status,
            completionPercent = if (status == "completed") 100 else 50,
            actualEndDate = if (status == "completed") {
                SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
            } else null,
            latestRemark = remarks
        )
        projectDao.updateStage(updatedStage)
    }

    // Aggregate project percentage: 10% per stage, capped at 100
    val newProjectProgress = minOf(100, stage.sequence * 10)

    // Derive the project status from the stage reached
    val newStatusKey = when {
        // Cases are tried top-down. Sequence 10 that is not completed falls to in_progress, 4
        // gives sanctioned, and 1 gives pre_sanctioned. Progress above is sequence times 10,
        // capped at 100, so 7 gives 70.
        stage.sequence >= 10 && status == "completed" -> "completed"
        stage.sequence >= 6 -> "in_progress"
        stage.sequence >= 2 -> "sanctioned"
        else -> "pre_sanctioned"
    }

    // For example, in_progress becomes In progress.
    val newStatusDisplay = newStatusKey.replace('_', ' ').replaceFirstChar { it.uppercase() }

    // isSyncPending copies isQueued, so a successful call clears any earlier pending flag on this
    // project.
    val updatedProject = project.copy(
        overallStatus = newStatusKey,
        statusLabel = newStatusDisplay,
        currentStageCode = stage.code,
        currentStageName = stage.name,
        completionPercent = newProjectProgress,
        isSyncPending = isQueued
    )
    projectDao.updateProject(updatedProject)

    // 2. Append to offline queue when the update could not reach the server
    if (isQueued) {
        // Gson serializes the request itself as the payload.
        val offlineDao = db.offlineQueueDao()
        // Each queued entry gets a fresh random clientUuid, even when the payload repeats.
        offlineDao.enqueue(
            OfflineQueueEntity(
                actionType = "UPDATE_STAGE",
                clientUuid = UUID.randomUUID().toString(),
                payloadJson = Gson().toJson(request)
            )
        )

        // 3. Trigger immediate background sync call to drain the local queue state
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // The CONNECTED constraint holds the worker until a network is available.
        val syncRequest = OneTimeWorkRequestBuilder<OfflineSyncWorker>()
            .setConstraints(constraints)
            .build()

        // REPLACE under a fixed name cancels a still-pending sync of that name and enqueues this
        // one. Repeated offline saves therefore keep a single scheduled sync.
        WorkManager.getInstance(this).enqueueUniqueWork(
            "AlwarImmediateOfflineSync",
            ExistingWorkPolicy.REPLACE,
            syncRequest
        )
    }

    withContext(Dispatchers.Main) {
        // isQueued picks the wording, and the offline message reports the photo count from
        // photoBase64List.
        val title = if (!isQueued) "Milestone Update Synced" else "Milestone Saved Offline"
        val message = if (!isQueued) {
            "✓ Stage ${stage.sequence} (${stage.name}) marked as '${status.replace('_', ' ').uppercase()}'.\n\n" +
                    "Aggregate Progress: ${newProjectProgress}%\n" +
                    "Project Status: ${newStatusKey.replace('_', ' ').uppercase()}\n\n" +
                    "Updates are now live on the Alwar Sampada portal."
        } else {
            "✓ Milestone saved locally in mobile storage!\n\n" +
                    "${photoBase64List.size} geotagged photo(s) saved (≤ 100 KB).\n\n" +
                    "When internet connection resumes, the update will automatically sync to the server."
        }
        showMetallicDialog(
            title = title,
            message = message,
            type = StageProgressUpdateActivity.DialogType.SUCCESS,
            confirmText = "DONE"
        ) {
            // finish runs in the dialog's confirm callback, so the activity closes after either
            // outcome.
            finish()
        }
    }
}
