/*
 * Shows an error dialog for a rejected milestone update, quoting the server's message, or a
 * default text when that message is null.
 */
package gov.ixlelin.alwarsampada.ui.projects

internal fun StageProgressUpdateActivity.showSubmitRejectionDialog(serverErrorMsg: String?) {
    showMetallicDialog(
        "Milestone Update Rejected",
        "Server Message:\n\n${serverErrorMsg ?: "The server could not process this milestone update."}\n\nPlease check the required criteria and try again.",
        StageProgressUpdateActivity.DialogType.ERROR,
        "UNDERSTOOD"
    )
}
