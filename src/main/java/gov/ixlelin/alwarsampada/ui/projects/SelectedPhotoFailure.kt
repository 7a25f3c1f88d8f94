/*
 * Shows a short toast saying the selected image could not be loaded.
 */
package gov.ixlelin.alwarsampada.ui.projects

import android.widget.Toast

internal fun StageProgressUpdateActivity.showSelectedPhotoFailure() {
    Toast.makeText(this, "Failed to load selected image", Toast.LENGTH_SHORT).show()
}
