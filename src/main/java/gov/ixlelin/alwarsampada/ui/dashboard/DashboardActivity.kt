/*
 * Shows a live list of cached projects and schedules a one-off sync when the screen is created. A
 * Room flow drives the list. Each emission is filtered by the token manager's jurisdiction check,
 * stored in visibleProjects and rendered as text rows in the adapter, so row positions match
 * visibleProjects indexes for the click handler. Signing out clears the saved session and returns
 * to the login screen.
 */
package gov.ixlelin.alwarsampada.ui.dashboard

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import gov.ixlelin.alwarsampada.AlwarSampadaApp
import gov.ixlelin.alwarsampada.R
import gov.ixlelin.alwarsampada.data.local.entities.ProjectEntity
import gov.ixlelin.alwarsampada.sync.OfflineSyncWorker
import gov.ixlelin.alwarsampada.ui.auth.LoginActivity
import gov.ixlelin.alwarsampada.ui.projects.StageProgressUpdateActivity
import kotlinx.coroutines.launch

/**
 * The cached projects in the signed-in user's jurisdiction; a tap opens the progress update.
 */
class DashboardActivity : AppCompatActivity() {

    private val tokenManager by lazy { AlwarSampadaApp.instance.tokenManager }
    private var visibleProjects: List<ProjectEntity> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)

        findViewById<TextView>(R.id.tvWelcome).text = "Welcome, ${tokenManager.getUserName() ?: "Officer"}"
        val tvEmpty = findViewById<TextView>(R.id.tvEmptyProjects)
        val listView = findViewById<ListView>(R.id.lvProjects)
        // Starts with no rows; the flow collector below fills it.
        val adapter = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mutableListOf())
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ ->
            startActivity(
                Intent(this, StageProgressUpdateActivity::class.java)
                    .putExtra("PROJECT_ID", visibleProjects[position].id)
            )
        }

        findViewById<Button>(R.id.btnSignOut).setOnClickListener {
            tokenManager.clear()
            startActivity(Intent(this, LoginActivity::class.java))
            // finish removes the dashboard from the back stack, so Back from the login screen does
            // not return here.
            finish()
        }

        // The collector lives as long as the activity's lifecycle scope and redraws on every
        // change to the projects table.
        lifecycleScope.launch {
            AlwarSampadaApp.instance.database.projectDao().getAllProjectsFlow().collect { projects ->
                visibleProjects = projects.filter { tokenManager.matchesJurisdiction(it) }
                // Clearing before addAll replaces the rows instead of appending a second copy on
                // each emission.
                adapter.clear()
                adapter.addAll(visibleProjects.map {
                    "${it.projectCode}: ${it.name}\n${it.currentStageName} · ${it.completionPercent}% · ${it.statusLabel}"
                })
                // The notice shows whenever no cached project passes the filter, including before
                // the first sync has filled the cache.
                tvEmpty.visibility = if (visibleProjects.isEmpty()) View.VISIBLE else View.GONE
            }
        }

        // Sign-in cleared the cached projects: pull them again as soon as there is a network.
        WorkManager.getInstance(this).enqueueUniqueWork(
            "AlwarImmediateOfflineSync",
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<OfflineSyncWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
        )
    }
}
