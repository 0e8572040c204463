/*
 * Builds the note and property rows for one order action inside a single container and keeps the
 * typed note texts in a map keyed by note id. renderLayout empties the container and the
 * pending-id set. It then appends rows in a fixed order: order notes, the execution-time row,
 * editable properties, order details, read-only sections and the patient label, and finally shows
 * or hides the property-change reason row. Each note is a pair of views: a prompt with a mandatory
 * hint and a hidden row that shows the stored text once it exists. Listener objects and
 * ReasonCallback write back into notes, editedNoteIds and the view fields, so stored texts outlive
 * each re-render.
 */
package app.cynelio.listeners

import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.savedstate.SavedStateHelpers
import app.archive.Logger2
import app.cynelio.actions.NoteCollection
import app.cynelio.domain.DispatchRunnable2
import app.cynelio.domain.DomainClickListener
import app.cynelio.domain.EventDispatcher
import app.cynelio.listeners2.ActionMode
import app.cynelio.listeners2.TimeChangePolicy
import app.cynelio.listeners2.ValueChangePolicy
import app.clicks.DispatchingCallback
import app.collections.ViewUtils
import app.messages2.BaseTableHolder
import app.model.display.CaptionedField
import app.model.display.DisplayField
import app.model.display.Order
import app.ui.listeners.NoteDatePicker
import app.ui.util2.DateUtils2
import app.vitals.row.CallbackHandler
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.bcma.BMActivity
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * rootView becomes viewNotesContainer; every render method appends its rows there, and
 * renderLayout empties it first.
 */
class NoteRenderer(rootView : ViewGroup) {

	/**
	 * Prompt row for the execution-time reason, inflated by renderNoteTime; ReasonCallback hides
	 * it once note id 5 has text.
	 */
	var viewExecutionNote : View? = null
	/**
	 * Prompt row for the property-change reason. renderEditableProperties replaces it for each
	 * property, so afterwards it holds the last property's prompt, which
	 * checkNeedsPropertyUpdateNote and ReasonCallback mode 0 then show, hide or fill.
	 */
	@JvmField var viewChangeNote : View? = null

	/**
	 * Row that displays the execution time; writeScheduleTime does nothing while this is null, so
	 * it must be inflated before that call.
	 */
	var viewTimeChange : View? = null
	@JvmField var dialogHelper : EventDispatcher? = null
	@JvmField var host : EventDispatcher? = null
	@JvmField val TAG = NoteRenderer::class.java.simpleName
	var timer : DispatchingCallback? = null
	var noteData : CallbackHandler?
	var executionTime = 0L
	val noteTracker : BaseTableHolder
	@JvmField var startTime : Long = System.currentTimeMillis()
	/**
	 * The picker that edits the execution time.
	 */
	@JvmField val dateTimePicker = NoteDatePicker()
	/**
	 * IDs of notes that still lack a text
	 */
	@JvmField val editedNoteIds = HashSet<Int>()
	/**
	 * Note texts keyed by note id: key 5 fills the execution-time row, key 4 the property-change
	 * reason and key 1 the patient label. renderLayout does not clear this map, so stored texts
	 * are drawn again on each re-render.
	 */
	val notes : MutableMap<Int, String>
	val viewNotesContainer : ViewGroup


	init {
		noteTracker = BaseTableHolder()
		notes = HashMap()
		noteData = null
		viewNotesContainer = rootView
	}


	companion object {

		/**
		 * Stores the text for noteId, replacing any earlier text for the same id. No view is
		 * touched, so callers update their rows themselves.
		 */
		@JvmStatic
		fun addNote(owner: NoteRenderer, noteId : Int,  noteText : String) {
			Logger2.verbose(owner.TAG, String.format("addNote: {%s/%s}", noteId, noteText))
			owner.notes[noteId] = noteText
		}

		/**
		 * Paints the row, and its guideline child if the layout has one, blue when the property
		 * counts as edited and white otherwise. A changed property is judged by its caption and an
		 * unchanged one by its value; blank text and "0" both count as not edited. Example:
		 * unchanged with value "0" gives white, while changed with caption "5" gives blue.
		 */
		@JvmStatic
		fun updateRowBackground(view : View, property : CaptionedField) {
			val edited = if (property.isChanged) {
				// property value actually changed?
				!property.caption.isNullOrBlank() && property.caption != "0"
			} else {
				// Check if the original value was different from 0
				!property.value.isNullOrBlank() && !property.value.equals("0")
			}

			if (edited) {
				view.findViewById<View>(R.id.two_column_row_guideline)?.setBackgroundResource(R.color.bcma_blue)
				view.setBackgroundResource(R.color.bcma_blue)

			} else {
				view.findViewById<View>(R.id.two_column_row_guideline)?.setBackgroundResource(R.color.bcma_white)
				view.setBackgroundResource(R.color.bcma_white)
			}
		}
	}


