/*
 * Runs one department officer's full path through the UI. The officer signs in on LoginActivity,
 * and the dashboard is started from the intent the login fired. The unique sync work is then
 * released by marking its constraints met. Finally the test checks the project rows, opening a
 * project and signing out. Each row is an adapter string, and its text before the first colon is
 * the project code.
 */
package gov.ixlelin.alwarsampada.ui

import android.widget.Button
import android.widget.ListView
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import gov.ixlelin.alwarsampada.R
import gov.ixlelin.alwarsampada.app
import gov.ixlelin.alwarsampada.startBackend
import gov.ixlelin.alwarsampada.submitLogin
import gov.ixlelin.alwarsampada.ui.auth.LoginActivity
import gov.ixlelin.alwarsampada.ui.dashboard.DashboardActivity
import gov.ixlelin.alwarsampada.ui.projects.StageProgressUpdateActivity
import gov.ixlelin.alwarsampada.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DashboardActivityTest {
    @Test
    fun departmentUserSeesOwnProjectsOpensOneAndSignsOut() {
        val server = startBackend()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.submitLogin("pwd.officer@alwar.example", "pwd123")
        waitFor { login.isFinishing }
        // The dashboard is built from the intent the login started, so it receives whatever extras
        // the login put on it.
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()

        // Sign-in cleared the cache: the sync the dashboard asks for fills it once a network is there.
        val sync = WorkManager.getInstance(app).getWorkInfosForUniqueWork("AlwarImmediateOfflineSync").get().single()
        // The test driver holds constrained work until this call. Without it the sync never runs
        // and the list stays empty.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(sync.id)
        val list = dashboard.findViewById<ListView>(R.id.lvProjects)
        waitFor { list.adapter.count > 0 }
        // substringBefore keeps the whole string when a row has no colon.
        val rows = (0 until list.adapter.count).map { (list.adapter.getItem(it) as String).substringBefore(':') }
        // Sorted, because the test does not fix the order of the adapter's rows.
        assertEquals(listOf("ALW-PWD-101", "ALW-PWD-102", "ALW-PWD-103"), rows.sorted())

        // The position comes from indexOf, so the click reaches ALW-PWD-102 wherever that row
        // sits. No view and an id of 0 are passed.
        list.performItemClick(null, rows.indexOf("ALW-PWD-102"), 0)
        val opened = shadowOf(dashboard).nextStartedActivity
        assertEquals(StageProgressUpdateActivity::class.java.name, opened.component!!.className)
        // A default of -1 makes a missing extra fail the assertion, where 0 could hide it.
        assertEquals(102L, opened.getLongExtra("PROJECT_ID", -1))

        dashboard.findViewById<Button>(R.id.btnSignOut).performClick()
        assertFalse(app.tokenManager.isLoggedIn())
        assertEquals(LoginActivity::class.java.name, shadowOf(dashboard).nextStartedActivity.component!!.className)
        server.stop()
    }
}
