/*
 * Describes one category; its code and icon may be absent.
 */
package gov.ixlelin.alwarsampada.data.remote.models

data class MasterCategoryDto(
    val id: Long,
    val name: String,
    val code: String?,
    val icon: String?
)
