/*
 * Tests rules kept by the project DAO and the token manager against the Robolectric database and
 * stored settings. They cover which projects may still take progress updates, when work started
 * counts as complete, how jurisdiction limits apply, and what a new TokenManager reads back after
 * saving and after sign-out.
 */
package gov.ixlelin.alwarsampada.data

import gov.ixlelin.alwarsampada.app
import gov.ixlelin.alwarsampada.data.local.entities.ProjectEntity
import gov.ixlelin.alwarsampada.data.local.entities.StageEntity
import gov.ixlelin.alwarsampada.data.remote.TokenManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    /**
     * Builds a project with fixed values; only the id, end time, current stage code and percent
     * change between tests.
     */
    private fun project(id: Long, endTime: String? = null, stageCode: String = "progress_25", percent: Int = 0) = ProjectEntity(
        id, "P-$id", "Project $id", null, 1, null, null, null, null, 1, 1, null, null, null, null, 0.0, null,
        "in_progress", "In progress", stageCode, "Stage", percent, false, 0, "2025-01-01T00:00:00Z", endTime
    )

    /**
     * A stage row with id 6, project 1 and sequence 6; only the code and status change.
     */
    private fun stage(code: String, status: String) =
        StageEntity(6, 1, code, code, 6, status, 0, null, null, null, null, null, null)

    @Test
    fun progressUpdatesCloseOnceTheEndTimeHasPassed() = runBlocking(Dispatchers.IO) {
        app.database.clearAllTables()
        val dao = app.database.projectDao()
        dao.insertProjects(listOf(
            project(1, "2020-01-01T00:00:00Z"), project(2, "2099-01-01T00:00:00Z"),
            project(3, "2099-01-01T00:00:00"), project(4, null), project(5, "2020-01-01T00:00:00")
        ))
        // Projects 1 and 5 have past end times, with and without a trailing Z; 2 and 3 end in the
        // future and 4 has no end time, so only those three remain eligible.
        assertEquals(setOf(2L, 3L, 4L), dao.getProjectsEligibleForProgressUpdate().map { it.id }.toSet())
    }

    @Test
    fun workStartedIsCompletedByProgressCodePercentOrStageSix() {
        // Case and surrounding spaces in a progress code are ignored.
        assertTrue(project(1, stageCode = " Progress_50 ").isWorkStartedCompleted())
        // A percent of 50 counts even when the stage code is unrelated.
        assertTrue(project(1, stageCode = "tender_invited", percent = 50).isWorkStartedCompleted())
        // At 40 percent the answer depends on the stage rows: a "Completed" row with the
        // work_started code passes.
        assertTrue(project(1, stageCode = "work_started", percent = 40).isWorkStartedCompleted(listOf(stage("work_started", "Completed"))))
        // A row with another code does not count, and null rows do not either.
        assertFalse(project(1, stageCode = "work_started", percent = 40).isWorkStartedCompleted(listOf(stage("other", "in_progress"))))
        assertFalse(project(1, stageCode = "work_started", percent = 40).isWorkStartedCompleted(null))
    }

    @Test
    fun jurisdictionLimitsDepartmentUsersOnly() {
        val tokenManager = app.tokenManager
        // An admin passes any jurisdiction check.
        tokenManager.saveAuth("t", 1, "Admin", "Administrator", null, null, isAdmin = true)
        assertTrue(tokenManager.matchesJurisdiction(9, 9, 9))

        tokenManager.saveAuth("t", 2, "Officer", "Officer", 1, "PWD", 1, "Alwar Rural", listOf(1, 2), null, isDepartmentUser = true)
        assertTrue(tokenManager.matchesJurisdiction(1, 1, 2))
        // A project with all three values null passes.
        assertTrue(tokenManager.matchesJurisdiction(null, null, null))
        // Moving any one of the three values outside the saved limits fails the check.
        assertFalse(tokenManager.matchesJurisdiction(2, 1, 1))
        assertFalse(tokenManager.matchesJurisdiction(1, 2, 1))
        assertFalse(tokenManager.matchesJurisdiction(1, 1, 3))

        // A new sign-in without a vidhan sabha or blocks drops the earlier limits.
        tokenManager.saveAuth("t", 2, "Officer", "Officer", 1, "PWD", isDepartmentUser = true)
        assertTrue(tokenManager.matchesJurisdiction(1, 5, 3))
    }

    @Test
    fun savedSessionAndBaseUrlAreReadBackBySignOut() {
        app.tokenManager.saveAuth("tok", 7, "Officer", "Officer", 1, "PWD", assignedBlockIds = listOf(3, 4), isDepartmentUser = true)
        app.tokenManager.setBaseUrl("http://localhost:8080/api/v1/")

        // A fresh TokenManager must read the values from storage, not from the instance that saved
        // them.
        val restarted = TokenManager(app)
        assertEquals("tok", restarted.getToken())
        assertEquals(1L, restarted.getDepartmentId())
        assertEquals(listOf(3L, 4L), restarted.getAssignedBlockIds())
        assertEquals("http://localhost:8080/api/v1/", restarted.getBaseUrl())

        // clear ends the session but keeps the base URL setting.
        restarted.clear()
        assertFalse(TokenManager(app).isLoggedIn())
        assertEquals("http://localhost:8080/api/v1/", TokenManager(app).getBaseUrl())
    }
}
