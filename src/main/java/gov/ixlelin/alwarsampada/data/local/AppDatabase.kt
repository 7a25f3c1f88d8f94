/*
 * Defines the Room database: eight entity tables at schema version 2, with three DAOs over them
 * and one shared instance for the whole process. The database is built lazily on the first
 * getInstance call, under a lock. Because fallbackToDestructiveMigration is set, a version change
 * with no migration drops and recreates every table, and that includes the offline queue.
 */
package gov.ixlelin.alwarsampada.data.local

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import gov.ixlelin.alwarsampada.data.local.dao.MasterDataDao
import gov.ixlelin.alwarsampada.data.local.dao.OfflineQueueDao
import gov.ixlelin.alwarsampada.data.local.dao.ProjectDao
import gov.ixlelin.alwarsampada.data.local.entities.MasterCategoryEntity
import gov.ixlelin.alwarsampada.data.local.entities.MasterDepartmentEntity
import gov.ixlelin.alwarsampada.data.local.entities.MasterLocationEntity
import gov.ixlelin.alwarsampada.data.local.entities.MasterStageEntity
import gov.ixlelin.alwarsampada.data.local.entities.MasterStatusRuleEntity
import gov.ixlelin.alwarsampada.data.local.entities.OfflineQueueEntity
import gov.ixlelin.alwarsampada.data.local.entities.ProjectEntity
import gov.ixlelin.alwarsampada.data.local.entities.StageEntity

@Database(
    entities = [
        ProjectEntity::class,
        StageEntity::class,
        OfflineQueueEntity::class,
        MasterDepartmentEntity::class,
        MasterCategoryEntity::class,
        MasterLocationEntity::class,
        MasterStageEntity::class,
        MasterStatusRuleEntity::class
    ],
    version = 2,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun projectDao(): ProjectDao
    abstract fun offlineQueueDao(): OfflineQueueDao
    abstract fun masterDataDao(): MasterDataDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase {
            // The fast path returns the cached database without locking, and only a null value
            // enters the synchronized block.
            return INSTANCE ?: synchronized(this) {
                // Using the application context keeps the long-lived database from holding on to
                // an Activity.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "alwar_sampada_offline.db"
                )
                .fallbackToDestructiveMigration()
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
