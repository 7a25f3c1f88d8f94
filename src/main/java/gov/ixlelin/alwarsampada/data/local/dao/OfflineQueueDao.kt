/*
 * Holds queued offline operations: enqueue adds a row and returns its row id, the sync reads
 * PENDING items oldest first by createdAt, and update records the outcome. A Flow of the pending
 * count updates on every table change, and purgeSynced removes rows marked SYNCED.
 */
package gov.ixlelin.alwarsampada.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

import gov.ixlelin.alwarsampada.data.local.entities.OfflineQueueEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface OfflineQueueDao {
    /**
     * Without an onConflict strategy Room uses ABORT, so inserting an id that already exists
     * throws instead of replacing the row.
     */
    @Insert
    suspend fun enqueue(item: OfflineQueueEntity): Long

    /**
     * Matches the row by primary key; if no row has that id, nothing changes.
     */
    @Update
    suspend fun update(item: OfflineQueueEntity)

    @Query("SELECT * FROM offline_queue WHERE status = 'PENDING' ORDER BY createdAt ASC")
    suspend fun getPendingItems(): List<OfflineQueueEntity>

    @Query("SELECT COUNT(*) FROM offline_queue WHERE status = 'PENDING'")
    fun getPendingCountFlow(): Flow<Int>

    @Query("DELETE FROM offline_queue WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("DELETE FROM offline_queue WHERE status = 'SYNCED'")
    suspend fun purgeSynced()
}
