package gov.ixlelin.alwarsampada.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkManager
import gov.ixlelin.alwarsampada.R
import gov.ixlelin.alwarsampada.app
import gov.ixlelin.alwarsampada.dialogText
import gov.ixlelin.alwarsampada.signInAndSync
import gov.ixlelin.alwarsampada.startBackend
import gov.ixlelin.alwarsampada.stubs.StubApiServer
import gov.ixlelin.alwarsampada.ui.projects.StageProgressUpdateActivity
import gov.ixlelin.alwarsampada.waitFor
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// Native graphics, so that a file that is no image does not decode.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class StageProgressUpdateActivityTest {
    private lateinit var server: StubApiServer
    private val projectDao get() = app.database.projectDao()

    @Before
    fun setUp() {
        server = startBackend()
    }

    @After
    fun tearDown() = server.stop()

    private fun open(projectId: Long): StageProgressUpdateActivity {
        val intent = Intent(app, StageProgressUpdateActivity::class.java).putExtra("PROJECT_ID", projectId)
        val activity = Robolectric.buildActivity(StageProgressUpdateActivity::class.java, intent).setup().get()
        // open returns only once the screen reaches one of its two end states: projects loaded or
        // the notice shown.
        waitFor { activity.projectSpinner.adapter != null || activity.noProjectsNoticeCard.visibility == View.VISIBLE }
        return activity
    }

    private fun StageProgressUpdateActivity.photoResult(resultCode: Int, data: Intent?) {
        // Takes the pending request off the shadow's queue and delivers the result against that
        // request's intent.
        val request = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(request.intent, resultCode, data)
    }

    private fun StageProgressUpdateActivity.attachCameraPhoto() {
        findViewById<Button>(R.id.btnCapturePhoto).performClick()
        // The camera result carries a 640 by 480 bitmap in the "data" extra. The gallery result
        // instead carries a file URI.
        photoResult(Activity.RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)))
    }

    private fun StageProgressUpdateActivity.pickGalleryFile(file: File) {
        findViewById<Button>(R.id.btnPickPhoto).performClick()
        photoResult(Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    private fun fixAt(latitude: Double, longitude: Double) {
        // Sets the last known location of the GPS provider on the shadow LocationManager.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(
            LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { this.latitude = latitude; this.longitude = longitude }
        )
    }

    /** Signed in and synced, with a fix at the site and one camera photo, on the project's screen. */
    private fun readyToSubmit(email: String, password: String, projectId: Long, latitude: Double, longitude: Double): StageProgressUpdateActivity {
        signInAndSync(email, password)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        fixAt(latitude, longitude)
        return open(projectId).also { it.attachCameraPhoto() }
    }

    private fun StageProgressUpdateActivity.submitAndWaitFor(title: String) {
        submitBtn.performClick()
        waitFor { dialogText().startsWith(title) }
    }

    private fun StageProgressUpdateActivity.selectStage(position: Int) {
        stageSpinner.setSelection(position)
        // The selection takes effect after the call, so the helper waits until selectedStage
        // matches the stage at that position.
        waitFor { selectedStage == executionStages[position] }
    }

    @Test
    fun completedMilestoneIsSyncedAndStoredLocally() = runBlocking {
        val activity = readyToSubmit("pwd.officer@alwar.example", "pwd123", 101, 27.56, 76.63)
        // Project 101 opens on its current stage, progress_25. That stage lists one required
        // document, and the count line shows the single camera photo.
        assertEquals("progress_25", activity.selectedStage!!.code)
        assertEquals("• quarter_progress.jpg (photo)", activity.findViewById<TextView>(R.id.tvStageDocuments).text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.tvPhotoCount).text.contains(": 1 "))
        activity.findViewById<RadioButton>(R.id.rbCompleted).isChecked = true

        activity.submitAndWaitFor("Milestone Update Synced")
        val stage = projectDao.getStagesForProject(101).single { it.sequence == 7 }
        // After a synced completion, stage 7 is stored as completed at 100%, and the project is at
        // 70% with no sync pending.
        assertEquals(listOf("completed", 100), listOf(stage.status, stage.completionPercent))
        val project = projectDao.getProjectById(101)!!
        assertEquals(listOf("in_progress", 70, false), listOf(project.overallStatus, project.completionPercent, project.isSyncPending))

        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { activity.isFinishing }
    }

    @Test
    fun onlyEligibleProjectsAndStagesInSequenceCanBeUpdated() {
        // Opened before any sign-in, the cache is empty, so the notice shows and submit stays
        // disabled.
        val empty = open(101)
        assertEquals(View.VISIBLE, empty.noProjectsNoticeCard.visibility)
        assertTrue(empty.tvNoProjectsNotice.text.contains("No Worksites Eligible"))
        assertFalse(empty.submitBtn.isEnabled)

        // 102 is still at Tender Invited and 103's end time has passed.
        signInAndSync("admin@alwar.example", "admin123")
        val prior = open(102)
        // Only 101, 104 and 105 are offered. Because 102 was requested but is not in the list, the
        // toast appears and the details show the first offered project's name on their second
        // line.
        assertEquals(listOf(101L, 104L, 105L), prior.projects.map { it.id }.sorted())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Selected project is in a prior stage"))
        assertEquals(prior.projects[0].name, prior.findViewById<TextView>(R.id.tvProjectDetails).text.lines()[1])

        // 105 is at 50% Progress: the stage list starts there, and Stage 9 must wait for Stage 8.
        val atHalf = open(105)
        // For 105, position 1 is the 50% Progress stage and position 2 is Stage 9. Choosing Stage
        // 9 names the unfinished Stage 8 and disables submit.
        assertEquals(listOf(1, "progress_50"), listOf(atHalf.stageSpinner.selectedItemPosition, atHalf.selectedStage!!.code))
        assertTrue(atHalf.submitBtn.isEnabled)
        atHalf.selectStage(2)
        assertTrue(atHalf.findViewById<TextView>(R.id.tvSequenceStatus).text.contains("Stage 8 (50% Progress) must be completed"))
        assertFalse(atHalf.submitBtn.isEnabled)
    }

    @Test
    fun missingPhotoFailedPhotosAndBadLocationsSendNothing() {
        signInAndSync("admin@alwar.example", "admin123")
        val activity = open(101)
        // With no photo attached, submit stops at a toast before any permission or location step.
        activity.submitBtn.performClick()
        assertEquals("Attach at least one geotagged photo of the work site", ShadowToast.getTextOfLatestToast())

        activity.findViewById<Button>(R.id.btnCapturePhoto).performClick()
        // A cancelled camera result with no data counts as a failed photo.
        activity.photoResult(Activity.RESULT_CANCELED, null)
        assertEquals("Failed to process photo from camera", ShadowToast.getTextOfLatestToast())
        // A text file named .jpg fails to decode under native graphics. A path that does not exist
        // instead fails while reading. Neither adds a photo, so the count stays 0.
        activity.pickGalleryFile(File.createTempFile("not-an-image", ".jpg").apply { writeText("plain text") })
        assertEquals("Failed to load selected image", ShadowToast.getTextOfLatestToast())
        activity.pickGalleryFile(File("missing.jpg"))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error reading image: "))
        assertTrue(activity.findViewById<TextView>(R.id.tvPhotoCount).text.contains(": 0 "))

        activity.attachCameraPhoto()
        activity.submitBtn.performClick()
        // Fine location has not been granted in this test, so the first submit with a photo asks
        // for it.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The permission is now granted but no fix is set, so the coordinates are reported
        // missing. A fix at 26.91, 75.79 then fails the geofence, and the project stays at 70%.
        activity.submitAndWaitFor("Location Check Failed")
        assertTrue(dialogText().contains("GPS coordinates are missing"))
        fixAt(26.91, 75.79)
        activity.submitAndWaitFor("Location Check Failed")
        assertTrue(dialogText().contains("Geofence Violation"))
        assertEquals(70, runBlocking { projectDao.getProjectById(101)!!.completionPercent })
    }

    @Test
    fun rejectedUpdateShowsTheServerMessageAndStoresNothing() = runBlocking {
        // This position passes the local location checks, so the rejection comes from the server.
        // Position 0 of 105 is a stage the server reports as already completed.
        val activity = readyToSubmit("admin@alwar.example", "admin123", 105, 27.39, 76.5)
        activity.selectStage(0)
        val before = projectDao.getProjectById(105)

        activity.submitAndWaitFor("Milestone Update Rejected")
        assertTrue(dialogText().contains("already completed"))
        assertTrue(activity.submitBtn.isEnabled)
        // The project row is unchanged and nothing is queued, so a rejection is neither stored nor
        // retried offline.
        assertEquals(before, projectDao.getProjectById(105))
        assertEquals(0, app.database.offlineQueueDao().getPendingItems().size)
    }

    @Test
    fun unreachableServerSavesOfflineAndQueuesASync() = runBlocking {
        val activity = readyToSubmit("admin@alwar.example", "admin123", 101, 27.56, 76.63)
        // The server is stopped after sign-in and sync, so only the submit itself fails to
        // connect.
        server.stop()

        activity.submitAndWaitFor("Milestone Saved Offline")
        // Saved offline means the project is flagged as pending sync, stage 7 keeps its old
        // status, and one UPDATE_STAGE row holds the payload. One unique sync work is scheduled to
        // send it later.
        assertTrue(projectDao.getProjectById(101)!!.isSyncPending)
        assertEquals("in_progress", projectDao.getStagesForProject(101).single { it.sequence == 7 }.status)
        val queued = app.database.offlineQueueDao().getPendingItems().single()
        assertEquals("UPDATE_STAGE", queued.actionType)
        assertTrue(queued.payloadJson.contains("\"stage_code\":\"progress_25\""))
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("AlwarImmediateOfflineSync").get().size)
    }
}
