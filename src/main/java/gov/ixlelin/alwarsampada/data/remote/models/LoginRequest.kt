/*
 * Request body for auth/login: the email and password to check.
 */
package gov.ixlelin.alwarsampada.data.remote.models

data class LoginRequest(
    val email: String,
    val password: String
)
