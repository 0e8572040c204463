/*
 * Turns a list of DiaryNote items into RecyclerView rows of two kinds: date headers, which show
 * only the patient text, and entry cards. getItemViewType picks the kind from isDateHeader,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills the card with
 * category colors, status, pin and attachment icons, author and category labels, expansion state,
 * and the edit, delete and move controls. Edit rights are worked out from configDto categories,
 * metaDataConfig limits and lock flag, and the permission checker and user session reached through
 * activity, so these fields should be set before rows are bound. Because holders are recycled,
 * most views are set in both branches of each check.
 */
package app.adapter

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.savedstate.SavedStateHelpers

import app.vitals.datasets.DelegatingCallback
import app.cynelio.domain.DomainClickListener
import app.ui.util2.DateUtils2
import app.diary.model2.DiaryEntry
import app.diary.model2.DiaryNote
import app.diary.model2.DiaryTag
import state.RelevanceLevel
import state.MediaTypeResolver
import adapter.ClickHandler
import app.sidesheet.ActionClickListener
import app.archive.Logger2
import app.form.ui.NoteClickListener
import recycler.BaseRecyclerAdapter
import app.collections.ViewUtils
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.diary.DRActivity as DiaryActivity
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryConfigDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryMetaDataConfigDTO

import java.util.ArrayList

/**
 * A RecyclerView nézet kezeléséért felelős adapter.
 * Fejléc- és naplóbejegyzés-sorokat jelenít meg.
 */
