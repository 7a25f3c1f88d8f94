/*
 * Request body registering a device's Firebase Cloud Messaging token, serialized by Gson with
 * snake_case keys.
 */
package gov.ixlelin.alwarsampada.data.remote.models

import com.google.gson.annotations.SerializedName

/**
 * platform defaults to android and topics to null; the device fields accept null but have no
 * default.
 */
data class FcmRegisterRequest(
    @SerializedName("fcm_token") val fcmToken: String,
    val platform: String = "android",
    @SerializedName("device_id") val deviceId: String?,
    @SerializedName("device_model") val deviceModel: String?,
    @SerializedName("os_version") val osVersion: String?,
    @SerializedName("app_version") val appVersion: String?,
    val topics: List<String>? = null
)
