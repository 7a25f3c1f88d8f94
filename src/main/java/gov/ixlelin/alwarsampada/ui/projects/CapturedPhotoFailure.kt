/*
 * Shows a short toast saying a camera photo could not be processed.
 */
package gov.ixlelin.alwarsampada.ui.projects

import android.widget.Toast

internal fun StageProgressUpdateActivity.showCapturedPhotoFailure() {
    Toast.makeText(this, "Failed to process photo from camera", Toast.LENGTH_SHORT).show()
}
