/*
 * Shows a short toast with the exception's message; a null message prints as "null".
 */
package gov.ixlelin.alwarsampada.ui.projects

import android.widget.Toast

internal fun StageProgressUpdateActivity.showSelectedPhotoError(e: Exception) {
    Toast.makeText(this, "Error reading image: ${e.message}", Toast.LENGTH_SHORT).show()
}
