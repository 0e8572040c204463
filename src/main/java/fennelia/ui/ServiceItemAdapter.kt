/*
 * Binds each Device in items to a list row, choosing one of three layouts inside getView. Devices
 * with children get a nested row styled from getWorstStatus(), which hosts a RecyclerView fed by a
 * new FormattedItemAdapter. Leaf devices get the expanded or the compact layout, picked by
 * useScmLayout, styled from status and titled through the hosting SCMActivity's scmModule. In each
 * layout a pending device overrides the state styling; otherwise a when on the state's ordinal
 * picks icons, backgrounds and visible texts. Clicks go to EventActionListener objects built from
 * this adapter, the device and an action number.
 */
package fennelia.ui

import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dataset.ActualDatasetInfo
import app.dataset.Tools
import app.device.DeviceUtils
import device.Device
import device.PowerState
import app.fennelia.ui.DeviceListFragment
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.fennelia.SCMActivity
import com.dorsaza.commonlib.ui.fabmenu.FABUIUtils

/**
 * ArrayAdapter over the same items list it is given, so getView and getItem read whatever that
 * list holds at the time of the call. It also implements DiaryFragment, whose getListener() hands
 * back the DeviceListFragment passed in here. expanded goes to FormattedItemAdapter for nested
 * rows and to formatDetail for leaf rows. layoutResId is inflated for leaf rows only, because
 * nested rows always use R.layout.nested_list_item.
 */
