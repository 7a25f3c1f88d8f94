/*
 * Holds a user profile that Gson fills from JSON, mapping snake_case keys to properties through
 * SerializedName just as UserDto does.
 */
package gov.ixlelin.alwarsampada.data.remote.models

import com.google.gson.annotations.SerializedName

/**
 * Unlike UserDto, role and the permissions list are non-nullable here, while the department,
 * vidhan sabha and block fields stay nullable.
 */
data class UserProfileDto(
    val id: Long,
    val name: String,
    val email: String,
    val role: String,
    @SerializedName("department_id") val departmentId: Long?,
    @SerializedName("department_name") val departmentName: String?,
    @SerializedName("department_code") val departmentCode: String?,
    @SerializedName("vidhan_sabha_id") val vidhanSabhaId: Long?,
    @SerializedName("vidhan_sabha_name") val vidhanSabhaName: String?,
    @SerializedName("assigned_block_ids") val assignedBlockIds: List<Long>?,
    @SerializedName("assigned_blocks") val assignedBlocks: List<AssignedBlockDto>?,
    val permissions: List<String>,
)
