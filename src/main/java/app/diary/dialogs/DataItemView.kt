/*
 * Inflates data_item into this LinearLayout and exposes its label and icon children, both directly
 * and through the text and icon getters; dataObject holds an optional DiaryTag that nothing in
 * this class reads.
 */
package app.diary.dialogs

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.dorsaza.app.digistatmobile.R
import app.diary.model2.DiaryTag

class DataItemView(context: Context) : LinearLayout(context, null, 0, 0) {
    val TAG = DataItemView::class.java.simpleName
    var dataObject: DiaryTag? = null
    val labelView: TextView
    val iconView: AppCompatImageView
    val text: TextView
        get() = labelView

    val icon: AppCompatImageView
        get() = iconView


    init {
        LayoutInflater.from(context).inflate(R.layout.data_item, this, true)
        labelView       = findViewById(R.id.text) as TextView
        iconView        = findViewById(R.id.icon) as AppCompatImageView
    }
}
