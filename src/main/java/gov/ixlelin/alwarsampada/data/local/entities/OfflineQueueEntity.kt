/*
 * Room table of actions queued while offline, each with a JSON payload, client UUID, retry count,
 * status and last error.
 */
package gov.ixlelin.alwarsampada.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A new row keeps id 0 so Room assigns one, and starts as PENDING with zero retries and no error.
 */
@Entity(tableName = "offline_queue")
data class OfflineQueueEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val actionType: String,
    val clientUuid: String,
    val payloadJson: String,
    val createdAt: Long = System.currentTimeMillis(),
    val retryCount: Int = 0,
    val status: String = "PENDING",
    val errorMessage: String? = null
)
