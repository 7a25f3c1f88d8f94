/*
 * Reads and writes the master reference tables. Every insert is a bulk upsert by primary key:
 * REPLACE deletes any row with a conflicting key and inserts the new one. Most reads return lists
 * sorted by name for display. Stages are sorted by sequence and come both as a one-shot list and
 * as a Flow that emits again whenever master_stages changes.
 */
package gov.ixlelin.alwarsampada.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import gov.ixlelin.alwarsampada.data.local.entities.MasterCategoryEntity
import gov.ixlelin.alwarsampada.data.local.entities.MasterDepartmentEntity
import gov.ixlelin.alwarsampada.data.local.entities.MasterLocationEntity
import gov.ixlelin.alwarsampada.data.local.entities.MasterStageEntity
import gov.ixlelin.alwarsampada.data.local.entities.MasterStatusRuleEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface MasterDataDao {
    // Departments
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDepartments(departments: List<MasterDepartmentEntity>)

    @Query("SELECT * FROM master_departments ORDER BY name ASC")
    suspend fun getDepartments(): List<MasterDepartmentEntity>

    // Categories
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCategories(categories: List<MasterCategoryEntity>)

    @Query("SELECT * FROM master_categories ORDER BY name ASC")
    suspend fun getCategories(): List<MasterCategoryEntity>

    // Locations
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLocations(locations: List<MasterLocationEntity>)

    /**
     * The type must match exactly; an unmatched type gives an empty list rather than an error.
     */
    @Query("SELECT * FROM master_locations WHERE type = :type ORDER BY name ASC")
    suspend fun getLocationsByType(type: String): List<MasterLocationEntity>

    // Stages
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertStages(stages: List<MasterStageEntity>)

    /**
     * Sorting by sequence ascending gives the stages in workflow order, and collectors get a new
     * list after each insertStages.
     */
    @Query("SELECT * FROM master_stages ORDER BY sequence ASC")
    fun getAllStagesFlow(): Flow<List<MasterStageEntity>>

    @Query("SELECT * FROM master_stages ORDER BY sequence ASC")
    suspend fun getAllStages(): List<MasterStageEntity>

    /**
     * There is no ORDER BY here, so callers must not rely on the order of the rules.
     */
    @Query("SELECT * FROM master_status_rules")
    suspend fun getStatusRules(): List<MasterStatusRuleEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertStatusRules(rules: List<MasterStatusRuleEntity>)
}
