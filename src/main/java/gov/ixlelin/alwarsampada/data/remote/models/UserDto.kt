/*
 * Holds a user record that Gson fills from JSON: each annotated property reads the snake_case key
 * given in its SerializedName, and id, name, email and role read keys of the same name.
 */
package gov.ixlelin.alwarsampada.data.remote.models

import com.google.gson.annotations.SerializedName

/**
 * Only id, name, email and the two Boolean flags are non-nullable; every other field, including
 * role and roleSlug, is nullable.
 */
data class UserDto(
    val id: Long,
    val name: String,
    val email: String,
    val role: String?,
    @SerializedName("role_slug") val roleSlug: String?,
    @SerializedName("department_id") val departmentId: Long?,
    @SerializedName("department_name") val departmentName: String?,
    @SerializedName("department_code") val departmentCode: String?,
    @SerializedName("vidhan_sabha_id") val vidhanSabhaId: Long?,
    @SerializedName("vidhan_sabha_name") val vidhanSabhaName: String?,
    @SerializedName("assigned_block_ids") val assignedBlockIds: List<Long>?,
    @SerializedName("assigned_blocks") val assignedBlocks: List<AssignedBlockDto>?,
    @SerializedName("is_department_user") val isDepartmentUser: Boolean,
    @SerializedName("is_admin") val isAdmin: Boolean,
)
