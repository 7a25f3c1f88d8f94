/*
 * Checks what the application sets up at start under Robolectric: the notification channel, an
 * enqueued periodic sync, the osmdroid user agent, and a signed-out session.
 */
package gov.ixlelin.alwarsampada

import android.app.NotificationManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.config.Configuration
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AlwarSampadaAppTest {
    @Test
    fun startCreatesChannelAndSchedulesPeriodicSync() {
        val app = RuntimeEnvironment.getApplication() as AlwarSampadaApp
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("alwar_sampada_updates"))
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("AlwarOfflineDataSync").get()
        // Exactly one work item under that name, still waiting to run.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), work.map { it.state })
        assertEquals("AlwarSampada-NativeAndroid-DeGS/1.0", Configuration.getInstance().userAgentValue)
        assertEquals(false, app.tokenManager.isLoggedIn())
    }
}
