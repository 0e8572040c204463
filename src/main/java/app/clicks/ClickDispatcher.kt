/*
 * Routes a view click to one of many handlers chosen by the integer kind given at construction,
 * casting the stored target to the type that handler expects. A kind paired with the wrong target
 * type fails with a ClassCastException only when the click happens. Many branches follow one
 * pattern: look up a module by name in the service's moduleRegistry, check login or permission,
 * then show a message or replace a fragment. Kind 23 records an analytics event and then calls
 * onSaveDatasetClick, which ends in an error dialog, a confirm dialog or an async save.
 */
package app.clicks

import app.archive.Logger2
import app.collections.ViewUtils
import app.vitals.datasets.VitalsDatasetFragment
import app.vitalsigns.dataset.DatasetConfirmListener
import app.vitalsigns.dataset.DatasetListFragment
import app.vitalsigns.dataset.VitalSignsDatasetsFragment
import app.form.ValuePage
import app.form.GridPage
import model.datasource.DataSource
import app.camera.PhotoCallback
import app.ui.rows.ScoreRow2
import app.ui.rows.MediaRow
import app.ui.rows.ScoreRow
import app.messages.ModuleCommand
import app.fennelia.ui.AlarmBannerFragment
import app.fennelia.ui.WaveformFragment
import app.fennelia.ui.VisibilityToggle
import app.ui.RadioChoiceDialog
import helpers.ConcatHelpers as LogHelper
import app.voice.VoiceNoteFragment
import app.voice.VoiceMessagesFragment
import app.voice.VoiceRecordFragment
import app.settings.InputDialogFragment
import identity.ui.PatientSearchFragment
import app.mypatients.PatientSearchFragment as PatientListSearchFragment
import app.navigation.BottomMenuView
import app.analytics.events.AnalyticsEvent
import app.analytics.AnalyticsCounter
import app.tracking.EventType
import app.analytics.recorder.EventRecorder
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.BaseMainActivity
import com.dorsaza.app.digistatmobile.barcode.DGMHWIntentBarcodeActivity
import com.dorsaza.app.digistatmobile.module.DGMBaseModuleActivity
import com.dorsaza.app.digistatmobile.modules.alarmfilter.AlarmFilterModule
import com.dorsaza.app.digistatmobile.modules.fake.cdas.FakeCDASActivity
import com.dorsaza.app.digistatmobile.modules.fake.position.FakePositionActivity
import com.dorsaza.app.digistatmobile.modules.permission.PermissionModule
import com.dorsaza.app.digistatmobile.modules.position.PositionModule
import com.dorsaza.app.digistatmobile.modules.resource.ResourceModule
import com.dorsaza.app.digistatmobile.modules.fennelia.SCMModule
import com.dorsaza.app.digistatmobile.mypatients.MyPatientsActivity
import com.dorsaza.app.digistatmobile.service.DGMService
import com.dorsaza.app.digistatmobile.ui.DGMRetryButtonLayout
import com.dorsaza.app.digistatmobile.webcam.WebCamActivity
import com.dorsaza.commonlib.IGenericClickListener
import com.dorsaza.commonlib.analytics.model.Event
import com.dorsaza.commonlib.analytics.schema.Tag
import com.dorsaza.commonlib.nfc.ScanNFCActivity
import com.google.android.material.internal.NavigationMenuItemView
import com.google.android.material.internal.NavigationMenuPresenter
import android.view.View
import android.widget.EditText
import java.util.UUID

/**
 * Dispatches click events by [kind]; [target] is the object the click belongs to.
 */
