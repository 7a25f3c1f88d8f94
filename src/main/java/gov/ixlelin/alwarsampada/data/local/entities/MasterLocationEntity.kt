/*
 * Room row for one master location; `type` is what getLocationsByType filters on, and `parentId`
 * may be null.
 */
package gov.ixlelin.alwarsampada.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "master_locations")
data class MasterLocationEntity(
    @PrimaryKey val id: Long,
    val type: String,
    val name: String,
    val parentId: Long?,
    val code: String?
)
