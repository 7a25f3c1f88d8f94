/*
 * Parsed reply to a forgot-password request; resetCode is null when reset_code is absent.
 */
package gov.ixlelin.alwarsampada.data.remote.models

import com.google.gson.annotations.SerializedName

data class ForgotPasswordResponse(
    val success: Boolean,
    val message: String,
    @SerializedName("reset_code") val resetCode: String?
)
