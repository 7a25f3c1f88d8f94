/*
 * Pushes queued offline edits to the server in one batch and then refreshes the local project
 * cache from a bootstrap pull, running as a WorkManager coroutine worker. doWork reads the pending
 * queue rows, decodes each JSON payload into a map, and sorts the maps into project creations and
 * stage updates by action type. Only when the server reports success are the rows that were read
 * deleted and refreshBootstrap run. Otherwise WorkManager is asked to retry. refreshBootstrap
 * rebuilds the cached project table from the response, adds stages and master stages, and catches
 * its own errors.
 */
package gov.ixlelin.alwarsampada.sync

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import gov.ixlelin.alwarsampada.AlwarSampadaApp
import gov.ixlelin.alwarsampada.data.local.entities.MasterStageEntity
import gov.ixlelin.alwarsampada.data.local.entities.ProjectEntity
import gov.ixlelin.alwarsampada.data.local.entities.StageEntity
import gov.ixlelin.alwarsampada.data.remote.ApiClient
import gov.ixlelin.alwarsampada.data.remote.models.PushSyncPayload

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OfflineSyncWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    /**
     * The database, its DAOs and the Gson instance come from the application singleton when the
     * worker is built, so that instance must already exist by then.
     */
    private val db = AlwarSampadaApp.instance.database
    private val queueDao = db.offlineQueueDao()
    private val projectDao = db.projectDao()
    private val gson = Gson()

    /**
     * Queue reads, network calls and DAO writes all run on the IO dispatcher. The returned Result
     * tells WorkManager whether to finish or to schedule another attempt.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val pendingItems = queueDao.getPendingItems()
        // No push request is sent for an empty queue. The run still reports success even if the
        // bootstrap pull fails, because refreshBootstrap swallows its exceptions.
        if (pendingItems.isEmpty()) {
            // Still trigger a bootstrap pull to keep backend projects up to date
            refreshBootstrap()
            return@withContext Result.success()
        }

        val createProjects = mutableListOf<Map<String, Any?>>()
        val updateStages = mutableListOf<Map<String, Any?>>()
        // The TypeToken keeps the generic Map type for Gson. Numeric JSON values in such a map
        // come back as Double, which is why server ids are later read through Number.
        val type = object : TypeToken<Map<String, Any?>>() {}.type

        for (item in pendingItems) {
            try {
                val map: Map<String, Any?> = gson.fromJson(item.payloadJson, type)
                // Rows with any other action type, or whose JSON fails to parse, add nothing to
                // the payload. They remain in pendingItems and are deleted with the rest after a
                // successful push.
                when (item.actionType) {
                    "CREATE_PROJECT" -> createProjects.add(map)
                    "UPDATE_STAGE" -> updateStages.add(map)
                }
            } catch (e: Exception) {
                // Log decode errors but continue
                e.printStackTrace()
            }
        }

        // For example, two CREATE_PROJECT rows and one UPDATE_STAGE row give a payload with two
        // project maps and one stage map, sent in a single request.
        val payload = PushSyncPayload(createProjects, updateStages)

        try {
            // Push pending changes to the server
            val response = ApiClient.service.pushOfflineChanges(payload)

            // Both an HTTP success code and a true success flag in the body are required. A 2xx
            // response with a false flag or no body falls through to a retry.
            if (response.isSuccessful && response.body()?.success == true) {
                // The non-null assertion relies on the check above, which already found a body.
                val respBody = response.body()!!

                // Read the server ids and codes reported for synced projects
                respBody.syncedProjects?.forEach { mapping ->
                    val serverId = (mapping["server_id"] as? Number)?.toLong()
                    val projectCode = mapping["project_code"] as? String
                }

                // Delete processed and synced operations
                pendingItems.forEach { item ->
                    queueDao.deleteById(item.id)
                }

                // Trigger Bootstrap to fetch latest aggregate project details
                refreshBootstrap()

                Result.success()
            } else {
                // Queue rows are left untouched here, so the next run resends them along with
                // anything queued since.
                Result.retry()
            }

        } catch (e: Exception) {
            e.printStackTrace()
            // Any exception from the request also leads to a retry rather than a failure.
            Result.retry()
        }
    }

        private suspend fun refreshBootstrap() {
            try {
                // This pull is independent of the push and runs after both an empty queue and a
                // successful push.
                val response = ApiClient.service.getBootstrapData()
                if (response.isSuccessful && response.body()?.success == true) {
                    val dto = response.body()!!

                    // Parse bootstrap details
                    val projectEntities = dto.projects.map { p ->
                        ProjectEntity(
                            id = p.id,
                            projectCode = p.projectCode,
                            name = p.name,
                            description = p.description,
                            departmentId = p.departmentId,
                            departmentName = p.departmentName,
                            categoryId = p.categoryId,
                            categoryName = p.categoryName,
                            districtId = p.districtId,
                            vidhanSabhaId = p.vidhanSabhaId,
                            blockId = p.blockId,
                            villageName = p.villageName,
                            latitude = p.latitude,
                            longitude = p.longitude,
                            contractorName = p.contractorName,
                            estimatedCost = p.estimatedCost,
                            tenderValue = p.tenderValue,
                            overallStatus = p.overallStatus,
                            statusLabel = p.statusLabel,
                            currentStageCode = p.currentStageCode,
                            currentStageName = p.currentStageName,
                            completionPercent = p.completionPercent,
                            isDelayed = p.isDelayed,
                            delayDays = p.delayDays,
                            updatedAt = p.updatedAt,
                            endTime = p.endTime
                        )
                    }

                    // Synchronize caches
                    projectDao.clearProjects()
                    // The table is cleared first, so projects missing from the bootstrap response
                    // disappear from the local cache.
                    projectDao.insertProjects(projectEntities)

                    // Stages
                    val stageEntities = dto.projects.flatMap { p ->
                        p.stages.map { s ->
                            StageEntity(
                                id = s.id,
                                projectId = p.id,
                                code = s.code,
                                name = s.name,
                                sequence = s.sequence,
                                status = s.status,
                                completionPercent = s.completionPercent,
                                expectedStartDate = s.expectedStartDate,
                                expectedEndDate = s.expectedEndDate,
                                actualStartDate = s.actualStartDate,
                                actualEndDate = s.actualEndDate,
                                latestRemark = s.latestRemark,
                                documentsJson = if (s.documents.isNullOrEmpty()) null else gson.toJson(s.documents)
                            )
                        }
                    }
                    // Stages are flattened across all projects, and each takes its projectId from
                    // its parent. Documents are stored as JSON, or as null when the list is null
                    // or empty. The insert call is skipped when no project has stages.
                    if (stageEntities.isNotEmpty()) {
                        projectDao.insertStages(stageEntities)
                    }

                    // Master stage definitions are inserted on every successful pull, mapped
                    // positionally into the entity constructor.
                    db.masterDataDao().insertStages(dto.masterData.stages.map { s ->
                        MasterStageEntity(s.id, s.code, s.name, s.sequence, s.description, s.slaDays)
                    })
                }
            } catch (e: Exception) {
                // Errors are ignored; the next sync run refreshes again
            }
        }
    }
