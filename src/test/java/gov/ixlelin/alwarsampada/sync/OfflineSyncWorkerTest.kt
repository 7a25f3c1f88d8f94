package gov.ixlelin.alwarsampada.sync

import androidx.work.WorkInfo
import com.google.gson.Gson
import gov.ixlelin.alwarsampada.app
import gov.ixlelin.alwarsampada.data.local.entities.OfflineQueueEntity
import gov.ixlelin.alwarsampada.data.remote.models.StageProgressUpdateRequest
import gov.ixlelin.alwarsampada.runSync
import gov.ixlelin.alwarsampada.signInAndSync
import gov.ixlelin.alwarsampada.startBackend
import gov.ixlelin.alwarsampada.stubs.StubApiServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineSyncWorkerTest {
    private lateinit var server: StubApiServer
    /**
     * A getter, so every use reads app.database again instead of keeping the instance seen when
     * the test was built.
     */
    private val db get() = app.database

    @Before
    fun setUp() {
        server = startBackend()
    }

    @After
    fun tearDown() = server.stop()

    private fun queueCompletedStage(projectId: Long, sequence: Int, code: String) = runBlocking {
        val request = StageProgressUpdateRequest(projectId, sequence, code, "completed", "Done on site")
        // clientUuid depends only on projectId, so project 101 always gives "u-101".
        db.offlineQueueDao().enqueue(OfflineQueueEntity(actionType = "UPDATE_STAGE", clientUuid = "u-$projectId", payloadJson = Gson().toJson(request)))
    }

    @Test
    fun pushesQueuedUpdatesThenRefreshesFromTheBootstrap() = runBlocking {
        // An empty queue only refreshes: the sign-in's sync fills projects, stages and master stages.
        signInAndSync("admin@alwar.example", "admin123")
        // These baseline checks come before anything is queued, so stage 7 changing from
        // in_progress to completed can only come from the push.
        assertEquals(5, db.projectDao().getAllProjects().size)
        assertEquals((1..10).toList(), db.masterDataDao().getAllStages().map { it.sequence })
        assertEquals("in_progress", db.projectDao().getStagesForProject(101).single { it.sequence == 7 }.status)

        queueCompletedStage(101, 7, "progress_25")
        assertEquals(WorkInfo.State.SUCCEEDED, runSync().state)
        assertEquals(emptyList<OfflineQueueEntity>(), db.offlineQueueDao().getPendingItems())
        assertEquals("completed", db.projectDao().getStagesForProject(101).single { it.sequence == 7 }.status)
        assertEquals(70, db.projectDao().getProjectById(101)!!.completionPercent)
    }

    @Test
    fun unreachableServerRetriesAndKeepsTheQueue() = runBlocking {
        queueCompletedStage(101, 7, "progress_25")
        // Stopping the server after queueing means the worker's push cannot connect.
        server.stop()
        val info = runSync()
        // A worker that returns a retry goes back to ENQUEUED with its attempt count raised. A
        // failed worker would instead show FAILED, so together with the kept row this shows the
        // failure is retried and not dropped.
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        assertEquals(1, info.runAttemptCount)
        assertEquals(1, db.offlineQueueDao().getPendingItems().size)
    }
}
