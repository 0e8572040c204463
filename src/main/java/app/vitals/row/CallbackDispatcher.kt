/*
 * Sends callbacks from dialogs, media capture, audio recording, click listeners and a Kotlin
 * class-header annotation visitor to one object. The integer kind, fixed at construction, picks
 * the behaviour. Each branch casts the untyped target field to the type it expects, so whoever
 * creates the object must pair kind and target correctly; a mismatch throws ClassCastException
 * when the callback fires. Some methods ignore kind and rely only on the target's type: the
 * picture and recording callbacks, onItemRemoved, onStopped, visit and parseJson. visitArray uses
 * neither kind nor target.
 */
package app.vitals.row

import app.backpress.MainPagerAdapter
import app.backpress.MediaProgressRunnable
import app.backpress.NfcConfigClickListener
import app.cdss.model.RuleConfig2
import app.cdss.ui.ConfigurationItemFragment
import app.cdss.ui.RuleConfigurationsFragment
import app.cdss.ui.DomainPatientFragment
import androidx.fragment.app.Fragment
import app.cdss.ui.RuleConfigurationsFragment2
import app.clicks.WebCamActionRunnable
import identity.ui.PatientSearchFragment
import core.DomainItem
import identity.ui.TaskRunner
import app.collect.ui.CLDevicesFragment
import app.collect.ui.CollectPresenter
import com.squareup.moshi.Moshi
import app.collections.ExhaustiveStateException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.internal.Util
import app.dialog.ConfirmCallback
import app.dialog.ResultCallback
import okio.Buffer
import app.listener.ValueListener
import app.archive.Logger2
import recorder.RecordCompleteListener
import audio.PlaybackListener
import app.model4.PlaybackSession
import app.voice.NoteButtonListener
import app.cynelio.domain.OrderDetailFragment
import app.cynelio.domain.OrdersFragment
import app.reflect.header.ArrayCollector
import app.reflect.header.ClassHeaderBuilder
import kotlin.reflect.jvm.internal.impl.load.kotlin.KotlinJvmBinaryClass
import kotlin.reflect.jvm.internal.impl.name.ClassId
import kotlin.reflect.jvm.internal.impl.name.Name
import kotlin.reflect.jvm.internal.impl.resolve.constants.ClassLiteralValue
import app.coroutine.ShareHelper
import app.fennelia.ui.DeviceListFragment
import app.modules2.ModuleBase
import util.ToastUtils
import app.reflect.model.BitmapSaver
import app.ui.rows.BaseRowView
import app.ui.rows.MediaRow
import app.ui.util2.FileUtils
import java.io.FileOutputStream
import app.ui.rows.ScoreRow2
import app.form.MediaPage
import app.form.NotifyIfReadyRunnable
import ui.menu.MenuEntry
import app.content.model.MediaItem
import app.vitalsigns.dataset.DispatchTask
import app.vitalsigns.dataset.VitalSignsDatasetFragment
import app.vitalsigns.dataset.DatasetListFragment
import app.vitalsigns.dataset.MediaFragment
import com.dorsaza.commonlib.IGenericClickListener
import com.dorsaza.commonlib.exception.UMSError
import com.dorsaza.app.digistatmobile.BaseMainActivity
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.collect.CLActivity
import com.dorsaza.app.digistatmobile.modules.identity.IDActivity
import com.dorsaza.app.digistatmobile.modules.indications.INModule
import android.graphics.Bitmap
import android.view.View
import com.ralvenex.uniteidentityprovider.CommonIntents
import com.ralvenex.uniteidentityprovider.models.Link
import java.util.Calendar
import java.io.File
import app.dataset.details.CallbackHolder
import app.ui.util2.DateUtils2

