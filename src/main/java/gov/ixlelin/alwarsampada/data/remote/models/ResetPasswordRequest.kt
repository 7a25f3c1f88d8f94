/*
 * Carries a password reset request; only passwordConfirmation is renamed, to
 * password_confirmation.
 */
package gov.ixlelin.alwarsampada.data.remote.models

import com.google.gson.annotations.SerializedName

data class ResetPasswordRequest(
    val email: String,
    val token: String,
    val password: String,
    @SerializedName("password_confirmation") val passwordConfirmation: String
)
