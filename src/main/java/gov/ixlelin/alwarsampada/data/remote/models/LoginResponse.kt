/*
 * Holds a login reply parsed by Gson, which may carry its token under either token or
 * access_token.
 */
package gov.ixlelin.alwarsampada.data.remote.models

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    val success: Boolean,
    val message: String,
    val token: String?,
    @SerializedName("access_token")
    val accessToken: String?,
    @SerializedName("token_type")
    val tokenType: String?,
    val user: UserDto?
)