	/**
	 * Compares executionTime with the clock in milliseconds; with the default of 0 the result is
	 * false.
	 */
	fun hasFutureExecutionTime() : Boolean {
		val ret = executionTime > System.currentTimeMillis()

		Logger2.verbose(TAG, String.format("hasFutureExecutionTime: ret=%s", ret))
		return ret
	}


	/**
	 * Drops the stored text so the id reads as missing again; an unknown id changes nothing.
	 * editedNoteIds is left as it is.
	 */
	fun removeNote(noteId : Int) {
		Logger2.verbose(TAG, String.format("removeNote: {%s}", noteId))

		if (notes.containsKey(noteId)) {
			notes.remove(noteId)
		}
	}


	/**
	 * Rebuilds the whole container, and a null activity leaves it empty after the clear. The order
	 * matters: renderOrderNotes runs first because its result becomes allowOrdered for the time
	 * row. checkNeedsPropertyUpdateNote runs last because it uses the viewChangeNote that
	 * renderEditableProperties has just created.
	 */
	fun renderLayout(activity : BMActivity?, order : Order, action : NoteCollection, show : Boolean) {
		Logger2.verbose(TAG, "renderLayout (order, action)")
		// Pending ids are rebuilt below from the notes map, so ids left from an earlier render are
		// dropped first.
		editedNoteIds.clear()

		viewNotesContainer.removeAllViews()

		if (activity == null) {
			SavedStateHelpers.logWarn("renderLayout: WARN: activity is null!", 0, TAG, arrayOf<Any>())
			return
		}

		val allowOrdered = renderOrderNotes(activity, order, action)

		// The time row appears only when the mode is defined and the time policy is YES_NOTE or
		// ALWAYS; renderPatientLabel applies the same test.
		val showTimeNote = action.mode != ActionMode.UNDEFINED &&
				(action.timeChangePolicy == TimeChangePolicy.YES_NOTE || action.timeChangePolicy == TimeChangePolicy.ALWAYS)
		if (showTimeNote) {
			renderNoteTime(activity, order, allowOrdered)
		}

		renderEditableProperties(activity, order, action, show)

		renderOrderProperties(activity, order)

		renderNotEditableSections(activity, action)

		renderPatientLabel(activity, action)

		checkNeedsPropertyUpdateNote(activity, order, action)
	}


	/**
	 * Adds three rows for each property: the value row, a hidden change-reason prompt and a hidden
	 * note row for the reason. Without the EXEC_CHANGE permission the value row uses the disabled
	 * layout and is disabled. In CANCEL mode only the layout is the disabled one, and isEnabled is
	 * left unchanged.
	 */
	private fun renderEditableProperties(activity : BMActivity, order : Order, action : NoteCollection, show : Boolean) {
		SavedStateHelpers.logInfo("renderEditableProperties: order=%s", 1, TAG, arrayOf<Any>(order))

		val canChangeValue = activity.hasPermission("EXEC_CHANGE")

		for (property in action.properties) {
			val propertyNote = activity.layoutInflater.inflate(R.layout.two_column_text_view, viewNotesContainer, false)
			propertyNote.visibility = View.GONE

			val layoutId = if (action.mode != ActionMode.CANCEL && canChangeValue) {
				R.layout.two_column_text_view
			} else {
				R.layout.two_column_text_view_disabled
			}
			val propertyEntry = activity.layoutInflater.inflate(layoutId, viewNotesContainer, false)

			if (!canChangeValue) {
				propertyEntry.isEnabled = false
			}

			val tv = propertyEntry.findViewById<TextView>(R.id.tv_text_view_de)
			tv.text = property.toDisplayText()

			// Only editable modes whose value policy is YES_NOTE or ALWAYS get the colour marking
			// and a click listener; other value rows get neither.
			if (action.mode != ActionMode.CANCEL && !action.readOnly) {
				if (action.valueChangePolicy == ValueChangePolicy.YES_NOTE || action.valueChangePolicy == ValueChangePolicy.ALWAYS) {
					updateRowBackground(propertyEntry, property)

					propertyEntry.setOnClickListener(EditablePropertyClickListener(
						this, property, activity, propertyNote, propertyEntry, order, tv
					))
				}
			}

			viewNotesContainer.addView(propertyEntry)

			// viewChangeNote is replaced for every property
			viewChangeNote = activity.layoutInflater.inflate(R.layout.one_column_text_view, viewNotesContainer, false)
			viewChangeNote?.visibility = View.GONE
			val hint = viewChangeNote?.findViewById<TextView>(R.id.tv_text_view_de)
			hint?.hint = activity.getString(R.string.we_property_change_reason_mandatory)
			hint?.text = ""
			viewChangeNote?.setOnClickListener(PropertyReasonClickListener(
				this, activity, propertyNote, 3
			))
			viewNotesContainer.addView(viewChangeNote)

			// Inject a listener into the property note
			propertyNote.setOnClickListener(PropertyReasonClickListener(
				this, activity, propertyNote, 4
			))
			viewNotesContainer.addView(propertyNote)

			// Handler() binds to the current thread's looper, so DispatchRunnable2 runs after the
			// current message finishes, when the row is already in the container.
			if (show) {
				Handler().post( DispatchRunnable2(4, action, propertyEntry) )
			}
		}
	}

