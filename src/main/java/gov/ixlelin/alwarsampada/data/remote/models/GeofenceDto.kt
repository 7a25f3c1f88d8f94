package gov.ixlelin.alwarsampada.data.remote.models

import com.google.gson.annotations.SerializedName

// Geofence models
data class GeofenceDto(
    @SerializedName("boundary_name") val boundaryName: String,
    @SerializedName("min_latitude") val minLatitude: Double,
    @SerializedName("max_latitude") val maxLatitude: Double,
    @SerializedName("min_longitude") val minLongitude: Double,
    @SerializedName("max_longitude") val maxLongitude: Double
)
