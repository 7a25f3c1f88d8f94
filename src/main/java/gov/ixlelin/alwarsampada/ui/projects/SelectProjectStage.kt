/*
 * Moves the stage spinner to the stage whose code matches the project's current stage code,
 * ignoring case, or to the first stage when none matches, then refreshes the dependent UI.
 */
package gov.ixlelin.alwarsampada.ui.projects

import gov.ixlelin.alwarsampada.data.local.entities.ProjectEntity

internal fun StageProgressUpdateActivity.selectProjectStage(project: ProjectEntity) {
    // Select the current stage automatically
    val currentIndex = executionStages.indexOfFirst { it.code.equals(project.currentStageCode, ignoreCase = true) }
    if (currentIndex >= 0) {
        stageSpinner.setSelection(currentIndex)
        selectedStage = executionStages[currentIndex]
    } else {
        // Default to the first stage
        stageSpinner.setSelection(0)
        // With no stages, selectedStage becomes null.
        selectedStage = executionStages.firstOrNull()
    }

    updateSequenceValidationUi()
    updatePhotoRequirementUi()
    updateStageDocumentsUi()
}
