package gov.ixlelin.alwarsampada.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One stage row of a project, keyed by the server's stage id; documentsJson holds the stage's
 * documents as a JSON list.
 */
@Entity(tableName = "stages")
data class StageEntity(
    @PrimaryKey val id: Long,
    val projectId: Long,
    val code: String,
    val name: String,
    val sequence: Int,
    val status: String,
    val completionPercent: Int,
    val expectedStartDate: String?,
    val expectedEndDate: String?,
    val actualStartDate: String?,
    val actualEndDate: String?,
    val latestRemark: String?,
    val documentsJson: String?
)
