/*
 * Holds one project registration request, which Gson serializes under the snake_case keys named in
 * each annotation.
 */
package gov.ixlelin.alwarsampada.data.remote.models

import com.google.gson.annotations.SerializedName

/**
 * Only categoryId and districtId have defaults, both 1L, so omitting them sends 1; every other
 * field must be supplied, and the two dates are plain strings with no format checked here.
 */
data class ProjectRegisterRequest(
    @SerializedName("client_uuid") val clientUuid: String,
    @SerializedName("name") val name: String,
    @SerializedName("estimated_cost") val estimatedCost: Double,
    @SerializedName("department_id") val departmentId: Long,
    @SerializedName("category_id") val categoryId: Long = 1L,
    @SerializedName("district_id") val districtId: Long = 1L,
    @SerializedName("vidhan_sabha_id") val vidhanSabhaId: Long,
    @SerializedName("block_id") val blockId: Long,
    @SerializedName("latitude") val latitude: Double,
    @SerializedName("longitude") val longitude: Double,
    @SerializedName("contractor_name") val contractorName: String,
    @SerializedName("village_name") val villageName: String,
    @SerializedName("expected_start_date") val expectedStartDate: String,
    @SerializedName("expected_end_date") val expectedEndDate: String
)
