/*
 * Room access to projects and their stages. Writes are upserts or key-matched updates, and lists
 * come newest first by updatedAt, either as one-shot results or as Flows. The time-gated queries
 * return the projects that may still take progress updates, meaning those with no endTime or an
 * endTime not yet past.
 */
package gov.ixlelin.alwarsampada.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import gov.ixlelin.alwarsampada.data.local.entities.ProjectEntity
import gov.ixlelin.alwarsampada.data.local.entities.StageEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface ProjectDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertProjects(projects: List<ProjectEntity>)

    @Query("SELECT * FROM projects ORDER BY updatedAt DESC")
    fun getAllProjectsFlow(): Flow<List<ProjectEntity>>

    @Query("SELECT * FROM projects ORDER BY updatedAt DESC")
    suspend fun getAllProjects(): List<ProjectEntity>

    /**
     * Returns null when no project has this id.
     */
    @Query("SELECT * FROM projects WHERE id = :id LIMIT 1")
    suspend fun getProjectById(id: Long): ProjectEntity?

    @Query("SELECT * FROM projects WHERE departmentId = :deptId ORDER BY updatedAt DESC")
    fun getProjectsByDepartmentFlow(deptId: Long): Flow<List<ProjectEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertProject(project: ProjectEntity)

    @Update
    suspend fun updateProject(project: ProjectEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertStages(stages: List<StageEntity>)

    /**
     * Stages are ordered by their own id, not by the master stage sequence.
     */
    @Query("SELECT * FROM stages WHERE projectId = :projectId ORDER BY id ASC")
    fun getStagesForProjectFlow(projectId: Long): Flow<List<StageEntity>>

    @Query("SELECT * FROM stages WHERE projectId = :projectId ORDER BY id ASC")
    suspend fun getStagesForProject(projectId: Long): List<StageEntity>

    @Update
    suspend fun updateStage(stage: StageEntity)

    /**
     * Deletes only project rows; stages are removed separately through clearAllStages.
     */
    @Query("DELETE FROM projects")
    suspend fun clearProjects()

    @Query("DELETE FROM stages")
    suspend fun clearAllStages()

    // --- Time-Gated Updates Queries ---
    // Projects without an endTime, or whose endTime has not yet passed
    @Query("""
        SELECT * FROM projects
        WHERE endTime IS NULL
           OR (
               CASE
                   WHEN endTime LIKE '%Z' THEN endTime
                   WHEN endTime LIKE '%+%' THEN endTime
                   WHEN endTime LIKE '%-__:__' THEN endTime
                   WHEN endTime LIKE '%+__:__' THEN endTime
                   ELSE endTime || 'Z'
               END
           ) >= strftime('%Y-%m-%dT%H:%M:%SZ', 'now')
        ORDER BY updatedAt DESC
    """)
    /**
     * The filter compares text: an endTime with no zone marker gets 'Z' appended, so
     * "YYYY-MM-DDTHH:MM:SS" becomes "YYYY-MM-DDTHH:MM:SSZ". It is then checked against now in the
     * same UTC format, and for values in that shape, text order matches time order.
     */
    suspend fun getProjectsEligibleForProgressUpdate(): List<ProjectEntity>

    @Query("""
        SELECT * FROM projects
        WHERE endTime IS NULL
           OR (
               CASE
                   WHEN endTime LIKE '%Z' THEN endTime
                   WHEN endTime LIKE '%+%' THEN endTime
                   WHEN endTime LIKE '%-__:__' THEN endTime
                   WHEN endTime LIKE '%+__:__' THEN endTime
                   ELSE endTime || 'Z'
               END
           ) >= strftime('%Y-%m-%dT%H:%M:%SZ', 'now')
        ORDER BY updatedAt DESC
    """)
    /**
     * The Flow re-queries only when the projects table changes, so a project whose endTime passes
     * while the data stays the same remains in the last emitted list.
     */
    fun getProjectsEligibleForProgressUpdateFlow(): Flow<List<ProjectEntity>>
}
