/*
 * Request body for auth/forgot-password, carrying only the account's email.
 */
package gov.ixlelin.alwarsampada.data.remote.models

data class ForgotPasswordRequest(
    val email: String
)