	/**
	 * Render the notes of the order and action
	 */
	private fun renderOrderNotes(activity: BMActivity, order: Order, action: NoteCollection): Boolean {
		// Adds one prompt row and one hidden note row for each annotated event from the activity.
		// The function returns false as soon as any event has id 2, and renderNoteTime receives
		// that result as allowOrdered.
		val annotatedEvents = activity.buildActionItems(order, action)
		var allowOrdered = true

		Logger2.verbose(TAG, String.format("renderNotes: notes=%s", annotatedEvents))

		for (an in annotatedEvents) {
			SavedStateHelpers.logInfo("renderNotes: note=%s", 1, TAG, arrayOf<Any>(an))

			if (allowOrdered && an.id == 2) {
				allowOrdered = false
			}


			val propertyNote = activity.layoutInflater.inflate(R.layout.two_column_text_view, viewNotesContainer, false)
			propertyNote.visibility = View.GONE

			val value = activity.layoutInflater.inflate(R.layout.one_column_text_view, viewNotesContainer, false)

			var caption = an.text // label's caption
			// Ids 2, 3 and 6 get a fixed mandatory-reason hint; any other id keeps the event's own
			// text.
			caption = when (an.id) {
				2    -> activity.getString(R.string.we_order_cancel_reason_mandatory)
				3    -> activity.getString(R.string.we_order_pause_reason_mandatory)
				6    -> activity.getString(R.string.we_executor_change_reason_mandatory)
				else -> caption
			}

			val hint = value.findViewById<TextView>(R.id.tv_text_view_de)
			hint.text = ""
			hint.hint = caption


			value.setOnClickListener(NotesClickListener(this, an, activity, propertyNote, value))
			viewNotesContainer.addView(value)

			// An id without stored text is marked pending; null and empty text are treated alike.
			if (notes[an.id].isNullOrEmpty()) {
				editedNoteIds.add(an.id)
			}

			propertyNote.setOnClickListener(TimeNoteClickListener(this, an, value, propertyNote))
			val note = notes[an.id]
			// When text is stored, the prompt is hidden and the note row shows the text, so
			// earlier answers stay visible after a re-render.
			if (note != null && note.isNotEmpty()) {
				value.visibility = View.GONE
				propertyNote.visibility = View.VISIBLE
				propertyNote.findViewById<TextView>(R.id.tv_text_view_de).text = note
			}

			viewNotesContainer.addView(propertyNote)
		}
		return allowOrdered
	}

