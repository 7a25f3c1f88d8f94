/*
 * Gson model of one stage document, mapping snake_case keys such as file_path onto properties.
 */
package gov.ixlelin.alwarsampada.data.remote.models

import com.google.gson.annotations.SerializedName

/**
 * Only id is non-null; isGeoTagged can be null as well as false.
 */
data class StageDocumentDto(
    val id: Long,
    val type: String? = null,
    @SerializedName("original_name")
    val originalName: String? = null,
    @SerializedName("file_path")
    val filePath: String? = null,
    val url: String? = null,
    @SerializedName("is_geo_tagged")
    val isGeoTagged: Boolean? = false,
    val latitude: Double? = null,
    val longitude: Double? = null,
    @SerializedName("captured_on")
    val capturedOn: String? = null
)
