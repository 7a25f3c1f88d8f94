/*
 * Room row for one master category, keyed by an id the caller supplies, so an upsert with the same
 * id replaces the row.
 */
package gov.ixlelin.alwarsampada.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "master_categories")
data class MasterCategoryEntity(
    @PrimaryKey val id: Long,
    val name: String,
    val code: String?,
    val icon: String?
)