	/**
	 * Render the option for changing the execution time
	 */
	private fun renderNoteTime(activity: BMActivity, order: Order, allowOrdered: Boolean) {
		SavedStateHelpers.logInfo("renderNoteTime: order=%s", 1, TAG, arrayOf<Any>(order))
		// edit time note
		val canChangeTime: Boolean

		// Without a module the time can always be changed; otherwise only the nested CHANGE_TIME
		// capability allows it. canExecute is computed only for the log line.
		val module = activity.bmModule
		if (module == null) {
			canChangeTime = true
		} else {
			val capabilities = module.capabilities

			canChangeTime = capabilities.hasNestedName("CHANGE_TIME")
			val canExecute = capabilities.hasName("EXECUTION")

			SavedStateHelpers.logInfo("renderNoteTime: canExecute=%s, canChange=%s", 2, TAG, arrayOf<Any>(canExecute, canChangeTime))
		}
		val noteTime = activity.layoutInflater.inflate(R.layout.two_column_text_view, viewNotesContainer, false)
		noteTime.visibility = View.GONE

		val layoutId = if (canChangeTime) {
			R.layout.two_column_time_view
		} else {
			R.layout.two_column_text_view_disabled
		}

		viewTimeChange = activity.layoutInflater.inflate(layoutId, viewNotesContainer, false)

		if (!canChangeTime) {
			viewTimeChange?.isEnabled = false
		}

		val session = activity.session

		// Session times are in seconds
		val showManualScheduleTime = (session.startTime == session.scheduledTime && session.executedTime == -1L)
		// Session times are in seconds. When startTime equals scheduledTime and executedTime is
		// -1, the current time is shown. Otherwise the scheduled seconds are multiplied by 1000,
		// for example 1,700,000,000 s becomes 1,700,000,000,000 ms. Both calls depend on
		// viewTimeChange having been assigned just above.
		if (!showManualScheduleTime) {
			val calendar = Calendar.getInstance()
			calendar.timeInMillis = session.scheduledTime * 1000
			writeScheduleTime(calendar)
		}
		else {
			writeScheduleTime(null)
		}

		viewTimeChange?.setOnClickListener(TimeNoteClickListener(this, activity, order, noteTime))

		viewNotesContainer.addView(viewTimeChange)


		// Prompt for the execution-time reason; its listener is handed noteTime, the row that is
		// later filled with the reason. Id 5 is not added to editedNoteIds here.
		viewExecutionNote = activity.layoutInflater.inflate(R.layout.one_column_text_view, viewNotesContainer, false)
		viewExecutionNote?.visibility = View.GONE
		viewExecutionNote?.findViewById<TextView>(R.id.tv_text_view_de)?.hint = activity.getString(R.string.we_execution_time_note_mandatory)
		viewExecutionNote?.findViewById<TextView>(R.id.tv_text_view_de)?.text = ""
		viewExecutionNote?.setOnClickListener(PropertyReasonClickListener(
			this, activity, noteTime, 2
		))
		viewNotesContainer.addView(viewExecutionNote)

		// Stored text under id 5 shows the filled note row in place of the prompt.
		val note = notes[5]
		if (note != null && note.isNotEmpty()) {
			viewExecutionNote?.visibility = View.GONE
			noteTime.visibility = View.VISIBLE
			noteTime.findViewById<TextView>(R.id.tv_text_view_de).text = note
		}

		// Inject a listener into the time note
		val timeNote: View = noteTime
		timeNote.setOnClickListener(DomainClickListener(5, this, timeNote))

		viewNotesContainer.addView(timeNote)
	}


	/**
	 * Turns the order's detail entries into one read-only group drawn with the non-edited
	 * delimiter.
	 */
	private fun renderOrderProperties(activity: BMActivity, order: Order) {
		/*
			Render all (not editable) order properties
		 */
		val rows = order.details.entries
		val texts = ArrayList<String>(rows.size)

		for (row in rows) {
			val text = row.toDisplayText()
			texts.add(text)
		}
		renderNotEditableProperties(texts, activity, false)
	}


	/**
	 * Render not editable sections
	 */
	private fun renderNotEditableSections(activity: BMActivity, action: NoteCollection) {
		// Each section contributes its title followed by its entries, and everything is flattened
		// into one group, so titles and rows share a single list.
		val sectionRows = ArrayList<ArrayList<String>>()

		for (section in action.sections) {
			val sectionTexts = arrayListOf(section.title)

			for (row in section.entries) {
				// Every section entry must be a DisplayField, or this cast throws.
				sectionTexts.add((row as DisplayField).toDisplayText())
			}
			sectionRows.add(sectionTexts)
		}
		val rows = ArrayList(sectionRows.flatten())
		renderNotEditableProperties(rows, activity, false)

	}


	/**
	 * Uses the same mode and policy test as the time row and shows the text stored under id 1.
	 * With no stored text the row shows only the mandatory hint. Id 1 is never added to
	 * editedNoteIds.
	 */
	private fun renderPatientLabel(activity: BMActivity, action: NoteCollection) {
		if (action.mode != ActionMode.UNDEFINED) {
			val policy = action.timeChangePolicy

			if (policy == TimeChangePolicy.YES_NOTE || policy == TimeChangePolicy.ALWAYS) {
				val note = activity.layoutInflater.inflate(R.layout.two_column_text_view, viewNotesContainer, false)

				val noteText = notes[1]

				val noteView = note.findViewById<TextView>(R.id.tv_text_view_de)
				noteView.text = noteText
				noteView.hint = activity.getString(R.string.we_patient_label_mandatory)


				note.setOnClickListener(WidgetClickListener(this, activity, 0, noteView))
				viewNotesContainer.addView(note)
			}
		}
	}