class ClickDispatcher(val kind: Int, val target: Any) : View.OnClickListener {
	/**
	 * Try to save the dataset.
	 */
	fun onSaveDatasetClick (v: View) {
		// Any caller must hold a VitalsDatasetFragment as target, or this cast throws.
		val objDatasetListFragment = target as VitalsDatasetFragment

		Logger2.info(objDatasetListFragment.TAG, "requestDatasetSave")
		// vtActivity and moduleRegistry are force-unwrapped, so a null activity or registry throws
		// here. A registry without a Resource module yields null, which lets the save go ahead.
		val objResourceModule = objDatasetListFragment.vtActivity!!.serviceHelper.service
			.moduleRegistry!!.getModule("Resource") as ResourceModule?

		if (objResourceModule!=null && objResourceModule.uploadQueue.isNotEmpty()){
			// Any pending upload in the Resource module's queue blocks the save entirely, and only
			// an error dialog is shown.
			objDatasetListFragment.vtActivity?.dialogHelper?.showErrorDialog(objDatasetListFragment.getString(R.string.SAVE_DATASET_FORBIDDEN_TITLE), null)
		} else {
			val items = objDatasetListFragment.getDatasetItems()

			// A missing accuracy flag counts as accurate; only an explicit false stops the save.
			items
				.filter { it?.ocrAccepted == false }
				.forEach {
					androidx.savedstate.SavedStateHelpers.logInfo("requestDatasetSave: item not accurate found: %s", 1, objDatasetListFragment.TAG, arrayOf<Any?>(it))
					// Only the first item flagged false is logged and offered for confirmation.
					// The confirm listener (kind 3) decides what follows.
					objDatasetListFragment.vtActivity?.dialogHelper?.showConfirmDialog(objDatasetListFragment.getString(R.string.SAVE_DATASET_MISSINGITEMS_MSG),
													DatasetConfirmListener(3, objDatasetListFragment)
					)
					// forEach is inline, so this return leaves onSaveDatasetClick itself and
					// saveDatasetAsync is not reached.
					return
				}

			// Reached only when no upload is queued and no item is flagged inaccurate. An empty
			// item list also saves.
			objDatasetListFragment.saveDatasetAsync()
		}
	}

