package gov.ixlelin.alwarsampada

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import gov.ixlelin.alwarsampada.stubs.StubApiServer
import gov.ixlelin.alwarsampada.sync.OfflineSyncWorker
import gov.ixlelin.alwarsampada.ui.auth.LoginActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

val app: AlwarSampadaApp get() = RuntimeEnvironment.getApplication() as AlwarSampadaApp

/** Empty tables, a test WorkManager, and the stand-in API that the app's base-URL setting points at. */
fun startBackend(): StubApiServer {
    runBlocking(Dispatchers.IO) { app.database.clearAllTables() }
    WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    return StubApiServer().start().also { app.tokenManager.setBaseUrl(it.baseUrl) }
}

/** Drives the main looper until the condition holds (coroutines on IO post their results there). */
fun waitFor(condition: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    fail("timed out")
}

/** Title and message of the showing AppCompat dialog, or "". */
fun dialogText(): String {
    val dialog = ShadowDialog.getLatestDialog() as? AlertDialog
    if (dialog == null || !dialog.isShowing) return ""
    return "${dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text}\n${dialog.findViewById<TextView>(android.R.id.message)?.text}"
}

fun LoginActivity.submitLogin(email: String, password: String) {
    findViewById<EditText>(R.id.etEmail).setText(email)
    findViewById<EditText>(R.id.etPassword).setText(password)
    findViewById<Button>(R.id.btnLogin).performClick()
}

/** Signs in through the form, then lets WorkManager run the sync worker that fills the cache. */
fun signInAndSync(email: String, password: String) {
    Robolectric.buildActivity(LoginActivity::class.java).setup().get().submitLogin(email, password)
    waitFor { app.tokenManager.isLoggedIn() }
    check(runSync().state == WorkInfo.State.SUCCEEDED)
}

fun runSync(): WorkInfo {
    val request = OneTimeWorkRequestBuilder<OfflineSyncWorker>().build()
    val workManager = WorkManager.getInstance(app)
    workManager.enqueue(request)
    lateinit var info: WorkInfo
    // CoroutineWorker runs on Dispatchers.Default even with the synchronous executor.
    waitFor { workManager.getWorkInfoById(request.id).get()!!.also { info = it }.let { it.state.isFinished || it.runAttemptCount > 0 && it.state == WorkInfo.State.ENQUEUED } }
    return info
}
