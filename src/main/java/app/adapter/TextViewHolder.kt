/*
 * Holds the label_text view that TextAdapter fills with one string and makes tappable.
 */
package app.adapter

import android.view.View

import androidx.appcompat.widget.AppCompatTextView

import com.dorsaza.app.digistatmobile.R

class TextViewHolder(view: View): BaseTextViewHolder(view) {

    val textView: AppCompatTextView = view.findViewById(R.id.label_text)
}
