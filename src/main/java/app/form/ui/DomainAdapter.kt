/*
 * Binds StateModel rows into a RecyclerView with two row kinds: SimpleDomainItem entries become
 * separator headers showing their key, and every other entry becomes a patient row.
 * getItemViewType picks the kind, onCreateViewHolder inflates the matching holder, and
 * onBindViewHolder fills it. A patient row shows the bed name, then either a placeholder or the
 * name, demographics and identifier, plus an optional label and a phone icon. The public fields
 * are read on each bind, so a change shows only once rows are bound again.
 */
package app.form.ui

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.savedstate.SavedStateHelpers
import app.cynelio.domain.DomainClickListener
import app.chart.DispatchListener
import app.model6.StateModel
import recycler.BaseRecyclerAdapter
import app.ui.dispatch.TaskDispatcher
import app.util.ToastUtils
import com.dorsaza.app.digistatmobile.R
import core.SimpleDomainItem
import settings.QuareriaSettings

class DomainAdapter(private val data: ArrayList<StateModel>) : BaseRecyclerAdapter() {
	/**
	 * When set, its bindPatientView result decides the patient text; a null result, or no
	 * formatter at all, falls back to the built-in name, age and identifier text.
	 */
	var detailFormatter: TaskDispatcher? = null
	/**
	 * Only its presence is checked: when set, each patient row's clickable area gets a
	 * DomainClickListener built with this adapter and the row's patient.
	 */
	var itemClickListener: DispatchListener? = null
	/** While set, patients are shown by a placeholder instead of their names. */
	var placeholderMode = false

	override fun getItemCount(): Int {
		return data.size
	}

	override fun getItemViewType(position: Int): Int {
		return when (data[position].item) {
			is SimpleDomainItem -> TYPE_MODULE
			else -> TYPE_ENTRY
		}
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		// Both holder types created here extend NoteFooterViewHolder, so this cast holds.
		val noteHolder = holder as NoteFooterViewHolder
		val item = data[position]

		if (noteHolder is SeparatorHolder) {
			// getItemViewType sends only SimpleDomainItem positions to SeparatorHolder, so this
			// cast matches.
			noteHolder.headerText.text = (item.item as SimpleDomainItem).key
			return
		} else if (noteHolder is DomainItemHolder) {
			val patient = item.item.patient

			noteHolder.apply {
				container.visibility = View.VISIBLE
				clickableRow.visibility = View.VISIBLE

				// Set up handlers in response to user actions.
				itemClickListener?.apply {
					clickableRow.setOnClickListener(
						DomainClickListener(
							22,
							this@DomainAdapter,
							patient
						)
					)
				}

				var name = item.item.bedName

				titleText.text = name

				// Bind detail information..
				val label = subtitleText
				val context = label.context
				var details = ""

				// 1. Full name
				if (placeholderMode) {
					label.text = context.getString(R.string.patient_placeholder)

					// 2. Demographics (age & sex)
					ageText.text = ""

					// 3. Unique identifier
					detailText.text = ""

					flagIcon.visibility = View.GONE
				} else {
					// Test for custom label formatter
					detailFormatter?.bindPatientView(context, patient, label, ageText, detailText) ?:
					// 1. Full name
					label.run {
						text = patient.fullName

						// 2. Demographics (age & sex)

						when {
							patient.hasSex() ->
								details = context.getString(R.string.format_value).format(when {
									patient.isMale() -> context.getString(R.string.gender_male)
									patient.isFemale() -> context.getString(R.string.gender_female)
									patient.isIndeterminateSex() -> context.getString(R.string.gender_interSex)
									else -> patient.sex
								})
						}

						// Age text with exactly two space-separated words gets its first word
						// bolded: "12 years" and "12 years " (trailing empty pieces are dropped)
						// both become "<b>12</b> years". Any other shape goes through
						// format_value. A bold comma comes first when sex text already exists.
						patient.age.let {
							// Check if the age was set
							when {
								it.isNotEmpty() -> {
									when {
										details.isNotEmpty() -> details += "<b>,</b> "
									}
									// Need to split the value again here!
									val age = patient.age.split(" ".toRegex()).dropLastWhile { it.isEmpty() }
										.toTypedArray()
									if (age.size == 2) {
										details += "<b>${age[0]}</b> ${age[1]}"
									}
									else {
										details += context.getString(R.string.format_value).format(patient.age)
									}
								}
							}
						}

						patient.birthDate.let {
							when {
								it.isNotEmpty() -> {
									if (details.isNotEmpty()) {
										details += " "
									}
									// The birth date goes in parentheses after the lowercased born
									// string, with a space before it when earlier details exist.
									details += String.format("(%s %s)",
										context.getString(R.string.born).lowercase(),
										patient.birthDate
									)
								}
							}
						}
						ToastUtils.setHtml(ageText, details)

						// 3. Unique identifier

						ToastUtils.setHtml(
							detailText,
							context.getString(R.string.id).format(
								context.getString(R.string.patientId), patient.codeText
							)
						)
					}
				}

				// Optionally display the label.
				val displayLabel: Boolean = item.count > 0

				// A positive count shows the label row with the item's label; zero or negative
				// hides it. Layouts without these views are skipped by the safe calls.
				if (displayLabel) {
					labelRow?.visibility = View.VISIBLE
					labelText?.text = item.label
				} else {
					labelRow?.visibility = View.GONE
				}

				when {
					// Display a phone icon next to the label.
					!placeholderMode && item.item.patient.hasPhone() -> flagIcon.visibility = View.VISIBLE
					else -> flagIcon.visibility = View.GONE
				}
			}
		}
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		return when (viewType) {
			TYPE_MODULE -> {
				SeparatorHolder(SavedStateHelpers.inflateView(parent, R.layout.includes_line, parent, false)!!)
			}
			else -> {
				val context = parent.context!!
				// Patient rows use the alternate layout while the duhTheme setting is on; the
				// setting is read each time a holder is created.
				DomainItemHolder(
					SavedStateHelpers.inflateView(
						parent,
						if (QuareriaSettings.getInstance(context).duhTheme)
							R.layout.includes_domain_item_layout_alt
						else
							R.layout.includes_domain_item_layout,
						parent, false
					)!!
				)
			}
		}
	}

	companion object {
		private const val TYPE_ENTRY = 0
		private const val TYPE_MODULE = 1
	}
}
