/*
 * Starts the app process and sets up shared services in order: the token manager and the Room
 * database are created first, then the osmdroid map settings, the notification channel and a
 * periodic sync job. The companion `instance` and the two properties are assigned only in
 * onCreate, so reading them earlier throws UninitializedPropertyAccessException. WorkManager gets
 * its configuration from this class through `WorkConfiguration.Provider`.
 */
package gov.ixlelin.alwarsampada

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

import androidx.work.Constraints
import androidx.work.Configuration as WorkConfiguration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import gov.ixlelin.alwarsampada.data.local.AppDatabase
import gov.ixlelin.alwarsampada.data.remote.TokenManager
import gov.ixlelin.alwarsampada.sync.OfflineSyncWorker

import java.util.concurrent.TimeUnit

import org.osmdroid.config.Configuration

class AlwarSampadaApp : Application(), WorkConfiguration.Provider {

    lateinit var tokenManager: TokenManager
        private set
    lateinit var database: AppDatabase
        private set

    companion object {
        const val CHANNEL_ID_UPDATES = "alwar_sampada_updates"
        /**
         * Assigned first in onCreate so that code running during the later steps can already reach
         * the application through it.
         */
        lateinit var instance: AlwarSampadaApp
            private set
    }

    // WorkManager initialises itself on demand from this configuration.
    override val workManagerConfiguration: WorkConfiguration
        get() = WorkConfiguration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        instance = this

        // 1. Initialize Token Management Infrastructure
        tokenManager = TokenManager(this)

        // 2. Initialize Room Database
        database = AppDatabase.getInstance(this)

        // 3. Configure OSMDroid
        val conf = Configuration.getInstance()
        // osmdroid settings are loaded from a private preferences file before any map view is
        // built, and the user agent set next is sent with tile download requests.
        conf.load(this, getSharedPreferences("osmdroid_pref", Context.MODE_PRIVATE))
        conf.userAgentValue = "AlwarSampada-NativeAndroid-DeGS/1.0"

        // 4. Create Notification Channels
        createNotificationChannels()

        // 5. Schedule background synchronization
        schedulePeriodicSync()
    }

    private fun createNotificationChannels() {
        val channel = NotificationChannel(
            CHANNEL_ID_UPDATES,
            "District Project Updates",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Critical alerts for project sanctions, 10-stage milestones, and inspections"
            enableVibration(true)
        }
        val manager = getSystemService(NotificationManager::class.java)
        // getSystemService can return null, and in that case the safe call skips registering the
        // channel.
        manager?.createNotificationChannel(channel)
    }

    private fun schedulePeriodicSync() {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // Fifteen minutes is the shortest interval WorkManager accepts for periodic work, and the
        // CONNECTED constraint defers each run until a network is available.
        val periodicSyncRequest = PeriodicWorkRequestBuilder<OfflineSyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .build()

        // With KEEP, an existing job under this unique name is left untouched and the new request
        // is dropped, so the schedule is not reset on each launch.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "AlwarOfflineDataSync",
            ExistingPeriodicWorkPolicy.KEEP,
            periodicSyncRequest
        )
    }
}
