/*
 * Gson maps one JSON record here, reading district_id into a nullable districtId.
 */
package gov.ixlelin.alwarsampada.data.remote.models

import com.google.gson.annotations.SerializedName

data class MasterVidhanSabhaDto(
    val id: Long,
    val name: String,
    @SerializedName("district_id")
    val districtId: Long?
)
