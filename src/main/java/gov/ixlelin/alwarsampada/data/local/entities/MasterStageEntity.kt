/*
 * Room row for one master stage; `sequence` sets the order of the stage lists, and slaDays may be
 * null.
 */
package gov.ixlelin.alwarsampada.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "master_stages")
data class MasterStageEntity(
    @PrimaryKey val id: Long,
    val code: String,
    val name: String,
    val sequence: Int,
    val description: String?,
    val slaDays: Int?
)
