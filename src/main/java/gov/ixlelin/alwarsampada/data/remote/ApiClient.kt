/*
 * Declares the Retrofit endpoints the app calls and hands out one lazily built client for them.
 * Each read of service fetches the current base URL from the token manager. When no client exists
 * yet, or that URL differs from the one last used, it builds a fresh OkHttp client and Retrofit
 * instance with a Gson converter. The interceptor reads the token on every request rather than
 * when the client is built, so a later sign-in or sign-out takes effect without a rebuild.
 */
package gov.ixlelin.alwarsampada.data.remote

import gov.ixlelin.alwarsampada.AlwarSampadaApp
import gov.ixlelin.alwarsampada.data.remote.models.BootstrapResponse
import gov.ixlelin.alwarsampada.data.remote.models.ForgotPasswordRequest
import gov.ixlelin.alwarsampada.data.remote.models.ForgotPasswordResponse
import gov.ixlelin.alwarsampada.data.remote.models.LoginRequest
import gov.ixlelin.alwarsampada.data.remote.models.LoginResponse
import gov.ixlelin.alwarsampada.data.remote.models.PushSyncPayload
import gov.ixlelin.alwarsampada.data.remote.models.PushSyncResponse
import gov.ixlelin.alwarsampada.data.remote.models.StageProgressUpdateRequest

import okhttp3.OkHttpClient

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Each call returns a Retrofit Response, so non-2xx replies arrive as values rather than
 * exceptions; a network failure still throws.
 */
interface ApiService {
    @POST("auth/login")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    @POST("auth/forgot-password")
    suspend fun forgotPassword(@Body request: ForgotPasswordRequest): Response<ForgotPasswordResponse>

    @GET("mobile/bootstrap")
    suspend fun getBootstrapData(): Response<BootstrapResponse>

    @POST("mobile/sync/push")
    suspend fun pushOfflineChanges(@Body payload: PushSyncPayload): Response<PushSyncResponse>

    /**
     * The reply is read as a loose map so callers can look up keys such as success without a fixed
     * model.
     */
    @POST("projects/{projectId}/stages/progress")
    suspend fun updateStageProgressJson(
        @Path("projectId") projectId: Long,
        @Body request: StageProgressUpdateRequest
    ): Response<Map<String, Any?>>
}

/**
 * Built for the stored base URL and rebuilt when that setting changes; every call carries the
 * saved token as a Bearer header.
 */
object ApiClient {
    private var baseUrl: String? = null
    private var api: ApiService? = null

    val service: ApiService
        /**
         * Synchronized so two threads cannot build clients at once or see baseUrl and api out of
         * step.
         */
        @Synchronized get() {
            val url = AlwarSampadaApp.instance.tokenManager.getBaseUrl()
            if (api == null || url != baseUrl) {
                val client = OkHttpClient.Builder()
                    .addInterceptor { chain ->
                        val builder = chain.request().newBuilder().header("Accept", "application/json")
                        // With no saved token the request goes out without an Authorization
                        // header.
                        AlwarSampadaApp.instance.tokenManager.getToken()?.let { builder.header("Authorization", "Bearer $it") }
                        chain.proceed(builder.build())
                    }
                    .build()
                // Retrofit rejects a base URL that does not end in a slash, so the stored setting
                // must keep one.
                api = Retrofit.Builder()
                    .baseUrl(url)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ApiService::class.java)
                baseUrl = url
            }
            return api!!
        }
}
