/*
 * Fills the stage and project spinners for the progress update screen and picks the first
 * selections. Choosing a stage stores it and refreshes the sequence, photo and document UI. With
 * no projects, the project controls are hidden, a notice explains why, and submit is disabled.
 * Otherwise the project named by the PROJECT_ID extra is selected if it is in the list, else the
 * first project, with a toast when a requested id is not found.
 */
package gov.ixlelin.alwarsampada.ui.projects

import android.view.View
import android.widget.Toast

internal fun StageProgressUpdateActivity.loadDataSetup() {
    setupCustomSpinnerAdapter(stageSpinner, executionStages, { "Stage ${it.sequence}: ${it.name}" }, { selectedItem ->
        selectedStage = selectedItem
        updateSequenceValidationUi()
        updatePhotoRequirementUi()
        updateStageDocumentsUi()
    })
    // Sets the first stage directly, without the refresh calls the stage listener makes.
    if (executionStages.isNotEmpty()) {
        selectedStage = executionStages[0]
    }

    if (projects.isEmpty()) {
        projectSpinner.visibility = View.GONE
        selectedProjectCard.visibility = View.GONE
        noProjectsNoticeCard.visibility = View.VISIBLE
        tvNoProjectsNotice.text = "🔒 No Worksites Eligible for Mobile Progress Update\n\n" +
                "Per district administrative guidelines, project progress status on the mobile app can ONLY be updated AFTER Stage 6 (Work Started) has been completed.\n\n" +
                "Prior stage projects (DPR, Administrative Sanction, Financial Sanction, Tender Invited, and Work Order Issued) are managed through the District Administration Portal."

        // Disable submit button as well
        submitBtn.isEnabled = false
        submitBtn.alpha = 0.5f
    } else {
        projectSpinner.visibility = View.VISIBLE
        noProjectsNoticeCard.visibility = View.GONE
        submitBtn.isEnabled = true
        submitBtn.alpha = 1.0f

        setupCustomSpinnerAdapter(projectSpinner, projects, { "${it.projectCode}: ${it.name}" }, { selectedProjectItem ->
            onProjectSelected(selectedProjectItem)
        })

        // Preselect the project passed in by the caller, if it is among the eligible ones
        val targetProjectId = intent.getLongExtra("PROJECT_ID", -1L)
        // -1 covers both a missing extra and an id that indexOfFirst does not find.
        var projectIndex = -1
        if (targetProjectId != -1L) {
            projectIndex = projects.indexOfFirst { it.id == targetProjectId }
        }

        if (projectIndex >= 0) {
            projectSpinner.setSelection(projectIndex)
            onProjectSelected(projects[projectIndex])
        } else {
            if (targetProjectId != -1L) {
                Toast.makeText(this, "Selected project is in a prior stage. Progress updates on mobile are only allowed after Stage 6 (Work Started) is completed.", Toast.LENGTH_LONG).show()
            }
            // projects is non-empty in this branch, so index 0 is always valid.
            onProjectSelected(projects[0])
        }
    }
}