class CallbackDispatcher(
	val kind: Int,
): ResultCallback, ConfirmCallback, IGenericClickListener,
	PlaybackListener, RecordCompleteListener, ValueListener, KotlinJvmBinaryClass.AnnotationArgumentVisitor {

	/**
	 * The object every callback acts on. Its required type depends on both kind and the callback,
	 * e.g. onSuccess expects a VitalsRow for kind 0 but a DeviceListFragment for any other kind.
	 */
	@JvmField var target: Any? = null

	// Constructors
	constructor(kind: Int, target: Any?):this(kind) {
		this.target = target
	}

	/**
	 * The default pairing is kind 27 with an empty LinkedHashMap as target.
	 */
	constructor():this(27) {
		target = LinkedHashMap<Any?, Any?>()
	}

	@Suppress("unused")
	private fun reportFailure(e: UMSError) {

	}

	@Suppress("unused")
	private fun reportReason(e: UMSError) {

	}

	@Suppress("unused")
	private fun reportError(e: UMSError) {

	}

	/**
	 * Only kind 0 has its own branch. Every other kind is treated as the result of a share choice
	 * made on a DeviceListFragment.
	 */
	override fun onSuccess(data: Any) {
		when (kind) {
			0 -> {
				androidx.savedstate.SavedStateHelpers.logInfo("startRecordAudioDialog::onSuccess: %s", 1, "f", arrayOf<Any?>(data))
				// Data that is not a PlaybackSession is only logged. A session is appended to the
				// item's history first, then shown in the media grid if one exists, then uploaded
				// through the builder's fragment when both are present. row.item must be non-null.
				if (data is PlaybackSession) {
					val row = target as VitalsRow
					val item = row.item!!
					item.history.add(data)
					val ui = row.mediaGridGroup
					ui?.addMedia(data)
					val page = row.getBuilder()
					if (page != null) {
						page.fragment?.uploadMediaItem(data)
					}
				}
			}
			else -> {
				val fragment = target as DeviceListFragment
				// The share mode, link text, module title, identifier and bed id are computed
				// once, before the action is known, and are reused by all three actions.
				val module = fragment.activity.scmModule
				val shareMode = module.getShareMode()
				Logger2.verbose("i", String.format("startShare::onSuccess: shareMode=%d", shareMode))
				val linkText = fragment.getString(R.string.txt_share_getdata) + " " + fragment.currentBed.getBedName()
				// Null title, identifier or bed id fall back to empty strings before they are
				// passed to buildCommandUrl and shareAlert.
				val moduleID: String = module.title ?: ""
				val moduleName: String = module.identifier ?: ""
				val command: String = fragment.currentBed.getBedId() ?: ""
				// The data is matched case-insensitively against three action names. Any other
				// string, or data that is not a String, does nothing.
				if (data is String) {
					if (data.equals("SHARE_TEXT", ignoreCase = true)) {
						// In share mode 2 the text goes through CommonIntents.shareAlert with one
						// Link built from the link text and command URL. Any other mode sends only
						// the plain text through ShareHelper.
						if (shareMode == 2) {
							val activity = fragment.activity
							val text = DeviceListFragment.buildShareText(
								fragment
							)
							Logger2.verbose("e", "startTextShareUnite: linkText=$linkText")
							Logger2.verbose("e", "startTextShareUnite: command=$command")
							Logger2.verbose("e", "startTextShareUnite: text=$text")
							Logger2.verbose("e", "startTextShareUnite: moduleID=$moduleID")
							Logger2.verbose("e", "startTextShareUnite: moduleName=$moduleName")
							val links = ArrayList<Link>()
							links.add(
								Link(
									linkText,
									ShareHelper.buildCommandUrl(moduleID, command)
								)
							)
							CommonIntents.shareAlert(activity, null, links, text, moduleName)
						} else {
							ShareHelper.sendText(
								fragment.activity,
								DeviceListFragment.buildShareText(
									fragment
								)
							)
						}
					} else if (data.equals("SHARE_LINK", ignoreCase = true)) {
						if (shareMode == 2) {
							val activity = fragment.activity
							Logger2.verbose("e", "startLinkShareUnite: linkText=$linkText")
							Logger2.verbose("e", "startLinkShareUnite: command=$command")
							Logger2.verbose("e", "startLinkShareUnite: moduleID=$moduleID")
							Logger2.verbose("e", "startLinkShareUnite: moduleName=$moduleName")
							val links = ArrayList<Link>()
							links.add(Link(linkText,
								ShareHelper.buildCommandUrl(moduleID, command)))
							// The link share passes an empty message, so only the link is offered.
							// Outside mode 2 the raw command URL is sent as text.
							CommonIntents.shareAlert(activity, null, links, "", moduleName)
						} else {
							ShareHelper.sendText(fragment.activity, ShareHelper.buildCommandUrl(
								moduleID, command
							))
						}
					} else if (data.equals("SHARE_IMG", ignoreCase = true)) {
						// The image share always runs on a new thread. The boolean given to
						// MediaProgressRunnable is true exactly when the share mode is 2.
						if (shareMode == 2) {
							Thread(MediaProgressRunnable(fragment, true, 2)).start()
						} else {
							Thread(MediaProgressRunnable(fragment, false, 2)).start()
						}
					}
				}
			}
		}
	}

	/**
	 * Kinds 2, 5, 11 to 13 and anything from 18 up match no branch and do nothing. Kinds 6 and 7
	 * are listed only so that they too do nothing.
	 */
	override fun onError(e: UMSError) {
		when (kind) {
			0 -> {
				androidx.savedstate.SavedStateHelpers.logInfo("startRecordAudioDialog::onFailure: %s", 1, "f", arrayOf<Any?>(e))
			}
			1 -> (target as WebCamActionRunnable).activity.finish()
			3 -> (target as DatasetListFragment).activity?.onBackPressedDispatcher?.onBackPressed()
			4 -> {
				val activity = (target as MediaFragment).activity
				if (activity != null) {
					activity.onBackPressedDispatcher.onBackPressed()
				}
			}
			6, 7 -> {
			}
			// The DispatchTask's target must be a CallbackHandler whose owner is a
			// BaseMainActivity. On error only navigationView is cleared; onConfirm also calls
			// refresh first.
			8 -> (((target as DispatchTask).target as CallbackHandler).owner as BaseMainActivity).navigationView = null
			9 -> {
				val activity = (target as NfcConfigClickListener).activity
				activity.progressBar.visibility = View.GONE
				activity.configTextView.visibility = View.VISIBLE
				val description = e.message
				// A null or empty error message falls back to a fixed string resource, so
				// detailView is always made visible with some text.
				if (description != null && description.isNotEmpty()) {
					activity.detailView.visibility = View.VISIBLE
					activity.detailView.text = e.message
				} else {
					val string = activity.getString(2131951927)
					activity.detailView.visibility = View.VISIBLE
					activity.detailView.text = string
				}
			}
			10 -> {
				Logger2.debug("ThirdPageSwipeable", String.format("displayLogoutDialog::onFailure: reason=%s", e))
			}
			14 -> (target as IDActivity).finish()
			15 -> {
				Logger2.debug("i", "startShare::onFailure")
			}
			// Any Fragment is accepted here. The safe calls mean a fragment with no activity gets
			// no back press.
			16 -> (target as Fragment).activity?.onBackPressedDispatcher?.onBackPressed()
			// On error kind 17 goes back, while onConfirm for the same kind opens the patients
			// screen instead.
			17 -> (target as DomainPatientFragment).ccActivity?.dispatchBackPress()
		}
	}

	/**
	 * Unlike onError, the else branch here catches every unlisted kind, including 0, 2, 5, 15 and
	 * the default 27, and expects a NoteButtonListener target.
	 */
	override fun onConfirm() {
		when (kind) {
			1 -> (target as WebCamActionRunnable).activity.finish()
			3 -> (target as DatasetListFragment).activity?.onBackPressedDispatcher?.onBackPressed()
			4 -> {
				val activity = (target as MediaFragment).activity
				if (activity != null) {
					activity.onBackPressedDispatcher.onBackPressed()
				}
			}
			6 -> {
				val frm = target as OrderDetailFragment
				Logger2.debug(frm.TAG2, "DGMActionTimeReceiver::onSuccess")
				val clsSchedule = frm.notesView
				Logger2.verbose(clsSchedule.TAG, "refreshScheduleTime")
				// The stored schedule time is cleared first. The execution time is then set to now
				// with seconds zeroed, e.g. 10:42:37.512 becomes 10:42:00.512, since the
				// milliseconds field is not touched.
				clsSchedule.writeScheduleTime(null)
				val instance = Calendar.getInstance()
				instance.set(Calendar.SECOND, 0)
				clsSchedule.executionTime = instance.timeInMillis
				val orderSchedule = frm.orderSchedule
				// formatDateTime is given seconds, so the millisecond time is divided by 1000. In
				// the example, the .512 is dropped.
				orderSchedule.text = DateUtils2.formatDateTime(frm.orderSchedule.context, instance.timeInMillis / 1000)
			}
			7 -> {
				val frm = target as OrdersFragment
				Logger2.debug(frm.logTag2, "DGMActionTimeReceiver::onSuccess")
				frm.ordersAdapter.notifyDataSetChanged()
			}
			// The activity is refreshed before its navigationView is cleared.
			8 -> {
				val listener = (target as DispatchTask).target as CallbackHandler
				(listener.owner as BaseMainActivity).refresh()
				(listener.owner as BaseMainActivity).navigationView = null
			}
			9 -> {
				val activity = (target as NfcConfigClickListener).activity
				activity.progressBar.visibility = View.GONE
				activity.configTextView.visibility = View.VISIBLE
				val string = activity.getString(2131951928)
				activity.statusView.visibility = View.VISIBLE
				activity.statusView.text = string
			}
			10 -> {
				val fService = (target as MainPagerAdapter).activity.serviceHelper
				Logger2.verbose("o", "makeLogoutAsync")
				// Logout runs on a new thread through TaskRunner kind 14, using the activity's
				// service helper.
				Thread(TaskRunner(14, fService)).start()
			}
			14 -> (target as IDActivity).finish()
			16 -> (target as Fragment).activity?.onBackPressedDispatcher?.onBackPressed()
			17 -> (target as DomainPatientFragment).ccActivity?.startPatientsFragment()
			else -> (target as NoteButtonListener).owner.refreshContent()
		}
	}

	/**
	 * Stops at the first menu entry whose mediaId matches hashKey, ignoring case. That entry is
	 * disabled, its icon becomes btn_delete, and NotifyIfReadyRunnable mode 1 is posted to the UI
	 * thread. Later duplicates are untouched. With no host activity the UI is not notified.
	 */
	fun onItemRemoved(hashKey: String) {
		val page = target as MediaPage
		// page.items must actually be an ArrayList of MenuEntry, or this cast throws.
		for (item in page.items as ArrayList<MenuEntry>) {
			if (item.mediaId.equals(hashKey, ignoreCase = true)) {
				item.enabled = false
				item.loadIconResource(page.host.hostContext, R.drawable.btn_delete)
				if (page.host.hostActivity != null) {
					page.host.hostActivity.runOnUiThread(NotifyIfReadyRunnable(this, 1))
				}
				break
			}
		}
	}

	/**
	 * Does the same lookup and update as onItemRemoved, but posts NotifyIfReadyRunnable with mode
	 * 0.
	 */
	override fun onStopped(hashKey: String?) {
		val page = target as MediaPage
		for (item in page.items as ArrayList<MenuEntry>) {
			if (item.mediaId.equals(hashKey, ignoreCase = true)) {
				item.enabled = false
				item.loadIconResource(page.host.hostContext, R.drawable.btn_delete)
				if (page.host.hostActivity != null) {
					page.host.hostActivity.runOnUiThread(NotifyIfReadyRunnable(this, 0))
				}
				break
			}
		}
	}

	/**
	 * A null bitmap means the picture the controller stored is copied into the row's folder
	 * instead of encoded. Then the entry is recorded, the row's parameter is told, the upload
	 * starts, and finally the row is updated on the UI thread.
	 */
	override fun onPictureCaptured(bitmap: Bitmap?) {
		Logger2.verbose("w", "takePicture::onTakePictureSuccess")
		val row = target as MediaRow
		val editMode = row.editMode
		Logger2.debug("w", "onPictureTaken: bitmap=$bitmap, editMode=$editMode")
		val controller = row.controller
		// Both branches write to this file: labelDefault as the folder, mediaFileName as the name.
		val picture = File(row.labelDefault, row.mediaFileName)
		if (bitmap != null) {
			// The bitmap is encoded as JPEG at quality 100. use closes the stream even if compress
			// throws.
			FileOutputStream(picture).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
		} else {
			Logger2.verbose("w", "onPictureTaken: media=" + picture.path)
			val stored = FileUtils.createPhotoFileName(controller.hostContext,
				controller.getHostString(R.string.picture_directory_path), controller.photoId)
			FileUtils.copyFile(File(stored), picture)
		}
		// The menu entry uses labelDefault as both root path and folder, with media type 2 and an
		// empty label.
		val dto = MenuEntry()
		dto.mediaId = row.mediaId
		dto.rootPath = row.labelDefault
		dto.folder = row.labelDefault
		dto.filename = row.mediaFileName
		dto.label = ""
		dto.mediaType = 2
		row.items?.add(dto)
		// The parameter receives a type-2 MediaItem marked as added, with the same mediaId and
		// filename as the menu entry.
		val item = MediaItem(2)
		item.mediaId = row.mediaId
		item.filename = row.mediaFileName
		item.added = true
		row.parameter.addMediaItem(item)
		// The upload always uses the "jpg" extension, whatever the file's contents.
		controller.saveImage(row.mediaId, dto, CallbackHolder(13, row))
		// The row refresh is posted to the UI thread. When the controller has no host activity,
		// the row is not refreshed.
		val host = controller.hostActivity
		if (host != null) {
			host.runOnUiThread { row.refreshMediaItems(host) }
		}
	}

	/**
	 * A failed capture is only logged. No file, entry or upload is created.
	 */
	override fun onCaptureFailed() {
		Logger2.warn("w", "takePicture::onTakePictureFailed")
	}

	override fun visitEnd() {
	}

	/**
	 * Kind 5 calculates a score, 18 opens a rule configuration for editing, and 22 selects a
	 * patient after confirmation. Any kind with no branch launches an indications intent for a
	 * CLDevicesFragment target.
	 */
	override fun onClick(view: Any?) {
		when (kind) {
			5 -> {
				Logger2.debug("v", "CalculateScoreClickListener")
				val marisHandler = target as VitalSignsDatasetFragment
				var isScore = false
				val fromDataset = marisHandler.pendingConfirm
				// With pendingConfirm set, score mode means the dataset's scoreType reads as "1".
				// Otherwise it comes from isScore(). A null dataset gives no score on both paths,
				// so the click does nothing.
				if (fromDataset) {
					val flag = marisHandler.dataset?.scoreType?.toString()
					if (flag != null) {
						isScore = flag.equals("1", ignoreCase = true)
					}
				} else {
					isScore = marisHandler.dataset?.isScore() ?: false
				}
				if (isScore) {
					// All rows are refreshed and checked before the score inputs are generated.
					marisHandler.rowManager.refreshAll()
					marisHandler.rowManager.isAllValid()
					// view may be null or another row type. Only a ScoreRow2 has its score reset
					// here and shows the inline error later.
					val row = view as BaseRowView?
					val refreshActivityContent = row is ScoreRow2
					if (refreshActivityContent) {
						(row as ScoreRow2).resetScore()
					}
					val value = marisHandler.rowManager.generateItemsForScore()
					// An empty list means some required value is missing. The error appears inside
					// the clicked ScoreRow2, or as a toast otherwise, and nothing is sent.
					if (value.isEmpty()) {
						Logger2.verbose(
							"v",
							"CalculateScoreClickListener: missing some values needed to calculate score"
						)
						if (refreshActivityContent) {
							row!!.showValues(marisHandler.getString(R.string.error_cannot_perform_score_calculation_missing_values), null)
							(row as ScoreRow2).renderEmptyState()
						} else {
							ToastUtils.showMessage(marisHandler.activity, marisHandler.getString(R.string.error_cannot_perform_score_calculation_missing_values))
						}
					} else {
						marisHandler.showProgress()
						// Without pendingConfirm the values go to sendDeletedDatasets with the
						// dataset id. With it they go to sendAddedDatasets with the patient id.
						// The progress indicator is shown first either way.
						if (!marisHandler.pendingConfirm) {
							marisHandler.activity.vsModule.sendDeletedDatasets(marisHandler.dataset!!.id, value)
						} else {
							marisHandler.activity.vsModule.sendAddedDatasets(marisHandler.patient!!.id, value)
						}
					}
				}
			}
			18 -> {
				val marisHandler = target as RuleConfigurationsFragment2
				val clicked = view!!
				val msg = String.format(
					"onClick: {%s} %s",
					clicked.javaClass.simpleName, clicked
				)
				Logger2.verbose(RuleConfigurationsFragment2::class.java.simpleName, msg)
				val activity = marisHandler.ccActivity
				if (activity != null) {
					// The toast refusal happens only when checkRules fails and hasRules is also
					// false. Otherwise the edit screen opens.
					if (!activity.checkRules(activity.rules) && !activity.hasRules()) {
						ToastUtils.showMessage(marisHandler.ccActivity!!,
							marisHandler.getString(R.string.txt_configcolor_invalidrules))
					} else {
						val ccActivity = marisHandler.ccActivity!!
						val configuration = marisHandler.rule
						val engine = ccActivity.ccModule
						// The clicked object must be a RuleConfig2.
						val config = clicked as RuleConfig2
						val supportFragmentManager = ccActivity.supportFragmentManager
						val itemFragment = ConfigurationItemFragment()
						itemFragment.setConfiguration(configuration)
						itemFragment.ruleEngine = engine
						itemFragment.originalItem = config
						// The fragment gets originalItem as the clicked config and editedItem as a
						// field-by-field copy, so changes made in the editor land on the copy.
						val copy = RuleConfig2()
						copy.id = config.id
						copy.name = config.name
						copy.configurationType = config.configurationType
						copy.description = config.description
						copy.color = config.color
						copy.threshold = config.threshold
						copy.enabled = config.enabled
						copy.visible = config.visible
						copy.conditions = config.conditions.copy()
						itemFragment.editedItem = copy
						// commit throws IllegalStateException once the activity's state has been
						// saved. The retry uses commitAllowingStateLoss and logs a warning.
						try {
							supportFragmentManager.beginTransaction().replace(2131296532, itemFragment, "CCConfigurationItem")
								.addToBackStack(null).commit()
						} catch (e2: IllegalStateException) {
							supportFragmentManager.beginTransaction().replace(2131296532, itemFragment, "CCConfigurationItem")
								.addToBackStack(null).commitAllowingStateLoss()
							Logger2.warn(ccActivity.logTag,
								"startConfigurationItemFragment: WARN: Main fragment my patients: state loss!")
						}
						// currentFragment is set after either commit path.
						ccActivity.currentFragment = itemFragment
					}
				}
			}
			22 -> {
				val w = view as DomainItem?
				Logger2.verbose(
					"B",
					String.format("onItemClick: patient=%s", w)
				)
				val fragment = target as PatientSearchFragment
				// The patient is selected only when the dialog is confirmed, and an error is
				// ignored. w may be null and is passed on unchanged.
				fragment.activity.showSelectPatientDialog(w, object : ConfirmCallback {
					override fun onConfirm() {
						fragment.idActivity?.selectPatient(w)
					}

					override fun onError(error: UMSError) {
					}
				})
			}
			24 -> {
				for (frm in (target as CLActivity).getFragments2()) {
					if (frm is CollectPresenter) {
					}
				}
			}
			else -> {
				val frm = target as CLDevicesFragment
				val activity = frm.baseActivity
				// The intent is launched only when the registry has the module, it is enabled with
				// a command pending, the model has a patient, and the module has an indication for
				// that patient. moduleRegistry must be non-null.
				if (activity != null && activity.serviceHelper.service.moduleRegistry!!.getModule("INDICATIONSMOBILE") != null) {
					val module = frm.baseActivity.serviceHelper.service.moduleRegistry!!.getModule(
						"INDICATIONSMOBILE"
					) as INModule?
					if (module != null && module.isEnabled() && module.isCommandPending() && frm.model.hasPatient()
							&& module.hasIndicationForPatient(frm.model.patientId)) {
						// pendingRefresh is set before the intent is started.
						val intent = module.createLaunchIntent(frm.model.bedId, frm.model.patientId)
						frm.pendingRefresh = true
						frm.baseActivity.startIntentSafely(intent)
					}
				}
			}
		}
	}

	/**
	 * The keys "data" and "filePartClassNames" get an ArrayCollector in mode 0, and "strings" gets
	 * mode 1. Any other key returns null, so no visitor receives that array. name must be
	 * non-null.
	 */
	override fun visitArray(name: Name?): KotlinJvmBinaryClass.AnnotationArrayArgumentVisitor? {
		val key = name!!.asString()
		if ("data" != key && "filePartClassNames" != key) {
			if ("strings" == key) {
				return ArrayCollector(this, 1)
			}
			return null
		}

		return ArrayCollector(this, 0)
	}

	override fun visitClassLiteral(name: Name?, value: ClassLiteralValue) {
	}

	override fun visitEnum(name: Name?, enumClassId: ClassId, entryName: Name) {
	}

	/**
	 * Stores a "version" value on the ClassHeaderBuilder target only when it is an IntArray. A
	 * "multifileClassName" that is not a String stores null. Every other key is ignored.
	 */
	override fun visit(name: Name?, value: Any?) {
		val key = name!!.asString()
		val isVersion = "version" == key
		val header = target as ClassHeaderBuilder
		if (isVersion) {
			if (value is IntArray) {
				header.version = value
				return
			}
		} else if ("multifileClassName" == key) {
			header.multifileClassName = if (value is String) value else null
		}
	}

	/**
	 * Nested annotation arguments are not visited.
	 */
	override fun visitAnnotation(name: Name?, classId: ClassId): KotlinJvmBinaryClass.AnnotationArgumentVisitor? {
		return null
	}

	/**
	 * Parses str with a Moshi adapter for type, taken from the Moshi target with no annotations.
	 * type must be non-null.
	 */
	fun parseJson(type: Class<*>?, str: String): Any? {
		val chain = target as Moshi
		val adapter = chain.adapter<Any?>(type!!, Util.NO_ANNOTATIONS, null)
		val buffer = Buffer()
		buffer.writeUtf8(str)

		val reader = JsonReader.of(buffer)

		// fromJson reads one value. The peek that follows must report END_DOCUMENT, or
		// ExhaustiveStateException reports leftover input.
		val result = adapter.fromJson(reader)
		// 10: end of document
		if (reader.peek() != JsonReader.Token.END_DOCUMENT)
			throw ExhaustiveStateException("JSON document was not fully consumed.")

		return result
	}

	/**
	 * A finished recording is uploaded as "aac" from the file at its path; the row hears the result.
	 */
	override fun onRecordComplete(filename: String) {
		Logger2.info("a", "onRecordComplete: $filename")
		// target must be a CallbackHandler whose owner is a MediaRowView.
		val row = (target as CallbackHandler).owner as app.ui.rows.MediaRowView
		val controller = row.controller
		val itemId = row.mediaId
		val file = File(filename)
		val entry = MenuEntry()
		entry.mediaId = itemId
		// The recorded path is split into root path and file name, e.g. /a/b/c.aac gives /a/b and
		// c.aac.
		entry.rootPath = file.parent
		entry.filename = file.name
		val callback = CallbackHolder(row, entry)
		controller.saveAudio(itemId, entry, callback)
	}
}
