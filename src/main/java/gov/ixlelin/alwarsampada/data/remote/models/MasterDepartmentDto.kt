/*
 * Describes one department by id and name, with an optional description.
 */
package gov.ixlelin.alwarsampada.data.remote.models

data class MasterDepartmentDto(
    val id: Long,
    val name: String,
    val description: String?
)
