/*
 * Room table row that maps a status code and label to a stage sequence range, with an optional
 * badge colour.
 */
package gov.ixlelin.alwarsampada.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "master_status_rules")
data class MasterStatusRuleEntity(
    @PrimaryKey val id: Long,
    val statusCode: String,
    val statusLabel: String,
    val minStageSequence: Int,
    val maxStageSequence: Int,
    val badgeColor: String?
)
