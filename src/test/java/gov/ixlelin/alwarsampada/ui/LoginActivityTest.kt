package gov.ixlelin.alwarsampada.ui

import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import gov.ixlelin.alwarsampada.R
import gov.ixlelin.alwarsampada.app
import gov.ixlelin.alwarsampada.data.remote.TokenManager
import gov.ixlelin.alwarsampada.dialogText
import gov.ixlelin.alwarsampada.signInAndSync
import gov.ixlelin.alwarsampada.startBackend
import gov.ixlelin.alwarsampada.stubs.StubApiServer
import gov.ixlelin.alwarsampada.submitLogin
import gov.ixlelin.alwarsampada.ui.auth.LoginActivity
import gov.ixlelin.alwarsampada.ui.dashboard.DashboardActivity
import gov.ixlelin.alwarsampada.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private lateinit var server: StubApiServer

    @Before
    fun setUp() {
        server = startBackend()
    }

    @After
    fun tearDown() = server.stop()

    private fun launch(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /**
     * Gives null when the activity started nothing.
     */
    private fun LoginActivity.startedActivity(): String? = shadowOf(this).nextStartedActivity?.component?.className

    /**
     * Stores a session directly, without the server, so a later launch sees a returning user.
     */
    private fun saveSession() = app.tokenManager.saveAuth("saved-token", 2, "PWD Officer", "Department Officer", 1, "PWD")

    @Test
    fun signInSavesTheSessionClearsTheCacheAndOpensTheDashboard() {
        // Syncing as admin first fills the cache, and clear drops only the session. The project
        // count of 0 at the end therefore shows that the officer's sign-in emptied the cache.
        signInAndSync("admin@alwar.example", "admin123")
        app.tokenManager.clear()
        val activity = launch()
        activity.submitLogin("pwd.officer@alwar.example", "pwd123")
        waitFor { activity.isFinishing }
        assertEquals(DashboardActivity::class.java.name, activity.startedActivity())
        assertEquals("Welcome, PWD Officer!", ShadowToast.getTextOfLatestToast())
        // A fresh TokenManager is built, so the checks read what was stored rather than the
        // instance the activity used.
        val saved = TokenManager(app)
        assertTrue(saved.isLoggedIn())
        assertTrue(saved.isDepartmentUser())
        assertEquals(1L, saved.getDepartmentId())
        assertEquals(listOf(1L), saved.getAssignedBlockIds())
        assertEquals(0, runBlocking { app.database.projectDao().getAllProjects().size })
    }

    @Test
    fun blankRejectedAndUnreachableSignInsStayOnTheForm() {
        val activity = launch()
        // A password of one space counts as blank. The progress bar is still GONE afterwards.
        activity.submitLogin("pwd.officer@alwar.example", " ")
        assertEquals("Please enter both User ID/Email and Password", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loginProgressBar).visibility)

        activity.submitLogin("pwd.officer@alwar.example", "wrong")
        // The rejection arrives asynchronously, so the test waits for the dialog title.
        waitFor { dialogText().startsWith("Authentication Failed") }
        assertTrue(dialogText().contains("Invalid email or password"))
        ShadowDialog.getLatestDialog().dismiss()

        // With the server stopped, the third attempt sees a connection error. The activity stays
        // open and no session is stored.
        server.stop()
        activity.submitLogin("pwd.officer@alwar.example", "pwd123")
        waitFor { dialogText().startsWith("Connection Error") }
        assertFalse(activity.isFinishing)
        assertFalse(app.tokenManager.isLoggedIn())
    }

    @Test
    fun returningUserUnlocksWithBiometricsOrGoesStraightToTheDashboard() {
        saveSession()
        val unlocked = launch()
        assertEquals(View.VISIBLE, unlocked.findViewById<View>(R.id.btnBiometricUnlock).visibility)
        // A successful biometric prompt on a saved session leads to the dashboard without the
        // form.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitFor { unlocked.isFinishing }
        assertEquals(DashboardActivity::class.java.name, unlocked.startedActivity())

        val cancelled = launch()
        // Cancelling the prompt leaves the activity open with the email field shown.
        ShadowBiometricPrompt.cancelCurrentSession()
        waitFor { true }
        assertFalse(cancelled.isFinishing)
        assertTrue(cancelled.findViewById<View>(R.id.etEmail).isShown)

        // With biometrics reported unavailable, a saved session goes straight on: the activity has
        // already finished inside launch, so no wait is needed.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        val straight = launch()
        assertTrue(straight.isFinishing)
        assertEquals(DashboardActivity::class.java.name, straight.startedActivity())
    }

    @Test
    fun unlockButtonNeedsASession() {
        // No session is saved in this test, so the unlock button stays hidden and no prompt is
        // created.
        assertEquals(View.GONE, launch().findViewById<View>(R.id.btnBiometricUnlock).visibility)
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
    }

    @Test
    fun toggleShowsAndHidesThePassword() {
        val activity = launch()
        val password = activity.findViewById<EditText>(R.id.etPassword)
        val toggle = activity.findViewById<View>(R.id.btnTogglePassword)
        // The first click reveals the password and the second hides it again. This shows the
        // toggle flips between the two variations.
        toggle.performClick()
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.inputType)
        toggle.performClick()
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, password.inputType)
    }

    @Test
    fun forgotPasswordSendsTheResetCodeByMailOrShowsTheFailure() {
        val activity = launch()
        // Opens the recovery dialog, checks the first line of its text, types into the first
        // EditText found in the dialog and presses the positive button.
        fun requestCode(email: String) {
            activity.findViewById<Button>(R.id.btnForgotPassword).performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("Password Recovery", dialogText().lines().first())
            recoveryInput(dialog).setText(email)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        requestCode("pwd.officer@alwar.example")
        waitFor { dialogText().startsWith("OTP Dispatched") }
        assertTrue(dialogText().contains("sent to pwd.officer@alwar.example"))
        // No run of six digits may appear in the dialog, so the code is only mailed and never
        // shown.
        assertFalse("the reset code stays in the mailbox", Regex("\\d{6}").containsMatchIn(dialogText()))
        ShadowDialog.getLatestDialog().dismiss()

        // An address the server does not know gives a toast instead of a dialog.
        requestCode("nobody@alwar.example")
        waitFor { ShadowToast.getTextOfLatestToast() == "Failed to send reset code" }

        // Clearing toasts makes the null check below show that a blank address produced none.
        ShadowToast.reset()
        requestCode(" ")
        // There is no event to wait for when nothing should happen, so the test pauses for a fixed
        // time instead.
        Thread.sleep(300)
        waitFor { true }
        assertNull(ShadowToast.getTextOfLatestToast())
        assertEquals("", dialogText())
    }

    private fun recoveryInput(dialog: AlertDialog): EditText {
        // Depth-first search that returns the first EditText in child order. The !! on the result
        // fails the test if the dialog has none.
        fun find(view: View): EditText? = when (view) {
            is EditText -> view
            is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        return find(dialog.window!!.decorView)!!
    }

    @Test
    fun brandingFooterOpensTheDeveloperSite() {
        val activity = launch()
        activity.findViewById<View>(R.id.layoutVisplBranding).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://developer.example"), intent.data)
    }
}
