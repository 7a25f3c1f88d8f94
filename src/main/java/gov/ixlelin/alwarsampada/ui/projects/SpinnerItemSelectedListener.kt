/*
 * Turns a spinner's position-based selection callback into a typed one by looking the position up
 * in items; positions outside the list are ignored, and clearing the selection does nothing.
 */
package gov.ixlelin.alwarsampada.ui.projects

import android.view.View
import android.widget.AdapterView

class SpinnerItemSelectedListener<T>(
    private val items: List<T>,
    private val onSelected: (T) -> Unit
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (position >= 0 && position < items.size) {
            onSelected(items[position])
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