	/**
	 * Show properties [rows] that can not be edited
	 */
	fun renderNotEditableProperties(rows : ArrayList<String>, activity : BMActivity, edited : Boolean) {

		Logger2.verbose(TAG, String.format("renderNotEditableProperties: rows=%d, edited=%s", rows.size, edited))


		// An empty list adds nothing, not even the group header.
		if (rows.isEmpty()) {
			return
		}

		val inflater = activity.layoutInflater

		val root = inflater.inflate(R.layout.section_group_title_text_view, viewNotesContainer, false)

		val rowContainer = root.findViewById<ViewGroup>(R.id.rootView)

		// FALSE -> not edited section
		if (edited) {
			// edited selects the second delimiter and false selects the first; both callers in
			// this class pass false.
			root.findViewById<View>(R.id.first_delimiter).visibility = View.GONE
			root.findViewById<View>(R.id.second_delimiter).visibility = View.VISIBLE

		}
		else {
			root.findViewById<View>(R.id.first_delimiter).visibility = View.VISIBLE
			root.findViewById<View>(R.id.second_delimiter).visibility = View.GONE

		}

		rowContainer.removeAllViews()
		var rowNumber = 0

		for (text in rows) {
			rowNumber += 1
			val row = activity.layoutInflater.inflate(R.layout.section_group_text_view, rowContainer, false)
			row.findViewById<TextView>(R.id.tv_text_view_de).text = text

			Logger2.verbose(TAG, String.format("renderNotEditableProperties: text=%s", text))
			// Draw border?
			if (rowNumber < rows.size) {
				// Every row except the last gets a bottom border; with 3 rows, rows 1 and 2 get
				// one.
				row.findViewById<View>(R.id.tvw_bottom_border).visibility = View.VISIBLE
			}

			rowContainer.addView(row)


			// Each row's listener receives the row text itself.
			row.setOnClickListener(DomainClickListener(6, this, text))
		}
		viewNotesContainer.addView(root)
	}


	/**
	 * Update the label of execution time
	 */
	fun writeScheduleTime(calendar: Calendar?) {
		if (viewTimeChange == null) {
			Logger2.debug(TAG, "writeScheduleTime: DEBUG: view not initialized")
			return
		}

		Logger2.verbose(TAG, "writeScheduleTime")
		var cal = calendar
		// A null calendar means the current time.
		if (cal == null) {
			cal = Calendar.getInstance()
			cal.timeInMillis = System.currentTimeMillis()
		}

		val timeDateView = viewTimeChange?.findViewById<TextView>(R.id.tv_text_view_de)
		// DateUtils2.isToday is passed seconds. A time on today's date shows only the short time;
		// any other day shows the short date and then the short time, both in the default locale.
		if (DateUtils2.isToday(cal.time.time / 1000)) {
			val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()) as SimpleDateFormat

			if (timeDateView != null) {
				ViewUtils.setFormattedText(arrayOf<Any>(timeFormat.format(cal.time)), 1, "%s", timeDateView)
			}

		} else {
			val dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()) as SimpleDateFormat
			val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()) as SimpleDateFormat
			if (timeDateView != null) {
				ViewUtils.setFormattedText(arrayOf<Any>(dateFormat.format(cal.time), timeFormat.format(cal.time)), 2, "%s %s", timeDateView)
			}
		}
	}


	/**
	 * Shows the change-reason prompt when the action has changed properties, the order is
	 * printable and the details' value policy is not ALWAYS. In that case id 4 is marked pending
	 * if no text is stored for it. Otherwise a visible prompt is hidden, and both the pending mark
	 * and any stored text for id 4 are dropped.
	 */
	private fun checkNeedsPropertyUpdateNote(activity: BMActivity, order: Order, action: NoteCollection) {
		val showLabel = action.hasChangedProperties() && order.printable && order.details.getValueChangeAllowed() != ValueChangePolicy.ALWAYS

		if (showLabel) {
			val note = notes[4]
			if (note == null || note.isEmpty()) {
				editedNoteIds.add(4)
			}

			viewChangeNote?.visibility = View.VISIBLE
			val tv = viewChangeNote?.findViewById<TextView>(R.id.tv_text_view_de)
			tv?.let {
				it.text = activity.getString(R.string.we_property_change_reason_mandatory)
			}
		} else {

			if (viewChangeNote != null && viewChangeNote?.visibility == View.VISIBLE) {
				editedNoteIds.remove(4)
				removeNote(4)

				viewChangeNote?.visibility = View.GONE
			}
		}
	}


}
