/*
 * Renders spinner rows for the stage progress screen as TextViews built in code. The closed
 * spinner shows the chosen title in bold light text, limited to two lines with an ellipsis, while
 * the open list uses smaller dark text on alternating row shades. A recycled view is reused only
 * when it is already a TextView; otherwise a new full-width one is created.
 */
package gov.ixlelin.alwarsampada.ui.projects

import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import gov.ixlelin.alwarsampada.R

/**
 * The layout id 0 given to ArrayAdapter is never inflated, because both view methods below build
 * their own rows.
 */
class CustomSpinnerAdapter(
    private val activity: StageProgressUpdateActivity,
    private val titles: List<String>
) : ArrayAdapter<String>(activity, 0, titles) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = (convertView as? TextView) ?: TextView(activity).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        view.background = null
        // A position outside titles leaves any recycled text unchanged instead of throwing.
        if (position >= 0 && position < titles.size) {
            view.text = titles[position]
        }
        view.setTextColor(activity.getColor(R.color.metallic_platinum))
        view.textSize = 14f
        view.typeface = Typeface.DEFAULT_BOLD
        view.setPadding(24, 20, 60, 20)
        view.maxLines = 2
        view.ellipsize = TextUtils.TruncateAt.END
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = (convertView as? TextView) ?: TextView(activity).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        if (position >= 0 && position < titles.size) {
            view.text = titles[position]
        }
        view.setTextColor(Color.parseColor("#0F172A"))
        view.textSize = 13f
        view.typeface = Typeface.DEFAULT
        view.setPadding(32, 26, 32, 26)
        // Even positions get the lighter shade, so rows 0, 1 and 2 come out light, darker, light.
        view.setBackgroundColor(if (position % 2 == 0) Color.parseColor("#F8FAFC") else Color.parseColor("#EEF2F6"))
        return view
    }
}