	/**
	 * Kind 19 has no branch of its own and falls to the else branch. Kinds 20 and 21 also cast the
	 * clicked view v, not just target.
	 */
	override fun onClick(v: View) {
		when (kind) {
			0 -> {
				val objWebCam = target as WebCamActivity
				val player = objWebCam.mediaPlayer
				if (player != null) {
					// The flag flips on each click. If sound was off, the volume goes to 1f with
					// the "on" icon; otherwise it goes to 0f with the "off" icon. Without a media
					// player the click changes nothing, not even the flag.
					val previousVolume = objWebCam.isSoundOn
					objWebCam.isSoundOn = !previousVolume
					if (!previousVolume) {
						player.setVolume(1f, 1f)
						objWebCam.volumeButton.setImageResource(R.drawable.ic_volume_on_white_24dp)
					} else {
						player.setVolume(0f, 0f)
						objWebCam.volumeButton.setImageResource(R.drawable.ic_volume_off_white_24dp)
					}
				}
			}
			1 -> {
				val fragment = target as VitalSignsDatasetsFragment
				// No activity means nothing happens. Not logged in shows a message, and logged in
				// without DATASET_SETTINGS shows the privilege message.
				if (fragment.activity != null) {
					if (fragment.activity.serviceHelper.isLoggedIn()) {
						if (fragment.activity.hasPermission("DATASET_SETTINGS")) {
							val vsActivity = fragment.activity
							val patient = fragment.selectedPatient
							vsActivity.syncDrawerToggle()
							val supportFragmentManager = vsActivity.supportFragmentManager
							val listFragment = DatasetListFragment()
							listFragment.selectedPatient = patient
							// commit throws IllegalStateException once the activity state is
							// saved. The retry with commitAllowingStateLoss still shows the list,
							// but the transaction can be lost if the activity is later restored.
							try {
								supportFragmentManager.beginTransaction()
									.replace(R.id.content_frame, listFragment, "PatientDatasetsEnable").addToBackStack(null).commit()
							} catch (e: IllegalStateException) {
								supportFragmentManager.beginTransaction()
									.replace(R.id.content_frame, listFragment, "PatientDatasetsEnable").addToBackStack(null).commitAllowingStateLoss()
								Logger2.info("VSActivity", "State loss in dataset enable fragment!")
							}
						} else {
							ViewUtils.showMessage(fragment.activity, fragment.getString(R.string.UI_NO_ENOUGH_PRIVILEGE_MODULE))
						}
					} else {
						ViewUtils.showMessage(fragment.activity, fragment.getString(2131952752))
					}
				}
			}
			2 -> {
				val activity = target as BaseMainActivity
				// With no domain module the flush is skipped. The views and the options menu are
				// rebuilt either way, and the analytics event is always recorded.
				activity.serviceHelper.getDomainModule()?.flushPendingItem()
				activity.updateDomainViews()
				activity.invalidateOptionsMenu()
				EventRecorder.recordEvent(AnalyticsEvent(6, 3))
			}
			3 -> {
				val objEditText = target as EditText
				// inputType 0 is InputType.TYPE_NULL, so the keyboard cannot edit the field. The
				// text is then cleared and replaced with a generated PIN.
				objEditText.inputType = 0
				objEditText.text.clear()
				objEditText.setText(utils.ToastUtils.randomPin())
			}
			4 -> {
				val page = target as ValuePage
				// The click only marks the page as changed.
				page.setChanged(true)
			}
			5 -> {
				val photoRow = target as GridPage
				// A new random UUID on every click gives each capture its own id, which is also
				// what takePicture receives.
				val host = photoRow.getHost()
				host.photoId = UUID.randomUUID().toString()
				host.takePicture(host.photoId, PhotoCallback(11, photoRow))
			}
			6 -> {
				Logger2.verbose("DGMHWIntentBarcodeActivity", "onClick: objCancelButtonView")
				// The cancel button closes the scanner with a false result. A null target throws
				// at the !! below.
				val objDGMHWIntentBarcodeActivity = target as DGMHWIntentBarcodeActivity?
				objDGMHWIntentBarcodeActivity!!.finishWithResult(false)
			}
			7 -> {
				//checkbox
				Logger2.verbose("f", "onClick: checkbox")
				val checkboxRow = target as ScoreRow
				// The changed flag is set once, but every click forwards the row to the
				// controller's dispatcher.
				if (!checkboxRow.changed) checkboxRow.setChanged(true)
				checkboxRow.controller.dispatcher.onClick(checkboxRow)
			}
			8 -> {
				Logger2.verbose("w", "renderRow::onClick")
				val mediaRow = target as MediaRow
				// A null mediaState means the click is ignored.
				mediaRow.mediaState?.onClick(mediaRow)
			}
			9 -> {
				Logger2.verbose("x", "renderRow::onClick: button")
				val objRowScore = target as ScoreRow2
				val listener = objRowScore.controller.dispatcher
				// Unlike kind 7, a null dispatcher is tolerated here and only logged.
				if (listener != null) listener.onClick(objRowScore)
				else {
					Logger2.warn("x", "renderRow::onClick: WARN: Missing CalculateScoreClickListener!")
				}
			}
			10 -> {
				val fakeCDASActivity = target as FakeCDASActivity
				// The module is looked up only while the service is bound. When the service is
				// unbound or the module is absent, the value is null and the click does nothing.
				val module = (if (fakeCDASActivity.serviceHelper.serviceBound) fakeCDASActivity.serviceHelper.service.moduleRegistry!!.getModule("SMARTCENTRALMOBILE") else null) as SCMModule?
				if (module != null && (if (fakeCDASActivity.serviceHelper.serviceBound) fakeCDASActivity.serviceHelper.service.cache else null) != null) {
					fakeCDASActivity.labelView.text = "Current label state " + if (module.showDISLabelEnabled()) "false" else "true"
					module.showDISLabelEnabled()
					// The command is dispatched only when both the SMARTCENTRALMOBILE module and
					// the service cache exist. Its type is 0, addressed from FenneLiaMobileManager
					// to that module.
					val command = ModuleCommand()
					command.type = 0
					command.source = "FenneLiaMobileManager"
					command.module = "SMARTCENTRALMOBILE"
					fakeCDASActivity.serviceHelper.service.cache!!.dispatchCommand(command)
				}
			}
			11 -> {
				// A position is reported only while bound and with a Position module registered.
				// The input text is sent with the fixed arguments 1, false, false.
				val serviceBound = (target as FakePositionActivity).serviceHelper.serviceBound
				val objPositionModule: PositionModule? =
					if (serviceBound) (target as FakePositionActivity).serviceHelper
						.service.moduleRegistry!!.getModule("Position") as PositionModule? else null
				if (objPositionModule != null) {
					if ((target as FakePositionActivity).positionInput.text != null) {
						val positionText = (target as FakePositionActivity).positionInput.text.toString()
						val time = System.currentTimeMillis()
						objPositionModule.reportPosition(positionText, 1, false, false)
					}
				}
			}
			12 -> {
				val fragment = target as AlarmBannerFragment
				// An activity, a service and a pending alarm on the current bed are all required,
				// or the click does nothing.
				if (fragment.activity != null && fragment.activity.serviceHelper.service != null && fragment.currentBed.pendingAlarm != null) {
					val objPermissionModule = fragment.activity.serviceHelper.service.moduleRegistry!!.getModule("Permission") as PermissionModule?
					if (objPermissionModule != null && objPermissionModule.getModulePermission("DIGISTATMOBILE", "FENNELIA_DISABLE_MOBILE_DISPATCHING") == null) {
						ViewUtils.showMessage(fragment.activity, fragment.getString(R.string.UI_NO_ENOUGH_PRIVILEGE_MODULE))
					} else {
						val objAlarmFilterModule = fragment.activity.serviceHelper.service.moduleRegistry!!.getModule("AlarmFilter") as AlarmFilterModule?
						if (objAlarmFilterModule != null && 0 < objAlarmFilterModule.silenceIntervals.size) {
							if (fragment.activity != null) {
								// Any earlier dialog held in loadingDialog is cancelled and
								// dismissed before the new one replaces it, so only one is
								// tracked.
								if (fragment.loadingDialog != null) {
									fragment.loadingDialog!!.cancel()
									fragment.loadingDialog!!.dismiss()
									fragment.loadingDialog = null
								}
								val scmActivity = fragment.activity
								val objAlarmItem = AlarmFilterModule.isFilterActive(fragment.currentBed.pendingAlarm)
								val dialog = RadioChoiceDialog(scmActivity)
								dialog.presenter = null
								val filters = ArrayList<Any?>()
								dialog.choices = filters
								dialog.selectedIndex = 0
								dialog.setCancelable(false)
								dialog.setOwnerActivity(scmActivity)
								filters.clear()
								val objFilterModule = scmActivity.serviceHelper.service.moduleRegistry!!.getModule("AlarmFilter") as AlarmFilterModule?
								filters.addAll(objFilterModule?.silenceIntervals ?: ArrayList<Any?>())
								// The first entry stands for "no filter".
								filters.add(0, 0)
								// After the insert at 0, index 1 is the first silence interval.
								// For example, intervals [x, y] become choices [0, x, y], and an
								// active filter preselects x.
								if (objAlarmItem) dialog.selectedIndex = 1
								else dialog.selectedIndex = 0
								fragment.loadingDialog = dialog
								// The presenter (handler kind 14 on the fragment) is attached only
								// after the choices are filled and the dialog is stored.
								dialog.presenter = MultiTypeHandler(14, fragment)
								dialog.show()
							}
						} else {
							ViewUtils.showMessage(fragment.activity, fragment.getString(R.string.DISPATCHING_FILTER_ERROR))
						}
					}
				}
			}
			13 -> {
				val fragment = target as WaveformFragment
				var isThereAtLeastOnePanelItem = false
				// The panel toggles only if some waveform config has a parameter, and the loop
				// stops at the first one found.
				for (config in fragment.waveformConfigs) {
					if (0 < config.params.size) {
						isThereAtLeastOnePanelItem = true
						break
					}
				}
				if (isThereAtLeastOnePanelItem) {
					// The expanded state is read from paramsText visibility. Collapsing runs
					// directly, while expanding is posted to the UI thread and skipped when there
					// is no activity.
					val isCardExpanded = fragment.paramsText.visibility == View.VISIBLE
					LogHelper.logFlag("isCardExpanded: ", "s", isCardExpanded)
					if (isCardExpanded) {
						fragment.collapsePanel()
					} else {
						Logger2.verbose("s", "ExpandPanel")
						fragment.activity?.runOnUiThread(VisibilityToggle(fragment, 2))
					}
				} else {
					Logger2.verbose(
						"s",
						"OnClick: cannot expand/reduce. No parameters in waveform format string (config)")
				}
			}
			14 -> {
				// Record note.
				val fragment = target as VoiceNoteFragment
				// These are the same checks as kind 1, but both failures show the privilege
				// message.
				if (fragment.activity != null) {
					if (fragment.activity.serviceHelper.isLoggedIn()) {
						if (fragment.activity.hasPermission("NOTE_ADD")) {
							// The target must also be a VoiceMessagesFragment, or this cast
							// throws. Its current message is released before the record screen
							// opens.
							VoiceMessagesFragment.releaseMessage(fragment as VoiceMessagesFragment)
							val vnActivity = fragment.activity
							val patient = fragment.currentItem
							vnActivity.syncDrawerToggle()
							val supportFragmentManager = vnActivity.supportFragmentManager
							vnActivity.recordFragment = VoiceRecordFragment()
							(vnActivity.recordFragment as VoiceRecordFragment).currentItem = patient
							// Here any Exception triggers the state-loss retry, not only
							// IllegalStateException as in kind 1.
							try {
								supportFragmentManager.beginTransaction()
									.replace(2131298240, vnActivity.recordFragment!!, "PatientNoteRecord").addToBackStack(null).commit()
							} catch (e: Exception) {
								supportFragmentManager.beginTransaction()
									.replace(2131298240, vnActivity.recordFragment!!, "PatientNoteRecord").addToBackStack(null).commitAllowingStateLoss()
								Logger2.info("VNActivity", "State loss in voice note record fragment!")
							}
						} else {
							ViewUtils.showMessage(fragment.activity, fragment.getString(R.string.UI_NO_ENOUGH_PRIVILEGE_MODULE))
						}
					} else {
						ViewUtils.showMessage(fragment.activity, fragment.getString(R.string.UI_NO_ENOUGH_PRIVILEGE_MODULE))
					}
				}
			}
			15 -> {
				val dialog = target as InputDialogFragment
				// The field's current text is submitted as a plain string.
				dialog.submit(dialog.input.text.toString())
			}
			16 -> {
				val objQRCodeFragment = target as PatientSearchFragment
				objQRCodeFragment.startScan()
			}
			17 -> {
				Logger2.verbose("DGMBaseModuleActivity", "ActionBarDrawerToggle: click")
				val objDGMBaseModuleActivity = target as DGMBaseModuleActivity?
				objDGMBaseModuleActivity!!.hideKeyboard()
				// The keyboard is hidden before the back press is dispatched.
				objDGMBaseModuleActivity.onBackPressedDispatcher.onBackPressed()
			}
			18 -> {
				Logger2.verbose("ScanNFCActivity", "onClick: objCancelButtonView")
				(target as ScanNFCActivity).concludeScan(false)
			}
			20 -> {
				val objNavigationMenuItemView = v as NavigationMenuItemView
				val objNavigationMenuPresenter = target as NavigationMenuPresenter
				// The menu view refreshes only when the action returned true and the item is
				// checkable.
				val itemData = objNavigationMenuItemView.getItemData()
				// invoke runs only when itemData is non-null, because && short-circuits.
				var handled = itemData != null && itemData.invoke()
				if (itemData != null && itemData.isCheckable && handled) {
					objNavigationMenuPresenter.setCheckedItem(itemData)
				} else handled = false
				if (handled) objNavigationMenuPresenter.updateMenuView(false)
			}
			21 -> {
				val objBottomNavigationItemView = v as com.google.android.material.navigation.NavigationBarItemView
				val menuItem = objBottomNavigationItemView.getItemData()
				val objBottomNavigationMenuView = target as BottomMenuView
				// If performItemAction returns false, the item is marked checked directly.
				if (!objBottomNavigationMenuView.J.performItemAction(
						menuItem,
						objBottomNavigationMenuView.I,
						0)
				) menuItem!!.isChecked = true
			}
			22 -> {
				Logger2.verbose("MyPatientsActivity", "ToolbarNavigationClickListener::onClick")
				(target as MyPatientsActivity).onBackPressed()
			}
			23 -> {
				// The event is recorded before the save flow starts, so it is logged even when
				// onSaveDatasetClick later blocks the save.
				val event: Event<*> = AnalyticsCounter(EventType.VITALSMOBILE, DataSource.DS_SAVE_FROM_BAR)
				event.addTag(Tag.TYPE, "SINGLE")
				EventRecorder.recordEvent(event)
				onSaveDatasetClick(v)
			}
			24 -> {
				val fragment = target as PatientListSearchFragment
				fragment.performSearch()
			}
			25 -> {
				val button = target as DGMRetryButtonLayout
				val listener = button.clickListener
				// A missing retry listener only logs a warning, using the button's tag as the log
				// tag.
				if (listener == null) {
					Logger2.verbose(button.tag, "WARN: mobjClickListener is null")
				} else {
					listener.onRetry()
				}
			}
			else -> {
				// Kind 19 and any kind above 25 end here, so their target must be a PatientHeader.
				// The refresh listener receives null as its view, and without a listener nothing
				// happens.
				val vh = target as com.google.android.material.datepicker.PatientHeader
				Logger2.verbose("d", String.format("mviewPatientViewContainer:onClick: listener=%s", vh.refreshListener as IGenericClickListener?))
				val objClickListener = vh.refreshListener as IGenericClickListener?
				objClickListener?.onClick(null)
			}
		}
	}
}
