/*
 * Signs the user in and sends them to the dashboard. On start, an existing session goes to the
 * dashboard straight away, or after a biometric prompt if biometrics are enabled and available.
 * Otherwise setupLoginForm inflates the form and wires its buttons. The login button starts
 * performLogin, which calls the API on the IO dispatcher and switches to the main thread to update
 * views. On success it clears the cached projects, stores the session through tokenManager, and
 * calls navigateToDashboard. The forgot-password dialog follows the same IO-then-Main pattern.
 */
package gov.ixlelin.alwarsampada.ui.auth

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import gov.ixlelin.alwarsampada.AlwarSampadaApp
import gov.ixlelin.alwarsampada.R
import gov.ixlelin.alwarsampada.data.remote.ApiClient
import gov.ixlelin.alwarsampada.data.remote.models.ForgotPasswordRequest
import gov.ixlelin.alwarsampada.data.remote.models.LoginRequest
import gov.ixlelin.alwarsampada.security.BiometricLockManager
import gov.ixlelin.alwarsampada.ui.dashboard.DashboardActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {

    /**
     * Lazy, so the application singleton is only read when onCreate first checks the session.
     */
    private val tokenManager by lazy { AlwarSampadaApp.instance.tokenManager }
    /**
     * Kept as a field so each tap of the toggle flips it; it decides which input type and alpha
     * the next tap applies.
     */
    private var isPasswordVisible = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Check if already logged in
        if (tokenManager.isLoggedIn()) {
            // This branch has no return, so execution still reaches setupLoginForm below and the
            // form is laid out while the prompt is showing. On failure setupLoginForm runs again,
            // which inflates the layout again and reattaches the listeners.
            if (tokenManager.isBiometricEnabled() && BiometricLockManager.canAuthenticate(this)) {
                BiometricLockManager.showPrompt(
                    activity = this,
                    onSuccess = { navigateToDashboard() },
                    onFailure = { setupLoginForm() }
                )
            } else {
                // Without a biometric gate the session is trusted as is; the return skips
                // inflating a layout for an activity that navigateToDashboard finishes.
                navigateToDashboard()
                return
            }
        }

        setupLoginForm()
    }

    private fun setupLoginForm() {
        // Every view lookup below depends on this layout, so it has to come first.
        setContentView(R.layout.activity_login)

        val etEmail = findViewById<EditText>(R.id.etEmail)
        val etPassword = findViewById<EditText>(R.id.etPassword)
        val btnLogin = findViewById<Button>(R.id.btnLogin)
        val btnToggle = findViewById<ImageView>(R.id.btnTogglePassword)
        val progressBar = findViewById<ProgressBar>(R.id.loginProgressBar)
        val btnForgot = findViewById<Button>(R.id.btnForgotPassword)
        val btnBiometricUnlock = findViewById<Button>(R.id.btnBiometricUnlock)

        // Toggle password visibility
        btnToggle.setOnClickListener {
            isPasswordVisible = !isPasswordVisible
            if (isPasswordVisible) {
                etPassword.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                btnToggle.alpha = 1.0f
            } else {
                etPassword.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
                btnToggle.alpha = 0.6f
            }
            // Changing inputType can move the cursor, so this puts it back at the end of the typed
            // text.
            etPassword.setSelection(etPassword.text.length)
        }

        // Handle biometric unlock button if already logged in
        if (tokenManager.isLoggedIn() && BiometricLockManager.canAuthenticate(this)) {
            btnBiometricUnlock.visibility = View.VISIBLE
            btnBiometricUnlock.setOnClickListener {
                BiometricLockManager.showPrompt(
                    activity = this,
                    onSuccess = { navigateToDashboard() },
                    onFailure = {
                        Toast.makeText(this, "Biometric unlock failed. Please use password.", Toast.LENGTH_SHORT).show()
                    }
                )
            }
        }

        btnLogin.setOnClickListener {
            val email = etEmail.text.toString().trim()
            // The password is trimmed as well, so leading and trailing spaces are never sent to
            // the server.
            val password = etPassword.text.toString().trim()

            if (email.isBlank() || password.isBlank()) {
                Toast.makeText(this, "Please enter both User ID/Email and Password", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            progressBar.visibility = View.VISIBLE
            // The button stays disabled until performLogin re-enables it on every path, which
            // stops duplicate requests while one is in flight.
            btnLogin.isEnabled = false

            performLogin(email, password, progressBar, btnLogin)
        }

        // Forgot password workflow
        btnForgot.setOnClickListener {
            // Passed untrimmed; the dialog trims it when Send OTP is pressed.
            val prefillEmail = etEmail.text.toString()
            showForgotPasswordDialog(prefillEmail)
        }

        // Branding footer opens the developer website
        findViewById<View>(R.id.layoutVisplBranding)?.setOnClickListener {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://developer.example"))
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(this, "Opening https://developer.example", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun performLogin(email: String, pass: String, progressBar: ProgressBar, loginBtn: Button) {
        // The network call runs on IO; every view change is wrapped in withContext(Main).
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = ApiClient.service.login(LoginRequest(email, pass))
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    loginBtn.isEnabled = true

                    // All three conditions must hold: an HTTP 2xx, success explicitly true, and a
                    // non-null user. A 200 response with success false is treated as a rejection.
                    if (response.isSuccessful && response.body()?.success == true && response.body()?.user != null) {
                        val body = response.body()
                        // Prefers accessToken, then token. If both are null, an empty string is
                        // saved, for example accessToken null with token "abc" gives "abc".
                        val accessToken = body?.accessToken ?: body?.token ?: ""
                        val user = body?.user

                        // Clear locally cached projects before saving the new session
                        withContext(Dispatchers.IO) {
                            try {
                                // Failures are swallowed so a database error cannot block the
                                // login; only the previous session's projects are affected.
                                AlwarSampadaApp.instance.database.projectDao().clearProjects()
                            } catch (e: Exception) {
                            }
                        }
                        
                        // Persist authentication data with FULL CONTROL PARAMS
                        tokenManager.saveAuth(
                            token = accessToken,
                            userId = user?.id ?: 1,
                            name = user?.name ?: "District Officer",
                            role = user?.role ?: "Admin",
                            departmentId = user?.departmentId,
                            departmentName = user?.departmentName,
                            vidhanSabhaId = user?.vidhanSabhaId,
                            vidhanSabhaName = user?.vidhanSabhaName,
                            assignedBlockIds = user?.assignedBlockIds,
                            assignedBlocksJson = user?.assignedBlocks?.let { Gson().toJson(it) },
                            isAdmin = user?.isAdmin == true,
                            isDepartmentUser = user?.isDepartmentUser == true
                        )

                        // Reached only after the session is saved, so the dashboard sees the new
                        // session.
                        Toast.makeText(this@LoginActivity, "Welcome, ${user?.name ?: "Officer"}!", Toast.LENGTH_SHORT).show()
                        navigateToDashboard()
                    } else {
                        // Show server rejection alert
                        val errBody = response.errorBody()?.string() ?: response.message()
                        // Shows the raw error body when there is one, otherwise the HTTP status
                        // message.
                        AlertDialog.Builder(this@LoginActivity)
                            .setTitle("Authentication Failed")
                            .setMessage("Invalid credentials or server rejected login request.\n\n$errBody")
                            .setPositiveButton("OK", null)
                            .show()
                    }
                }
            } catch (e: Exception) {
                // Exceptions thrown inside the main-thread block above, for example from saveAuth,
                // also land here and are reported as a connection error.
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    loginBtn.isEnabled = true
                    
                    AlertDialog.Builder(this@LoginActivity)
                        .setTitle("Connection Error")
                        .setMessage("Could not connect to the Alwar Sampada server.\n\nDetails: ${e.localizedMessage}\n\nPlease check your internet connection and try again.")
                        .setPositiveButton("OK", null)
                        .show()
                }
            }
        }
    }

    private fun showForgotPasswordDialog(prefillEmail: String) {
        // Built in code with no layout; the dialog's positive button reads it.
        val input = EditText(this)
        input.setText(prefillEmail)
        input.hint = "Enter registered official email"
        input.isSingleLine = true
        
        AlertDialog.Builder(this)
            .setTitle("Password Recovery")
            .setMessage("A verification OTP will be sent to your official government email address.")
            .setView(input)
            .setPositiveButton("Send OTP") { _, _ ->
                val emailInput = input.text.toString().trim()
                // A blank entry sends no request, and the dialog still closes with no feedback.
                if (emailInput.isNotBlank()) {
                    lifecycleScope.launch(Dispatchers.IO) {
                        try {
                            val res = ApiClient.service.forgotPassword(ForgotPasswordRequest(emailInput))
                            withContext(Dispatchers.Main) {
                                // As with login, both an HTTP success and success true are needed
                                // before the confirmation dialog is shown.
                                if (res.isSuccessful && res.body()?.success == true) {
                                    AlertDialog.Builder(this@LoginActivity)
                                        .setTitle("OTP Dispatched")
                                        .setMessage("A verification OTP has been sent to $emailInput.\nUse that code to reset your password.")
                                        .setPositiveButton("OK", null)
                                        .show()
                                } else {
                                    // A non-2xx response and a false success flag both lead to
                                    // this same message.
                                    Toast.makeText(this@LoginActivity, "Failed to send reset code", Toast.LENGTH_SHORT).show()
                                }
                            }
                        } catch (e: Exception) {
                            withContext(Dispatchers.Main) {
                                Toast.makeText(this@LoginActivity, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun navigateToDashboard() {
        startActivity(Intent(this, DashboardActivity::class.java))
        // Finishing removes the login screen from the back stack, so Back from the dashboard does
        // not return here.
        finish()
    }
}