class DiaryEntryAdapter(
		data: ArrayList<DiaryNote>) : BaseRecyclerAdapter() {

	/**
	 * View type returned for ordinary entries; onCreateViewHolder treats every other type as a
	 * header.
	 */
	val ITEM_DIARY_ENTRY = 0

	val ITEM_HEADER = 1

	/**
	 * Height in pixels given to contentHtml when an entry is collapsed, because it is written
	 * straight into layoutParams.height.
	 */
	val DEFAULT_CONTENT_HEIGHT = 120

	val logTag = DiaryEntryAdapter::class.java.simpleName

	@JvmField var listener: DelegatingCallback? = null

	var configDto: DiaryConfigDTO? = null

	var metaDataConfig: DiaryMetaDataConfigDTO? = null

	var activity: DiaryActivity? = null

	val items: ArrayList<DiaryNote>

	/**
	 * False when metaDataConfig or its locked flag is null; true blocks editing, hides the edit
	 * bar and cancels the permission override.
	 */
	val isPatientLocked: Boolean
		get() = metaDataConfig?.locked ?: false

	// --
	init {
		// Keeps the same list the caller passed, not a copy, so changes the caller makes to it
		// show up here.
		this.items = data
	}

	override fun getItemCount(): Int {
		return items.size
	}

	override fun getItemViewType(position: Int): Int {
		// Example: a note with isDateHeader true gets ITEM_HEADER (1) and so the header layout and
		// DiaryHeaderViewHolder.
		return if(items[position].isDateHeader) {
			ITEM_HEADER
		} else {
			ITEM_DIARY_ENTRY
		}
	}

	@SuppressLint("SetTextI18n")
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		val view: View
		if(ITEM_DIARY_ENTRY == viewType) {
			view = SavedStateHelpers.inflateView(parent, R.layout.diary_entry_record_popup_adapter_2, parent, false)
			return DiaryEntryViewHolder(view)
		} else {
			view = SavedStateHelpers.inflateView(parent, R.layout.diary_entry_record_popup_adapter_header, parent, false)
			return DiaryHeaderViewHolder(view)
		}
	}

	@SuppressLint("SetTextI18n")
	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		// Both holder classes derive from DiaryBaseViewHolder, so this cast holds for every holder
		// this adapter creates.
		val holder = holder as DiaryBaseViewHolder
		val item   = this.items[position]

		// --
		if(holder is DiaryHeaderViewHolder) {
			holder.titleText.text = item.patient?.text
		} else if(holder is DiaryEntryViewHolder) { // --
			var isEditable = false

			// === determine editability -----------------------------------------------------
			var isOwnRecord = false

			// check if the item category is one of the configured categories
			var categoryFound = false
			// categoryFound becomes true when any configured category ID equals the owner's id;
			// with no configDto it stays false, which later blocks editing and the permission
			// override.
			configDto?.Categories?.forEach { category ->
				if(category.ID == item.owner?.id) {
					categoryFound = true
				}
			}

			// --
			Logger2.debug(logTag, "onBindViewHolder: pos=%d".format(position))

			// --
			val context = holder.titleText.context
			holder.actionBar.visibility = View.VISIBLE
			holder.editIcon.visibility = View.VISIBLE
			holder.editBar.visibility = View.VISIBLE

			// share intent & open functionality for selected entry
			val shareIntent: Intent? = item.shareIntent
			// The open button is offered only when the note carries a share intent; otherwise its
			// listener is cleared so a recycled row does not open another note's intent.
			if(shareIntent != null) {
				holder.openBar.visibility = View.VISIBLE
				holder.openIcon.setOnClickListener(DomainClickListener(28, this, shareIntent))
			} else {
				holder.openBar.visibility = View.GONE
				holder.openIcon.setOnClickListener(null)
			}

			// --
			(holder.cardFrame.background as GradientDrawable).setColor(
					ContextCompat.getColor(context, R.color.white))

			// Requires cardFrame's background to be a GradientDrawable; any other drawable makes
			// this cast throw.
			val data = item.media

			// DRRowNoteAttachmentsUI, attachments
			holder.attachmentsView.initAttachmentsView(data)
			holder.attachmentsView.attachmnetClickListener = ActionClickListener(position, this)

			item.run {
				// In case of deleted items add strike-through style&append summary text.
				var contentHtmlText = item.text
				// Deleted notes get their HTML wrapped in a strike-through div and show the
				// summary text below; other notes hide that text.
				if(isDeleted()) {
					contentHtmlText = "<div style='text-decoration: line-through !important;'>%s</div>".format(contentHtmlText)
					holder.deletedText.visibility = View.VISIBLE
					holder.deletedText.text = item.summary
				} else
					holder.deletedText.visibility = View.GONE

				// --
				holder.contentHtml.setContent(contentHtmlText)
				holder.contentHtml.setBackgroundColor(Color.TRANSPARENT)
			}

			val cat = item.owner
			val highlightStrip: View = holder.highlightStrip

			// update category elements; also used to show highlight strip
			if(cat != null) {
				holder.run {
					// Parse errors in cat.color are caught and logged; views set before the
					// failing parse keep their new color.
					try {
					// side bar
					colorBar.background = ColorDrawable(
							Color.parseColor(cat.color))

					// card color
					cardView.setCardBackgroundColor(
							Color.parseColor(cat.color))

					// For a six-digit color such as "#FF0000", hsColor becomes "#22FF0000", the
					// same RGB with alpha 0x22, giving a faint strip; the prefix check handles
					// colors written with or without "#".
					collapseBar.background = ColorDrawable(
							Color.parseColor(cat.color))

					// highlight strip
					val hsColor = if(cat.color.startsWith("#"))
						"#22%s".format(cat.color.removePrefix("#"))
					else
						"#22%s".format(cat.color)
					highlightStrip.background = // low alpha + rgb
							ColorDrawable(Color.parseColor(hsColor))
					} catch(ex: Exception) {
						Logger2.warn(logTag, "onBindViewHolder: WARN! cat.color=[%s], error: %s".format(
								cat.color, ex.message))
					}

					// draw color badge
					colorBadge.setBackgroundResource(R.drawable.view_logo_background)
					// mutate() gives this badge its own drawable state, so setting its color does
					// not change other views that use the same background resource.
					val drawable = colorBadge.background.mutate() as GradientDrawable
					try {
						// Drafts get a green badge and other notes the category color; with an
						// empty category color the badge keeps the resource's own color.
						if(item.isDraft()) {
							if(cat.color.isNotEmpty()) {
								drawable.setColor(ContextCompat.getColor(context, R.color.green))
							}
						} else {
							if(cat.color.isNotEmpty()) {
								drawable.setColor(Color.parseColor(cat.color))
							}
						}
					} catch(ex: Exception) {
						Logger2.warn(logTag, "onBindViewHolder: WARN! cat.color=[%s], error: %s".format(
								cat.color, ex.message))
						ex.printStackTrace()
					}
				}
			}

			// check if item has a label to show
			val hasCount = item.authorAbbrev.isNotEmpty()
			if(hasCount) {
				holder.countText.run {
					text = "(%s)".format(item.authorAbbrev)

					// include strikethrough style for deleted items only
					paintFlags = if(item.isDeleted()) {
						// The strike-through flag is set or cleared on each bind, since a recycled
						// TextView keeps its earlier paint flags.
						paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
					} else {
						paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
					}

					visibility = View.VISIBLE
				}
			} else holder.countText.visibility = View.GONE

			// --
			holder.titleText.run {
				text = item.title
			}

			// --
			holder.durationText.run {
				text = DateUtils2.formatTime(context, item.creationTime / 1000)
			}

			// ------------------------ ADD TAGS TO THE FLOW PANE ---------------------
			val tags = item.tags
			@Suppress("UNCHECKED_CAST")
			holder.tagFlow.bindData(holder.tagContainer, tags as ArrayList<DiaryTag>)

			// update status icon
			holder.editBar.visibility = View.VISIBLE
			var showstat = false
			// Deleted notes show the remove icon and lose the edit bar and icon; drafts show the
			// clock icon; all others hide the status icon.
			if(item.isDeleted()) {
				showstat = true
				holder.statusIcon.setImageResource(R.drawable.ic_comment_remove)

				// make these invisible
				holder.editBar.visibility = View.GONE
				holder.editIcon.visibility = View.GONE
			} else if(item.isDraft()) {
				showstat = true
				holder.statusIcon.setImageResource(R.drawable.ic_get_time24)
			}

			// override visibility
			holder.statusIcon.visibility = when(showstat) {
				true -> View.VISIBLE
				else -> View.GONE
			}

			// attachment indicator
			holder.attachIcon.visibility =
					when(DiaryEntry.hasMedia(item)) {
						true -> View.VISIBLE
						else -> View.GONE
					}

			// entry late icon
			this.metaDataConfig?.also { cfg ->
				cfg.entryTimeToleranceMin?.also { min ->
					holder.lateIcon.visibility = when(item.hasTimeDifference(min.toLong())) {
						false -> View.GONE
						true -> View.VISIBLE
					}
				}
			}

			// entry relevance icon
			val pinDrawableId =
					if(item.relevant) R.mipmap.ic_pin_pinned_rounded
					else R.mipmap.ic_pin_unpinned_rounded
			holder.pinIcon.setImageResource(pinDrawableId)

			// entry not-validated icon
			val isNotValidated = item.status == MediaTypeResolver.NOT_VALIDATED
			holder.validatedIcon.visibility = when(isNotValidated) {
				false -> View.GONE
				true -> View.VISIBLE
			}

			// author element
			val aut = item.author
			holder.authorText.apply {
				if(aut != null) {
					visibility = View.VISIBLE
					// Shows the author as "LastName, FirstName"; a note without author hides the
					// label.
					ViewUtils.setFormattedText(
							arrayOf<Any?>(
									aut.LastName,
									aut.FirstName
							), 2,
							"%s, %s", this)
				} else
					visibility = View.GONE
			}

			// category element
			val cat2 = item.owner

			// update category element if item has it
			holder.categoryText.run {
				cat2?.run {
					// Example: category name "Care" with patient text "Room 4" gives "Care - Room
					// 4"; without a patient it is just "Care".
					val categoryLabel: String =
                            item.patient?.let {
                                "%s - %s".format(name, it.text)
                            } ?: name

					visibility = View.VISIBLE
					text = categoryLabel
				} ?: run {
					visibility = View.GONE
				}
			}

			// --
			highlightStrip.setOnClickListener(NoteClickListener(
					this, position, item, 3)
			)

			// restore expandion
			item.locked.apply {
				val divider: View = holder.divider
				val collapseRow: View = holder.collapseRow
				val expandRow: View = holder.expandRow
				val collapseIcon: AppCompatImageView = holder.expandIcon

				// When item.locked is true the row is shown expanded: arrow up, collapse and
				// expand rows and divider visible, and the content allowed to wrap its full
				// height; otherwise it is clipped to DEFAULT_CONTENT_HEIGHT.
				if(this) {
					collapseIcon.setImageResource(R.drawable.ic_arrow_up)

					// Show the collapse & expand bars
					collapseRow.visibility = View.VISIBLE
					expandRow.visibility = View.VISIBLE
					divider.visibility = View.VISIBLE

					// Show full text content
					if(holder.contentHtml.layoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
						holder.contentHtml.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
					}
				} else {
					collapseIcon.setImageResource(R.drawable.ic_arrow_down)

					// Hide the collapse & expand bars
					collapseRow.visibility = View.GONE
					expandRow.visibility = View.GONE
					divider.visibility = View.GONE

					// Limit the text content height
					if(holder.contentHtml.layoutParams.height != DEFAULT_CONTENT_HEIGHT) {
						holder.contentHtml.layoutParams.height = DEFAULT_CONTENT_HEIGHT
					}
				}
			}

			// UI control
			holder.multiIndicator.run {
				// A relevance value above 1 swaps the pin icon for the multi indicator; otherwise
				// the pin is shown.
				if(item.relevance.value > 1) {
					holder.pinIcon.visibility = View.GONE
					visibility = View.VISIBLE
				} else {
					visibility = View.GONE
					holder.pinIcon.visibility = View.VISIBLE
				}
			}

			// tags group toggle
			when(activity?.permissionChecker?.tagView) {
				true -> holder.tagContainer.visibility = View.VISIBLE
				else -> holder.tagContainer.visibility = View.GONE
			}

			// --
			if(!item.readOnly) {
					// An entry can be edited only when its status is not DELETED, it is not
					// readOnly or locked2, and its category is configured; a locked patient then
					// forces false.
					isEditable = when(
							item.status != MediaTypeResolver.DELETED &&
							!item.readOnly &&
							!item.locked2 && categoryFound
					) { false -> false; else -> true }

					SavedStateHelpers.logInfo("imgNoteEditContainer: #%d editable: %s", 2, logTag,
							arrayOf<Any?>(item.id, isEditable))

					// check if patient is locked and override editability
					if(isEditable) {
						if(isPatientLocked) {
							SavedStateHelpers.logInfo("imgNoteEditContainer: #%d patient locked! ovveride editable: %s", 2, logTag,
									arrayOf<Any?>(item.id, false))
							isEditable = false
						}
					}

					// check if the selected entry item author is the current user
					val userModule = activity?.serviceHelper?.userModule
					// The entry counts as the user's own when the session user id equals the
					// author ID; with no user module it never does.
					isOwnRecord = if(userModule != null) {
						userModule.session?.userId == item.author?.ID
					} else {
						false
					}

					val state = activity?.permissionChecker?.validate ?: false

					// The edit icon needs editability plus either authorship or the validate
					// permission on a not-yet-validated entry; deleted entries never get it here.
					if(isEditable && (isOwnRecord || (state && item.status == MediaTypeResolver.NOT_VALIDATED))) {
						if(!item.isDeleted()) {
							holder.editIcon.visibility = View.VISIBLE
						}

						// condition applies to editable items
						this.metaDataConfig?.run {
							// Example: with limitMin 30 the window is 1,800,000 ms, so a note
							// edited 20 minutes ago (1,200,000 ms) keeps its icon and one edited
							// 40 minutes ago loses it; limitMin 0 never hides it.
							this.editLimitMin?.also { limitMin -> // limitMin: minutes the note stays editable, 0 = unlimited
								val limitMinutes = limitMin.toLong()
								val duration: Long = System.currentTimeMillis() - item.editTime
								val onEditList = limitMinutes == 0L || duration <= 60 * limitMinutes * 1000

								// toggle edit icon state by time range
								holder.editIcon.visibility = when(onEditList) {
									true -> View.VISIBLE
									else -> View.GONE
								}

								// --
								SavedStateHelpers.logInfo("imgNoteEditContainer: #%d editable: %s, EditLimitMin: %d", 3, logTag,
										arrayOf<Any?>(item.id, onEditList, limitMinutes))
							}
						}
					} else {
						// in case of non-editable entry hide the edit icon
						Logger2.info(logTag, "onBindViewHolder: INFO: note #%d is not editable".format(item.id))
						holder.editIcon.visibility = View.GONE
					}

					// --
					val clickHandler = ClickHandler(this, item, holder, position)

					// To top button
					holder.moveUpButton.setOnClickListener(HistoryClickListener(
							this@DiaryEntryAdapter, position, 0))

					// To bottom
					holder.moveDownButton.setOnClickListener(HistoryClickListener(
							this@DiaryEntryAdapter, position, 1))

					// Delete button
					holder.deleteButton.run {
						setOnClickListener(HistoryClickListener(
								this@DiaryEntryAdapter, position, 2))

						// With the delete permission the button is always active; otherwise it is
						// active only when the author ID equals the session user id.
						when(activity?.permissionChecker?.delete) {
							true -> {
								isEnabled = true
								isClickable = true
							}
							else -> {
								// only the author may delete the entry
								val authorID = item.author?.ID
								val ownerId = activity?.serviceHelper?.userModule?.session?.userId
								val state = authorID == ownerId

								if(state) {
									isEnabled = true
									isClickable = true
								} else {
									isEnabled = false
									isClickable = false
								}
							}
						}
					}

					// relevance (pin) button
					holder.pinIcon.setOnClickListener(clickHandler)

					// A locked patient hides the whole edit bar, even when the edit icon inside it
					// was made visible above.
					if(isPatientLocked)
						holder.editBar.visibility = View.GONE

					// permission based edit override
					activity?.permissionChecker?.takeIf { permissions ->
						permissions.edit &&
								!item.isDeleted() && // item is not deleted
								!isPatientLocked && // patient is not locked
								categoryFound // item category is a configured one
					}?.also {
						// The edit permission shows the icon for any non-deleted entry in a
						// configured category on an unlocked patient, bypassing the ownership and
						// time-limit checks above.
						SavedStateHelpers.logDebug("imgNoteEditContainer: #%d editable OVERRIDDEN BY PERMISSION", 1, logTag,
								arrayOf<Any?>(item.id))

						// edit icon override
						holder.editIcon.visibility = View.VISIBLE
					}
			} else {
				// dont allow note modify
				holder.actionBar.visibility = View.GONE
				// readOnly notes lose the action bar, edit controls and pin listener, and none of
				// the move or delete listeners are set.
				holder.pinIcon.setOnClickListener(null)
				holder.editIcon.visibility = View.GONE
				holder.editBar.visibility = View.GONE
			}
		}
	}
}