class ServiceItemAdapter(val activity: androidx.fragment.app.FragmentActivity,
							  val clickListener: DeviceListFragment,
							  val layoutResId: Int,
							  val items: ArrayList<Device>, var expanded: Boolean):
	ArrayAdapter<Device>(activity, layoutResId, items), DiaryFragment {
	/**
	 * Returns the constructor's clickListener unchanged. The same object is also handed to each
	 * nested FormattedItemAdapter in getView.
	 */
	override fun getListener(): DeviceListFragment = clickListener

	/**
	 * Read with !! when binding a row that has children, so it must be set before any such row is
	 * shown or getView throws. Leaf rows never read it.
	 */
	var formatter: ActualDatasetInfo? = null
	/**
	 * When true, leaf rows are bound through ExpandedViewHolder. When false, they are bound
	 * through CompactViewHolder.
	 */
	var useScmLayout = false

	/**
	 * Indexes items directly, so a position outside 0 until items.size throws
	 * IndexOutOfBoundsException instead of returning null.
	 */
	override fun getItem(position: Int): Device{
		return items[position]
	}

	// The last argument of EventActionListener selects the action it runs on click.
	// The state branches below are selected by the state's position in PowerState.
	override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
		// Each call inflates a new view and never reads convertView. Every row therefore starts
		// from the XML defaults of its layout, and no visibility, typeface or listener set for an
		// earlier device carries over.
		val device = items[position]
		// A row counts as a group when it has at least one child. Its state then comes from
		// getWorstStatus() instead of status.
		val rowView = if (device.childDevices.isNotEmpty()) {
			val nestedView = LayoutInflater.from(activity).inflate(
					R.layout.nested_list_item, parent, false)
			val holder = NestedListViewHolder(nestedView)
			val imgMain = holder.iconB
			// Starts dim and switches to the action color whenever the worst level is anything but
			// SHUTDOWN. For a SHUTDOWN group, this dim color is what the SHUTDOWN text branch
			// below applies.
			var textColor = ContextCompat.getColor(activity, R.color.textColorDim)
			device.getWorstStatus().getLevel()
			val isOn = device.getWorstStatus().getLevel() != PowerState.SHUTDOWN
			if (isOn)
				textColor = ContextCompat.getColor(activity, R.color.textColorAction)
			// The icon comes from statusCode when isValidStatusCode() holds and from category
			// otherwise. A non-SHUTDOWN row is tinted through Tools.tint and a SHUTDOWN row is
			// tinted white. The safe call skips both when no drawable is returned.
			val drawable = ContextCompat.getDrawable(context,
					ActualDatasetInfo.getWideIcon(if (device.isValidStatusCode()) device.statusCode
					else device.category))
			drawable?.let { if (isOn) Tools.tint(it) else it.setTint(Color.WHITE) }
			imgMain.setImageDrawable(drawable)

			// The container is 5 dp wide for SHUTDOWN and LINK and 12 dp for every other level.
			// Only the width on the existing layout params is changed.
			if (device.getWorstStatus().getLevel() == PowerState.SHUTDOWN ||
				device.getWorstStatus().getLevel() == PowerState.LINK) {
				holder.container.layoutParams.width = FABUIUtils.dpToPx(context, 5f)
			}
			else {
				holder.container.layoutParams.width = FABUIUtils.dpToPx(context, 12f)
			}

			// A new nested adapter is built on every bind, so the child list shows exactly
			// device.getSortedChildren() for this device.
			val adapter = FormattedItemAdapter(formatter!!, expanded)
			// The adapter is stored on the holder and given the fragment's click listener before
			// it is attached, so child rows report to the same DeviceListFragment as this adapter.
			// Item animations are turned off, and a new LinearLayoutManager is installed to go
			// with the new adapter.
			holder.nestedAdapter = adapter
			adapter.clickListener = clickListener
			val recyclerView: RecyclerView = holder.childList
			recyclerView.adapter = adapter
			recyclerView.itemAnimator = null
			recyclerView.layoutManager = LinearLayoutManager(activity)
			adapter.currentList.clear()
			// Children appear in the order getSortedChildren() returns them, and
			// notifyDataSetChanged then redraws the whole child list.
			adapter.submitList(device.getSortedChildren())
			adapter.notifyDataSetChanged()
			val title = device.name
			val primaryText = holder.primaryText
			// A null name is replaced with an empty string.
			primaryText.text = title ?: ""
			val highlightColor = ContextCompat.getColor(activity, R.color.textLink)
			// Colors per level: SHUTDOWN uses the dim color on both lines. LINK uses
			// textColorAltered for the title and textLink for the second line. Any other level
			// swaps them, giving textLink for the title and textColorAltered for the second line.
			if (device.getWorstStatus().getLevel() == PowerState.SHUTDOWN){
				primaryText.setTextColor(textColor)
				holder.secondaryText.setTextColor(textColor)
			}
			else {
				val textColorDetail = ContextCompat.getColor(activity, R.color.textColorAltered)
				if (device.getWorstStatus().getLevel() == PowerState.LINK) {
					primaryText.setTextColor(textColorDetail)
					holder.secondaryText.setTextColor(highlightColor)
				}
				else {
					primaryText.setTextColor(highlightColor)
					holder.secondaryText.setTextColor(textColorDetail)
					// Hidden by default for other states. The state branches below can show it
					// again when the alarm text has visible text.
					holder.secondaryText.visibility = View.INVISIBLE
				}
			}
			val pending = device.pending
			val imgB = holder.iconA
			val footer = holder.footer
			val header = holder.header
			val imgSub = holder.iconC
			val action = holder.trailingIcon
			// Pending or locked groups skip the state branches entirely. The icon is rebuilt from
			// category alone, ignoring statusCode, and the !! requires a drawable to exist for
			// that category. Both lines take the action color, and the second line becomes visible
			// bold alarm text. The header's visibility is not touched here, so it keeps its
			// inflated value.
			if (pending || device.isLocked) {
				textColor = ContextCompat.getColor(activity,
						R.color.textColorAction)
				val drawableLocal =
						ContextCompat.getDrawable(context, ActualDatasetInfo.getWideIcon(device.category))!!
				Tools.tint(drawableLocal)
				imgMain.setImageDrawable(drawableLocal)
				primaryText.setTextColor(textColor)
				holder.secondaryText.setTextColor(textColor)
				var extra = device.getAlarmTexts()
				primaryText.setTypeface(null, Typeface.NORMAL)
				holder.secondaryText.setTypeface(null, Typeface.BOLD)
				holder.secondaryText.visibility = View.VISIBLE
				holder.secondaryText.text = extra
				imgB.setImageResource(R.drawable.ic_icon_faders_white)
				footer.setBackgroundResource(R.drawable.background_legend_mini_white_dark_trans)
				holder.container.setBackgroundResource(R.drawable.background_on_off)

			}
			else {
				// Example: a group whose worst level has ordinal 3 and whose alarm text is "  "
				// gets the faders icon, the background_on container and a GONE second line,
				// because only whitespace was found. Ordinal 5 does nothing except hide the
				// header. Ordinal 0, and any ordinal above 5, falls to the else branch with the
				// help icon.
				when (device.getWorstStatus().getLevel().ordinal) {
					// Ordinal 1 is the only numbered branch that bolds the title, and it always
					// removes the second line from the layout.
					1 -> {
						header.visibility = View.VISIBLE
						primaryText.setTypeface(null, Typeface.BOLD)
						holder.secondaryText.setTypeface(null, Typeface.NORMAL)
						holder.secondaryText.visibility = View.GONE
						imgB.setImageResource(R.drawable.ic_link_white_i)
						footer.setBackgroundResource(R.drawable.background_legend_mini_white_dark_trans)
						holder.container.setBackgroundResource(R.drawable.background_legend_mini_white_dark_trans)
					}
					2 -> {
						header.visibility = View.VISIBLE
						primaryText.setTypeface(null, Typeface.NORMAL)
						imgB.setImageResource(R.drawable.ic_layers_white_i)
						footer.setBackgroundResource(R.drawable.background_legend_mini_white_dark_trans)
						holder.container.setBackgroundResource(R.drawable.background_off_alt)
						// any stops at the first character that is not whitespace, so "  ok"
						// counts as text while an empty string does not.
						if (device.getAlarmTexts().any { !Character.isWhitespace(it.toInt()) }) {
							holder.secondaryText.visibility = View.VISIBLE
							holder.secondaryText.setTypeface(null, Typeface.BOLD)
							holder.secondaryText.text = device.getAlarmTexts()
						}
						else {
							holder.secondaryText.visibility = View.GONE
						}
					}
					3 -> {
						header.visibility = View.VISIBLE
						primaryText.setTypeface(null, Typeface.NORMAL)
						imgB.setImageResource(R.drawable.ic_faders_white_o)
						footer.setBackgroundResource(R.drawable.background_legend_mini_white_dark_trans)
						holder.container.setBackgroundResource(R.drawable.background_on)
						if (device.getAlarmTexts().any { !Character.isWhitespace(it.toInt()) }) {
							holder.secondaryText.visibility = View.VISIBLE
							holder.secondaryText.setTypeface(null, Typeface.BOLD)
							holder.secondaryText.text = device.getAlarmTexts()
						}
						else {
							holder.secondaryText.visibility = View.GONE
						}
					}
					4 -> {
						header.visibility = View.VISIBLE
						primaryText.setTypeface(null, Typeface.NORMAL)
						imgB.setImageResource(R.drawable.ic_alert_black)
						footer.setBackgroundResource(R.drawable.background_legend_mini_white_dark_trans)
						holder.container.setBackgroundResource(R.drawable.background_on_off)
						if (device.getAlarmTexts().any { !Character.isWhitespace(it.toInt()) }) {
							holder.secondaryText.visibility = View.VISIBLE
							holder.secondaryText.setTypeface(null, Typeface.BOLD)
							holder.secondaryText.text = device.getAlarmTexts()
						}
						else {
							holder.secondaryText.visibility = View.GONE
						}
					}
					5 -> header.visibility = View.GONE
					else -> {
						header.visibility = View.VISIBLE
						primaryText.setTypeface(null, Typeface.BOLD)
						holder.secondaryText.setTypeface(null, Typeface.NORMAL)
						holder.secondaryText.visibility = View.GONE
						holder.container.setBackgroundResource(R.drawable.background_legend_mini)
						footer.setBackgroundResource(R.drawable.background_legend_mini)
						imgB.setImageResource(R.drawable.ic_help_black)
					}
				}
			}

			// Nested rows show the sub-action for hasAlarm or canAct, while the expanded leaf
			// layout needs hasAlarm and hasAction() together.
			if (device.hasAlarm || device.canAct) {
				imgSub.visibility = View.VISIBLE
				// Action number 2 marks clicks on the nested row's sub icon. The nested row itself
				// gets no click listener in this method.
				imgSub.setOnClickListener(EventActionListener(this, device, 2))
			}
			else {
				// INVISIBLE rather than GONE keeps the icon's space in the row, and the listener
				// is cleared as well.
				imgSub.visibility = View.INVISIBLE
				imgSub.setOnClickListener(null)
			}
			// getIconResId() returning 0 means there is no trailing icon, so the view is removed
			// with GONE instead of showing an empty image.
			val resId = device.getIconResId()
			if (resId != 0) {
				action.setImageResource(resId)
				action.visibility = View.VISIBLE
			}
			else
				action.visibility = View.GONE
			// The inflated nested view is the value of this branch and becomes rowView.
			nestedView
		}
		else {
			// Leaf rows inflate the constructor's layoutResId, and useScmLayout decides which
			// holder reads it.
			val view = LayoutInflater.from(activity).inflate(layoutResId, parent, false)
			if (useScmLayout) {
				val holder = ExpandedViewHolder(view)
				val imgB = holder.iconB
				// Both leaf layouts need the hosting activity to be an SCMActivity, and the cast
				// throws for any other FragmentActivity. A null scmModule falls back to
				// device.name and an empty detail.
				val scmM = (activity as SCMActivity).scmModule
				// Same color and icon rules as the nested row, but driven by status.getLevel().
				// For example, a LINK leaf gets the action color and a Tools.tint icon, while a
				// SHUTDOWN leaf keeps the dim color and a white icon.
				var textColor = ContextCompat.getColor(activity, R.color.textColorDim)
				device.status.getLevel()
				val isOn = device.status.getLevel() != PowerState.SHUTDOWN
				if (isOn)
					textColor = ContextCompat.getColor(activity, R.color.textColorAction)
				val drawable = ContextCompat.getDrawable(context, ActualDatasetInfo.getWideIcon(if (device.isValidStatusCode()) device.statusCode
				else device.category))
				drawable?.let { if (isOn) Tools.tint(it) else it.setTint(Color.WHITE) }
				imgB.setImageDrawable(drawable)

				// Leaf rows read status, not getWorstStatus(), for every state decision.
				if (device?.status?.getLevel() == PowerState.SHUTDOWN ||
						device.status?.getLevel() == PowerState.LINK) {
					holder.container.layoutParams.width = FABUIUtils.dpToPx(context, 5f)
				}
				else {
					holder.container.layoutParams.width = FABUIUtils.dpToPx(context, 12f)
				}
				// The third line starts GONE. It is shown again only by the pending branch or by
				// ordinals 2 to 4, and then only when DeviceUtils.isSh1() is false.
				holder.tertiaryText.visibility = View.GONE
				// A tap anywhere on the expanded row sends action 0.
				view.setOnClickListener(
						EventActionListener(
								this,
								device,
								0
						)
				)
				val textPrimary = holder.primaryText
				val textSecondary = holder.secondaryText
				// Without an scmModule, the title is device.name and content is the empty string,
				// which makes hasText false below and hides the second line.
				val title = if (scmM != null) scmM.formatCache.formatTitle(device) else device.name
				textPrimary.text = title
				val content = if (scmM != null) scmM.formatCache.formatDetail(device, "1", expanded) else ""
				// Scans the raw string, before HTML parsing, for any non-whitespace character. So
				// "<br>" counts as text even though it renders blank, while "" or " \n" hides the
				// second line with INVISIBLE, keeping its space.
				var hasText = false
				for (element in content) {
					val unicode = element.toInt()
					if (!Character.isWhitespace(unicode)) {
						hasText = true
						break
					}
				}
				if (hasText) {
					// FROM_HTML_MODE_COMPACT parses the detail as HTML and separates block-level
					// elements with single line breaks.
					val textContent = HtmlCompat.fromHtml(content, HtmlCompat.FROM_HTML_MODE_COMPACT)
					textSecondary.text = textContent
				}
				else {
					textSecondary.visibility = View.INVISIBLE
				}

				val highlightColor = ContextCompat.getColor(activity, R.color.textLink)
				// The third line follows the second line's color in each case: dim for SHUTDOWN,
				// textLink for LINK and textColorAltered otherwise.
				if (device.status?.getLevel() == PowerState.SHUTDOWN) {
					textPrimary?.setTextColor(textColor)
					textSecondary?.setTextColor(textColor)
					holder.tertiaryText.setTextColor(textColor)
				}
				else {
					val textColorDetail = ContextCompat.getColor(activity, R.color.textColorAltered)
					if (device.status?.getLevel() == PowerState.LINK) {
						textPrimary?.setTextColor(textColorDetail)
						textSecondary?.setTextColor(highlightColor)
						holder.tertiaryText.setTextColor(highlightColor)
					}
					else {
						textPrimary?.setTextColor(highlightColor)
						textSecondary?.setTextColor(textColorDetail)
						holder.tertiaryText.setTextColor(textColorDetail)
					}
				}

				val pending = device.pending
				val imgA = holder.footer
				val imgB2 = holder.iconA
				val holderB = holder.container
				// Unlike the nested row, only pending is checked here, so isLocked has no effect
				// on leaf rows. The second line's text is replaced by the alarm texts.
				if (pending){
					textColor = ContextCompat.getColor(activity, R.color.textColorAction)
					val drawableLocal =
							ContextCompat.getDrawable(context, ActualDatasetInfo.getWideIcon(device.category))!!
					Tools.tint(drawableLocal)
					imgB.setImageDrawable(drawableLocal)
					textPrimary.setTextColor(textColor)
					textSecondary.setTextColor(textColor)
					var extra = device.getAlarmTexts()
					textPrimary.setTypeface(null, Typeface.NORMAL)
					textSecondary.setTypeface(null, Typeface.BOLD)
					textSecondary.text = extra
					imgB2.setImageResource(R.drawable.ic_icon_faders_white)
					imgA.setBackgroundResource(R.drawable.background_legend_mini_white_dark_trans)
					holderB.setBackgroundResource(R.drawable.background_on_off)
					// When isSh1() is false, the formatted detail moves to the third line because
					// the second line now holds the alarm text. Otherwise the third line is hidden
					// and emptied.
					if (!DeviceUtils.isSh1()) {
						holder.tertiaryText.visibility = View.VISIBLE
						holder.tertiaryText.setTypeface(null, Typeface.NORMAL)
						holder.tertiaryText.text = HtmlCompat.fromHtml(content, HtmlCompat.FROM_HTML_MODE_COMPACT)
					}
					else {
						holder.tertiaryText.visibility = View.GONE
						holder.tertiaryText.text = ""
					}
				}
				else {
					// The third line is reset to GONE first, so ordinal 1, ordinal 5 and the else
					// branch all leave it hidden.
					holder.tertiaryText.visibility = View.GONE
					val imgA2 = holder.header
					// Uses the same ordinal-to-branch mapping as the nested layout. Here states 2
					// to 4 always show the alarm text without checking for whitespace.
					when (device.status.getLevel().ordinal) {
						// Ordinal 1 bolds the title and shows the link icon. It leaves the second
						// line's text and visibility as set from content above.
						1 -> {
							imgA2.visibility = View.VISIBLE
							textPrimary.setTypeface(null, Typeface.BOLD)
							textSecondary.setTypeface(null, Typeface.NORMAL)
							imgB2.setImageResource(R.drawable.ic_link_white_i)
							imgA.setBackgroundResource(R.drawable.background_legend_mini_white_dark_trans)
							holderB.setBackgroundResource(R.drawable.background_legend_mini_white_dark_trans)
						}
						// Ordinals 2 to 4 share one shape: the second line becomes visible bold
						// alarm text and the detail moves to the third line. They differ only in
						// icon and container background.
						2 -> {
							imgA2.visibility = View.VISIBLE
							textPrimary.setTypeface(null, Typeface.NORMAL)
							textSecondary.setTypeface(null, Typeface.BOLD)
							textSecondary.visibility = View.VISIBLE
							textSecondary.text = device.getAlarmTexts()
							imgB2.setImageResource(R.drawable.ic_layers_white_i)
							imgA.setBackgroundResource(R.drawable.background_legend_mini_white_dark_trans)
							holderB.setBackgroundResource(R.drawable.background_off_alt)
							if (!DeviceUtils.isSh1()) {
								holder.tertiaryText.visibility = View.VISIBLE
								holder.tertiaryText.setTypeface(null, Typeface.NORMAL)
								holder.tertiaryText.text = HtmlCompat.fromHtml(content, HtmlCompat.FROM_HTML_MODE_COMPACT)
							}
							else {
								holder.tertiaryText.visibility = View.GONE
								holder.tertiaryText.text = ""
							}
						}
						3 -> {
							imgA2.visibility = View.VISIBLE
							textPrimary.setTypeface(null, Typeface.NORMAL)
							textSecondary.setTypeface(null, Typeface.BOLD)
							textSecondary.visibility = View.VISIBLE
							textSecondary.text = device.getAlarmTexts()
							imgB2.setImageResource(R.drawable.ic_faders_white_o)
							imgA.setBackgroundResource(R.drawable.background_legend_mini_white_dark_trans)
							holderB.setBackgroundResource(R.drawable.background_on)
							if (!DeviceUtils.isSh1()) {
								holder.tertiaryText.visibility = View.VISIBLE
								holder.tertiaryText.setTypeface(null, Typeface.NORMAL)
								holder.tertiaryText.text = HtmlCompat.fromHtml(content, HtmlCompat.FROM_HTML_MODE_COMPACT)
							}
							else {
								holder.tertiaryText.visibility = View.GONE
								holder.tertiaryText.text = ""
							}
						}
						4 -> {
							imgA2.visibility = View.VISIBLE
							textPrimary.setTypeface(null, Typeface.NORMAL)
							textSecondary.setTypeface(null, Typeface.BOLD)
							textSecondary.visibility = View.VISIBLE
							textSecondary.text = device.getAlarmTexts()
							imgB2.setImageResource(R.drawable.ic_alert_black)
							imgA.setBackgroundResource(R.drawable.background_legend_mini_white_dark_trans)
							holderB.setBackgroundResource(R.drawable.background_on_off)
							if (!DeviceUtils.isSh1()) {
								holder.tertiaryText.visibility = View.VISIBLE
								holder.tertiaryText.setTypeface(null, Typeface.NORMAL)
								holder.tertiaryText.text = HtmlCompat.fromHtml(content, HtmlCompat.FROM_HTML_MODE_COMPACT)
							}
							else {
								holder.tertiaryText.visibility = View.GONE
								holder.tertiaryText.text = ""
							}
						}
						// Ordinal 5 only hides the header, so icons and backgrounds keep their
						// inflated look.
						5 -> imgA2.visibility = View.GONE
						else -> {
							imgA2.visibility = View.VISIBLE
							textPrimary.setTypeface(null, Typeface.BOLD)
							textSecondary.setTypeface(null, Typeface.NORMAL)
							holderB.setBackgroundResource(R.drawable.background_legend_mini)
							imgA.setBackgroundResource(R.drawable.background_legend_mini)
							imgB2.setImageResource(R.drawable.ic_help_black)
						}
					}
				}
				val imgSub = holder.iconC
				// Both conditions must hold, so hasAlarm alone is not enough in this layout.
				if (device.hasAlarm && device.status.hasAction()) {
					imgSub.visibility = View.VISIBLE
					// Action 1 marks clicks on the expanded row's sub icon.
					imgSub.setOnClickListener(
							EventActionListener(
									this,
									device,
									1
							)
					)
				}
				else {
					imgSub.visibility = View.INVISIBLE
					imgSub.setOnClickListener(null)
				}
				// Same trailing-icon rule as the nested row: a 0 result hides the icon with GONE.
				val resId = device.getIconResId()
				val action = holder.trailingIcon
				if (resId != 0){
					action.setImageResource(resId)
					action.visibility = View.VISIBLE
				}
				else
					action.visibility = View.GONE
			}
			else {
				// The compact layout uses its own holder with label, value and unit lines, and
				// like the expanded layout it reads status rather than getWorstStatus().
				val holder = CompactViewHolder(view)
				val imgB = holder.iconSecondary
				val scmM = (activity as SCMActivity).scmModule
				var textColor = ContextCompat.getColor(activity, R.color.textColorDim)
				device.status.getLevel()
				// Here only LINK counts as on, whereas the other layouts treat every non-SHUTDOWN
				// level as on. For example, a SHUTDOWN leaf or any other non-LINK leaf keeps
				// textColorDim and asks getIcon for the off variant.
				val isOn = device.status.getLevel() == PowerState.LINK
				if (isOn) {
					textColor = ContextCompat.getColor(activity, R.color.textColorAction)
				}
				// The icon comes from getIcon with the on flag and is not tinted, unlike the wide
				// icons used by the other two layouts.
				imgB.setImageResource(ActualDatasetInfo.getIcon(device.category, isOn))
				holder.unit.visibility = View.GONE
				// A tap on the compact row sends action 3.
				view.setOnClickListener(EventActionListener(this, device, 3))
				val textLabel = holder.label
				val textValue = holder.value
				// Title and detail are built exactly as in the expanded layout, including the
				// raw-string whitespace scan and INVISIBLE for an empty detail.
				val title = if (scmM != null) scmM.formatCache.formatTitle(device) else device.name
				textLabel.text = title
				val content = if (scmM != null) scmM.formatCache.formatDetail(device, "1", expanded) else ""
				var hasText = false
				for (element in content) {
					val unicode = element.toInt()
					if (!Character.isWhitespace(unicode)) {
						hasText = true
						break
					}
				}
				if (hasText) {
					val textContent = HtmlCompat.fromHtml(content, HtmlCompat.FROM_HTML_MODE_COMPACT)
					textValue.text = textContent
				}
				else {
					textValue.visibility = View.INVISIBLE
				}

				// All three lines share one color here, because the compact layout has no separate
				// highlight or detail colors per level.
				textLabel?.setTextColor(textColor)
				textValue?.setTextColor(textColor)
				holder.unit?.setTextColor(textColor)

				val pending = device.pending
				val imgA2 = holder.iconPrimary
				val holderB = holder.container
				// A pending compact row is drawn as off: dim text, the off icon from getIcon, the
				// sync icon and the background_on_off_dk container. The alarm text replaces the
				// value.
				if (pending){
					textColor = ContextCompat.getColor(activity, R.color.textColorDim)
					imgB?.setImageResource(ActualDatasetInfo.getIcon(device.category, false))
					textLabel?.setTextColor(textColor)
					textValue?.setTextColor(textColor)
					var extra = device.getAlarmTexts()
					textLabel?.setTypeface(null, Typeface.NORMAL)
					textValue?.setTypeface(null, Typeface.BOLD)
					textValue.text = extra
					holderB?.setBackgroundResource(R.drawable.background_on_off_dk)
					imgA2?.setImageResource(R.drawable.ic_sync_white_dk)
					// As in the expanded layout, the formatted detail moves to the unit line
					// unless isSh1() is true. In that case the unit line is hidden and emptied.
					if (!DeviceUtils.isSh1()) {
						holder.unit.visibility = View.VISIBLE
						holder.unit.setTypeface(null, Typeface.NORMAL)
						holder.unit.text = HtmlCompat.fromHtml(content, HtmlCompat.FROM_HTML_MODE_COMPACT)
					}
					else {
						holder.unit.visibility = View.GONE
						holder.unit.text = ""
					}
				}
				else {
					// Here the numbered branches toggle the whole container rather than a header,
					// and every branch except ordinal 5 makes it visible.
					holder.unit?.visibility = View.GONE
					when (device.status.getLevel().ordinal) {
						1 -> {
							holderB?.visibility = View.VISIBLE
							textLabel?.setTypeface(null, Typeface.BOLD)
							textValue?.setTypeface(null, Typeface.NORMAL)
							holderB?.setBackgroundResource(R.drawable.background_link_dk)
							imgA2?.setImageResource(R.drawable.ic_link_white)
						}
						// Ordinals 2 to 4 put bold alarm text in the value line and the detail in
						// the unit line. Ordinal 4 uses the same sync icon and background as a
						// pending row, so the two look alike.
						2 -> {
							holderB?.visibility = View.VISIBLE
							textLabel?.setTypeface(null, Typeface.NORMAL)
							textValue?.setTypeface(null, Typeface.BOLD)
							textValue.text = device.getAlarmTexts()
							holderB?.setBackgroundResource(R.drawable.background_off_alt_dk)
							imgA2?.setImageResource(R.drawable.ic_layers_white)
							if (!DeviceUtils.isSh1()) {
								holder.unit.visibility = View.VISIBLE
								holder.unit.setTypeface(null, Typeface.NORMAL)
								holder.unit.text = HtmlCompat.fromHtml(content, HtmlCompat.FROM_HTML_MODE_COMPACT)
							}
							else {
								holder.unit.visibility = View.GONE
								holder.unit.text = ""
							}
						}
						3 -> {
							holderB?.visibility = View.VISIBLE
							textLabel?.setTypeface(null, Typeface.NORMAL)
							textValue?.setTypeface(null, Typeface.BOLD)
							textValue.text = device.getAlarmTexts()
							holderB?.setBackgroundResource(R.drawable.background_on_dk)
							imgA2?.setImageResource(R.drawable.ic_faders_white)
							if (!DeviceUtils.isSh1()) {
								holder.unit.visibility = View.VISIBLE
								holder.unit.setTypeface(null, Typeface.NORMAL)
								holder.unit.text = HtmlCompat.fromHtml(content, HtmlCompat.FROM_HTML_MODE_COMPACT)
							}
							else {
								holder.unit.visibility = View.GONE
								holder.unit.text = ""
							}
						}
						4 -> {
							holderB?.visibility = View.VISIBLE
							textLabel?.setTypeface(null, Typeface.NORMAL)
							textValue?.setTypeface(null, Typeface.BOLD)
							textValue.text = device.getAlarmTexts()
							imgA2?.setImageResource(R.drawable.ic_sync_white_dk)
							holderB?.setBackgroundResource(R.drawable.background_on_off_dk)
							if (!DeviceUtils.isSh1()) {
								holder.unit.visibility = View.VISIBLE
								holder.unit.setTypeface(null, Typeface.NORMAL)
								holder.unit.text = HtmlCompat.fromHtml(content, HtmlCompat.FROM_HTML_MODE_COMPACT)
							}
							else {
								holder.unit.visibility = View.GONE
								holder.unit.text = ""
							}
						}
						// Ordinal 5 hides the container and leaves everything else as set above.
						5 -> holderB?.visibility = View.GONE
						else -> {
							// Ordinal 0, and any ordinal above 5, gets a bold label, the help icon
							// and the legend background, while the unit line stays GONE.
							holderB?.visibility = View.VISIBLE
							textLabel?.setTypeface(null, Typeface.BOLD)
							textValue?.setTypeface(null, Typeface.NORMAL)
							holderB?.setBackgroundResource(R.drawable.background_legend_mini_dk)
							imgA2?.setImageResource(R.drawable.ic_help_black)
						}
					}
				}
				val imgSub = holder.badge
				// A null result from the safe call counts as having an action, so only an explicit
				// false hides the badge when hasAlarm is set.
				if (device.hasAlarm && device.status?.hasAction() != false) {
					imgSub.visibility = View.VISIBLE
					// Action 4 marks clicks on the compact row's badge. When the badge is hidden,
					// it stays INVISIBLE so the row keeps its width, and its listener is removed.
					imgSub.setOnClickListener(EventActionListener(this, device, 4))
				}
				else {
					imgSub.visibility = View.INVISIBLE
					imgSub.setOnClickListener(null)
				}
			}
			// The leaf view becomes rowView, so every getView call returns a newly inflated view.
			view
		}
		return rowView
	}
}
