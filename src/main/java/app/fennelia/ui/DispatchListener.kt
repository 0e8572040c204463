/*
 * Routes callbacks from many unrelated sources through one object: the constructor's kind picks
 * the branch and target is the object that branch acts on. Every callback casts target to the
 * concrete type its branch needs, so a kind paired with the wrong target type fails with a
 * ClassCastException when that callback fires. onConfirm, onError, onItemSelected, onItemRemoved,
 * onRefresh, onUpdate and toString branch on kind; the other callbacks ignore kind and rely only
 * on target's type. Both fields are set once and never changed. Several branches hand this
 * listener to other dispatchers or runnables, so those can later call back into it.
 */
package app.fennelia.ui

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedDispatcher
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import app.backpress.ConfigClickListener
import app.cdss.ui.RuleConfigurationsFragment
import app.cdss.ui.RuleFragment
import app.clicks.WebCamActionRunnable
import app.collect.ui.CollectPresenter
import app.content.model.MediaItem
import app.cynelio.domain.BaseBmFragment
import app.cynelio.domain.BaseOrderFragment
import app.dgm.util.DgmDispatcher
import app.dialog.ConfirmCallback
import app.dialog.ResultCallback
import app.dispatch.CommandDispatcher
import app.form.MediaPage
import app.form.NotifyRunnable
import app.list2.ItemCallbacks
import app.scanner.ScanCallback
import app.ui.dispatch.TaskDispatcher
import app.ui.rows.MediaRowView
import app.ui.rows.TextParamRow
import app.vitalsigns.dataset.DatasetBaseFragment
import app.vitalsigns.dataset.DispatchTask
import app.vitalsigns.dataset.VitalSignsBaseFragment
import app.vitalsigns.dataset.VitalSignsDatasetFragment
import bars.BottomBar
import com.ralvenex.myco.barcodescanner.ScanListener
import com.ralvenex.myco.barcodescanner.ScanResult
import com.dorsaza.app.digistatmobile.ConfigActivity
import com.dorsaza.app.digistatmobile.SettingsActivityBase
import com.dorsaza.app.digistatmobile.modules.alarmstatistics.ASActivity
import com.dorsaza.app.digistatmobile.modules.alarmstatistics.ASModule
import com.dorsaza.app.digistatmobile.modules.identity.IDActivity
import com.dorsaza.app.digistatmobile.modules.vitals.VTActivity
import com.dorsaza.commonlib.IGenericClickListener
import com.dorsaza.commonlib.analytics.schema.Tag
import com.dorsaza.commonlib.exception.UMSError
import core.DomainItem
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.load.kotlin.KotlinJvmBinaryClass
import kotlin.reflect.jvm.internal.impl.name.ClassId
import kotlin.reflect.jvm.internal.impl.name.Name
import kotlin.reflect.jvm.internal.impl.resolve.constants.ClassLiteralValue
import kotlin.reflect.jvm.internal.impl.utils.DFS
import app.ui.util2.UpdateListener
import ui.menu.MenuEntry
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsCounter
import app.analytics.recorder.EventRecorder
import app.archive.Logger2 as AppLog
import identity.ui.PatientSearchFragment
import media.MediaUtils
import medialist.MediaNoteFragment
import org.json.JSONObject
import scopes.StaticScopeResolver
import app.enummap.ChartUpdateTask
import statsmodel.FilterSelectedEvent
import storage.LockHandle
import util.ToastUtils
import util.StringUtils
import visitors.ArgumentArrayVisitor
import app.enummap.PelleTixFragment
import app.voice.VoiceNoteFragment
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock

// One listener type shared by many callers: kind selects the behaviour, target is the object it acts on.
class DispatchListener(@JvmField val kind: Int, @JvmField val target: Any) : ConfirmCallback, LockHandle, ScanListener,
  ScanCallback, UpdateListener, ItemCallbacks, DFS.Neighbors<Any?>, OnApplyWindowInsetsListener,
  IGenericClickListener, KotlinJvmBinaryClass.AnnotationArgumentVisitor, ResultCallback {

  /** The media page that a kind-11 listener serves. */
  val page: Any
    get() = target

  /**
   * Each of these private handlers takes a UMSError and returns without reading it.
   */
  private fun ignoreError(error: UMSError) {}

  private fun skipError(error: UMSError) {}

  private fun dropError(error: UMSError) {}

  private fun discardError(error: UMSError) {}

  private fun swallowError(error: UMSError) {}

  private fun muteError(error: UMSError) {}

  private fun silenceError(error: UMSError) {}

  private fun doNothing() {}

  /**
   * Reacts only to a FilterSelectedEvent; any other object is ignored. target must be a
   * PelleTixFragment. Reselecting the current filter does nothing.
   */
  override fun onSuccess(obj: Any?) {
    if (obj is FilterSelectedEvent) {
      val filter = obj.filter
      val statistics = target as PelleTixFragment
      if (filter != statistics.currentFilter) {
        val activity: Activity? = statistics.activity
        if (activity != null) {
          // runOnUiThread runs the task at once when called on the main thread, and posts it
          // otherwise. On the main thread the chart task therefore runs before currentFilter and
          // filterState are updated below.
          activity.runOnUiThread(ChartUpdateTask(statistics, 2))
        }
        statistics.currentFilter = filter
        statistics.filterState.filter = filter
        // A filter equal to defaultFilter is sent to the module as 0, and any other filter is sent
        // as itself. For example, if defaultFilter is 3 and 3 is selected, both requests carry 0;
        // selecting 5 sends 5.
        if (statistics.defaultFilter != filter) {
          // activity and module are read again before each request, and a request is skipped when
          // either is null. patientItem is force-unwrapped, so it must be set once a module
          // exists.
          val asActivity: ASActivity? = statistics.activity
          if (asActivity != null) {
            val module: ASModule? = asActivity.module
            if (module != null) {
              module.requestAlarmHistoryForItem(filter, statistics.patientItem!!.patientId)
            }
          }
          val asActivity2: ASActivity? = statistics.activity
          if (asActivity2 != null) {
            val module: ASModule? = asActivity2.module
            if (module != null) {
              module.requestChartData(arrayListOf(statistics.patientItem!!.patientId), filter)
              return
            }
          }
        } else {
          val asActivity: ASActivity? = statistics.activity
          if (asActivity != null) {
            val module: ASModule? = asActivity.module
            if (module != null) {
              module.requestAlarmHistoryForItem(0, statistics.patientItem!!.patientId)
            }
          }
          val asActivity2: ASActivity? = statistics.activity
          if (asActivity2 != null) {
            val module: ASModule? = asActivity2.module
            if (module != null) {
              module.requestChartData(arrayListOf(statistics.patientItem!!.patientId), 0)
            }
          }
        }
      }
    }
  }

  /**
   * Runs the positive action for kind. Kinds 6 and 7 run the same steps. Any kind not listed,
   * including 27, falls to the last branch and finishes target as a VTActivity.
   */
  override fun onConfirm() {
    when (kind) {
      1 -> {
        (target as WebCamActionRunnable).activity.finish()
        return
      }
      3 -> {
        // Going through OnBackPressedDispatcher lets registered back callbacks run before the
        // activity's default back handling. Nothing happens once the fragment has no activity.
        val hostActivity: ComponentActivity? = (target as VitalSignsBaseFragment).activity
        if (hostActivity != null) {
          hostActivity.onBackPressedDispatcher.onBackPressed()
        }
        return
      }
      4 -> {
        (target as DatasetBaseFragment).refreshDatasets()
        return
      }
      5 -> {
        (target as VitalSignsDatasetFragment).saveDatasetAsync()
        return
      }
      6 -> {
        val hostActivity: ComponentActivity? = (target as BaseBmFragment).bmActivity
        if (hostActivity != null) {
          val onBackPressedDispatcher: OnBackPressedDispatcher? = hostActivity.onBackPressedDispatcher
          if (onBackPressedDispatcher != null) {
            onBackPressedDispatcher.onBackPressed()
          }
        }
        return
      }
      7 -> {
        val hostActivity: ComponentActivity? = (target as BaseBmFragment).bmActivity
        if (hostActivity != null) {
          val onBackPressedDispatcher: OnBackPressedDispatcher? = hostActivity.onBackPressedDispatcher
          if (onBackPressedDispatcher != null) {
            onBackPressedDispatcher.onBackPressed()
          }
        }
        return
      }
      10 -> {
        val settingsActivityBase = target as SettingsActivityBase
        // The spinner is hidden before the result message is shown, in both onConfirm and onError.
        settingsActivityBase.connectionHelper.hideSpinnerAsync()
        // A confirmed settings action reports success with a toast, while the same kind in onError
        // shows a dialog carrying the error message.
        ToastUtils.showToast(settingsActivityBase, settingsActivityBase.getString(2131951928))
        return
      }
      14 -> {
        (target as IDActivity).finish()
        return
      }
      15 -> {
        // Kind 15 records one DOMAIN_REFRESH counter tagged with its reason, then calls
        // onComplete. Both steps are skipped when the fragment has no activity. The activity is
        // read a second time for the call, so it must still be attached.
        val refreshController = target as BaseSCMFragment
        if (refreshController.activity != null) {
          EventRecorder.recordEvent(AnalyticsCounter(AnalyticsEvent.DOMAIN_REFRESH).addTag(Tag.REASON, "onDomainRefresh"))
          refreshController.activity!!.onComplete()
        }
        return
      }
      16 -> {
        val activity: ComponentActivity? = (target as WaveformFragment).activity
        if (activity != null) {
          activity.onBackPressed()
        }
        return
      }
      17 -> {
        val activity: ComponentActivity? = (target as RuleFragment).activity
        if (activity != null) {
          activity.onBackPressed()
        }
        return
      }
      18 -> {
        val activity: ComponentActivity? = (target as RuleConfigurationsFragment).activity
        if (activity != null) {
          activity.onBackPressed()
        }
        return
      }
      20 -> {
        // Returns the user to the patient list when the voice note fragment still has an activity.
        val vnActivity = (target as VoiceNoteFragment).activity
        if (vnActivity != null) {
          vnActivity.openPatientList()
        }
        return
      }
      25 -> {
        val activity: Activity? = (target as CollectPresenter).activity
        if (activity != null) {
          activity.finish()
        }
        return
      }
      else -> {
        (target as VTActivity).finish()
        return
      }
    }
  }

  /**
   * Mirrors onConfirm for kinds 1, 3, 6, 7, 10, 15, 16 and 20, so for these kinds a failure leads
   * to the same navigation as a success. Kind 27 finishes the VTActivity here explicitly, while
   * onConfirm reaches it through its fallback branch. All other kinds, including 4, 5, 14, 17, 18
   * and 25, drop the error without any action.
   */
  override fun onError(error: UMSError) {
    when (kind) {
      1 -> {
        (target as WebCamActionRunnable).activity.finish()
        return
      }
      3 -> {
        val hostActivity: ComponentActivity? = (target as VitalSignsBaseFragment).activity
        if (hostActivity != null) {
          hostActivity.onBackPressedDispatcher.onBackPressed()
        }
        return
      }
      6 -> {
        val hostActivity: ComponentActivity? = (target as BaseBmFragment).bmActivity
        if (hostActivity != null) {
          val onBackPressedDispatcher: OnBackPressedDispatcher? = hostActivity.onBackPressedDispatcher
          if (onBackPressedDispatcher != null) {
            onBackPressedDispatcher.onBackPressed()
          }
        }
        return
      }
      7 -> {
        val hostActivity: ComponentActivity? = (target as BaseBmFragment).bmActivity
        if (hostActivity != null) {
          val onBackPressedDispatcher: OnBackPressedDispatcher? = hostActivity.onBackPressedDispatcher
          if (onBackPressedDispatcher != null) {
            onBackPressedDispatcher.onBackPressed()
          }
        }
        return
      }
      10 -> {
        val settingsActivityBase = target as SettingsActivityBase
        settingsActivityBase.connectionHelper.hideSpinnerAsync()
        val string = settingsActivityBase.getString(2131951927)
        // Concatenating with an empty string turns a null message into the text null instead of
        // throwing.
        settingsActivityBase.connectionHelper.showMessageDialog(string, "" + error.message)
        return
      }
      15 -> {
        val refreshController = target as BaseSCMFragment
        if (refreshController.activity != null) {
          EventRecorder.recordEvent(AnalyticsCounter(AnalyticsEvent.DOMAIN_REFRESH).addTag(Tag.REASON, "onDomainRefresh"))
          refreshController.activity!!.onComplete()
        }
        return
      }
      16 -> {
        val activity: ComponentActivity? = (target as WaveformFragment).activity
        if (activity != null) {
          activity.onBackPressed()
        }
        return
      }
      20 -> {
        val vnActivity = (target as VoiceNoteFragment).activity
        if (vnActivity != null) {
          vnActivity.openPatientList()
        }
        return
      }
      27 -> {
        val vTActivity = target as VTActivity
        vTActivity.finish()
        return
      }
      else -> {}
    }
    return
  }

  /**
   * Supplies neighbours for a DFS over a class hierarchy. For each direct supertype it takes the
   * original declaration of the supertype's classifier and keeps the static scope that the
   * resolver returns for it. A classifier that is not a ClassDescriptor is skipped, as is one for
   * which the resolver returns null. The result can therefore be shorter than the supertype list,
   * or empty.
   */
  override fun getNeighbors(obj: Any?): Iterable<Any?> {
    val descriptor = obj as ClassDescriptor
    val scopeResolver = target as StaticScopeResolver
    val supertypes = descriptor.typeConstructor.supertypes
    val list = ArrayList<Any?>()
    for (supertype in supertypes) {
      val classifier = supertype.constructor.declarationDescriptor
      var scope: Any? = null
      val original = if (classifier != null) classifier.original else null
      val classDescriptor = original as? ClassDescriptor
      if (classDescriptor != null) {
        scope = scopeResolver.getStaticScope(classDescriptor)
      }
      if (scope != null) {
        list.add(scope)
      }
    }
    return list
  }

  /**
   * Releases target, which must be a ReentrantLock. A ReentrantLock throws
   * IllegalMonitorStateException when the calling thread does not hold it.
   */
  override fun unlock2() {
    val reentrantLock = target as ReentrantLock
    reentrantLock.unlock()
  }

  /**
   * Acquires target and blocks until it is free. Because the lock is reentrant, each lock2 on a
   * thread needs its own matching unlock2.
   */
  override fun lock2() {
    val reentrantLock = target as ReentrantLock
    reentrantLock.lock()
  }

  override fun visitEnd() {}

  /**
   * Handles a tap on a media entry: kind 11 expects a MediaPage as target, and other kinds expect
   * a MediaRowView. The two branches share one flow. A missing file is downloaded. A selected
   * entry is stopped. Otherwise the entry is played, and if playback fails the entry is disabled
   * and downloaded again.
   */
  override fun onItemSelected(menuEntry: MenuEntry) {
    val obj2 = target
    when (kind) {
      11 -> {
        AppLog.debug(MediaPage.TAG, "MEDIA clicked " + menuEntry.mediaId)
        val file = File(menuEntry.getPath())
        val exists = file.exists()
        val gallery = obj2 as MediaPage
        // Looks up the entry's MediaItem by mediaId, ignoring case. The first match starts a
        // download whose completion is routed through a CommandDispatcher holding this listener
        // and the entry. When no item matches, the tap does nothing.
        if (!exists) {
          for (item in gallery.parameter.mediaItems) {
            val attachment = item as MediaItem
            if (attachment.mediaId.equals(menuEntry.mediaId, ignoreCase = true)) {
              gallery.controller.download(attachment.filename, menuEntry, CommandDispatcher(this, menuEntry))
              return
            }
          }
          return
        }
        // Makes the file readable by every user, not only its owner, before it is played.
        file.setReadable(true, false)
        if (menuEntry.selected) {
          // Tapping an entry that is already selected acts as a stop.
          gallery.updateTimer.stopPlayer()
        } else {
          // Any playing audio is stopped before the new file starts, so two entries never play
          // together.
          gallery.updateTimer.stopPlayer()
          if (!gallery.updateTimer.playAudio(menuEntry.getPath(), menuEntry.mediaId)) {
            gallery.updateTimer.stopPlayer()
            MediaUtils.reportPlaybackFailure(gallery.controller.getHostContext(), menuEntry.getPath())
            // A failed entry is disabled and the list is redrawn. The same lookup-and-download
            // path then runs, which gives the entry a fresh copy of the file.
            menuEntry.enabled = false
            gallery.adapter.notifyDataSetChanged()
            for (item in gallery.parameter.mediaItems) {
              val attachment = item as MediaItem
              if (attachment.mediaId.equals(menuEntry.mediaId, ignoreCase = true)) {
                gallery.controller.download(attachment.filename, menuEntry, CommandDispatcher(this, menuEntry))
                return
              }
            }
            return
          }
          // The entry is marked selected and its icon reloaded only after playAudio succeeds.
          menuEntry.selected = true
          menuEntry.loadIconResource(gallery.controller.getHostContext(), 2131231667)
          // The refresh runs on the host activity's UI thread. Without a host activity, no refresh
          // is posted for the new selection.
          if (gallery.controller.getHostActivity() != null) {
            gallery.controller.getHostActivity()!!.runOnUiThread(NotifyRunnable(0, this))
          }
        }
        return
      }

      else -> {
        AppLog.info("a", "MEDIA: clicked " + menuEntry.mediaId)
        val file = File(menuEntry.getPath())
        val exists = file.exists()
        // Outside kind 11 the player is mediaPlayerHolder and the list is redrawn through
        // imageAdapter. After a successful start, postRefresh redraws the list instead of a
        // NotifyRunnable.
        val mediaList = obj2 as MediaRowView
        if (!exists) {
          for (item in mediaList.parameter.mediaItems) {
            val attachment = item as MediaItem
            if (attachment.mediaId.equals(menuEntry.mediaId, ignoreCase = true)) {
              AppLog.verbose("a", "_downloadFile")
              mediaList.controller.download(attachment.filename, menuEntry, CommandDispatcher(this, menuEntry))
              AppLog.debug("a", "DEBUG: Unavail")
              return
            }
          }
          return
        }
        file.setReadable(true, false)
        if (menuEntry.selected) {
          mediaList.mediaPlayerHolder.stopPlayer()
        } else {
          mediaList.mediaPlayerHolder.stopPlayer()
          if (!mediaList.mediaPlayerHolder.playAudio(menuEntry.getPath(), menuEntry.mediaId)) {
            mediaList.mediaPlayerHolder.stopPlayer()
            MediaUtils.reportPlaybackFailure(mediaList.controller.getHostContext(), menuEntry.getPath())
            menuEntry.enabled = false
            mediaList.imageAdapter.notifyDataSetChanged()
            for (item in mediaList.parameter.mediaItems) {
              val attachment = item as MediaItem
              if (attachment.mediaId.equals(menuEntry.mediaId, ignoreCase = true)) {
                AppLog.verbose("a", "_downloadFile")
                mediaList.controller.download(attachment.filename, menuEntry, CommandDispatcher(this, menuEntry))
                AppLog.debug("a", "DEBUG: Unavailable")
                return
              }
            }
            return
          }
          menuEntry.selected = true
          menuEntry.loadIconResource(mediaList.controller.getHostContext(), 2131231667)
          MediaRowView.postRefresh(mediaList)
        }
        return
      }
    }
  }

  /**
   * Ignores kind and target. It casts the clicked object to DomainItem and immediately confirms a
   * kind-18 DgmDispatcher that wraps it and this listener.
   */
  override fun onClick(obj: Any?) {
    val patient = obj as DomainItem
    AppLog.verbose("B", String.format("onItemClick: patient=%s", patient))
    DgmDispatcher(18, patient, this).onConfirm()
  }

  /**
   * Handles a long press on a media entry. Playback stops, the list is refreshed, and a menu opens
   * whose dispatcher (kind 6) carries the pressed entry. Kind 11 refreshes through NotifyRunnable
   * with mode 1, while the tap path uses mode 0.
   */
  override fun onItemRemoved(menuEntry: MenuEntry) {
    val obj2 = target
    when (kind) {
      11 -> {
        AppLog.debug(MediaPage.TAG, "MEDIA: longpressed")
        val gallery = obj2 as MediaPage
        gallery.updateTimer.stopPlayer()
        if (gallery.controller.getHostActivity() != null) {
          gallery.controller.getHostActivity()!!.runOnUiThread(NotifyRunnable(1, this))
        }
        gallery.controller.showMenu(DgmDispatcher(6, menuEntry, this))
        return
      }
      else -> {
        AppLog.info("a", "MEDIA: longpressed")
        val mediaList = obj2 as MediaRowView
        mediaList.mediaPlayerHolder.stopPlayer()
        MediaRowView.postRefresh(mediaList)
        mediaList.controller.showMenu(TaskDispatcher(this, menuEntry, 6, false))
        return
      }
    }
  }

  /**
   * Only an array argument named b gets a visitor; returning null for every other name tells the
   * reader to skip it. A null name throws here.
   */
  override fun visitArray(name: Name?): KotlinJvmBinaryClass.AnnotationArrayArgumentVisitor? {
    if ("b" == name!!.asString()) {
      return ArgumentArrayVisitor(this, 2)
    }
    return null
  }

  /**
   * The remaining annotation callbacks ignore their values, and visitAnnotation returns null, so
   * nested annotations are not read.
   */
  override fun visitClassLiteral(name: Name?, value: ClassLiteralValue) {}

  override fun visitEnum(name: Name?, enumClassId: ClassId, entryName: Name) {}

  override fun visit(name: Name?, value: Any?) {}

  override fun visitAnnotation(name: Name?, classId: ClassId): KotlinJvmBinaryClass.AnnotationArgumentVisitor? {
    return null
  }

  /**
   * Only logs, and only for kind 11; other kinds do nothing.
   */
  override fun onRefresh() {
    when (kind) {
      11 -> AppLog.debug(MediaPage.TAG, "MEDIA: nopress")
      else -> {}
    }
  }

  /**
   * Copies the bottom, left and right system window insets onto the bottom bar, then recomputes
   * its margins; the top inset is not used. The insets are returned unchanged rather than
   * consumed.
   */
  override fun onApplyWindowInsets(view: View, windowInsetsCompat: WindowInsetsCompat): WindowInsetsCompat {
    val systemWindowInsetBottom = windowInsetsCompat.systemWindowInsetBottom
    val bottomBar = this.target as BottomBar
    bottomBar.bottomInset = systemWindowInsetBottom
    bottomBar.leftInset = windowInsetsCompat.systemWindowInsetLeft
    bottomBar.rightInset = windowInsetsCompat.systemWindowInsetRight
    bottomBar.updateMargins()
    return windowInsetsCompat
  }

  /**
   * The failure code is ignored. The message is shown only while the order fragment has a
   * bmActivity.
   */
  override fun onScanFail(i: Int) {
    AppLog.verbose("y", "onScanFail")
    val scanFragment = target as BaseOrderFragment
    val bmActivity = scanFragment.bmActivity
    if (bmActivity != null) {
      ToastUtils.showToast(bmActivity, scanFragment.getString(2131952322))
    }
  }

  override fun onScanStart(uuid: UUID) {}

  override fun onScanStop(uuid: UUID) {}

  override fun onScanSuccess(scanResult: ScanResult) {
    AppLog.verbose("y", "onScanSuccess")
    // The scan result is decoded to a string and handed to the fragment.
    val data = scanResult.getDataAsString()
    (target as BaseOrderFragment).onBarcodeScanned(data)
  }

  /**
   * Kind 13 takes a text row's debounced text as its last value and recalculates the score on the
   * main thread. Otherwise, empty text is never saved, and the editing flag decides whether the
   * note for entryId is updated or created.
   */
  override fun onUpdate() {
    if (kind == 13) {
      val row = target as TextParamRow
      // Posting to the main looper runs the refresh on the UI thread, whichever thread fired the
      // update. The score is recalculated after the refresh, and only when the row has a screen.
      Handler(Looper.getMainLooper()).post {
        row.refresh()
        row.screen?.forceCalculateScore()
      }
      return
    }
    val noteFragment = target as MediaNoteFragment
    val text: String = noteFragment.noteInput.getText().toString()
    if (!text.isEmpty()) {
      if (!noteFragment.editing) {
        noteFragment.notes().createNote(noteFragment.entryId, text)
      } else {
        noteFragment.notes().updateNote(noteFragment.entryId, text)
      }
    }
  }

  /**
   * resultCode and details are only logged. The scanned data is Base64-decoded into JSON. A null
   * result, or any exception such as a missing key, restores the content view and shows the same
   * error message. Fields assigned before an exception stay set.
   */
  override fun onScanResult(resultCode: Int, data: String?, details: String?) {
    val configActivity = (this.target as ConfigClickListener).activity
    AppLog.verbose("ConfigActivity", String.format("onScanResult: %s %s", data, details))
    try {
      val json: JSONObject? = StringUtils.decodeBase64(data)
      // Hides the loading view (View.GONE) as soon as decoding returns, on both the success and
      // the null path.
      configActivity.loadingView.setVisibility(8)
      if (json != null) {
        configActivity.scannedData = json.getString("server_addr")
        configActivity.retryCount = json.getInt("server_port")
        configActivity.connected2 = json.getBoolean("launcher")
        configActivity.lastMessage = json.getString("server_url")
        val serverUrl = configActivity.lastMessage
        val url: String
        // A non-empty server_url is used as is. Otherwise the address is built from server_addr
        // and server_port: for example, host and port 5000 give tcp:host:5000.
        if (serverUrl != null && !serverUrl.isEmpty()) {
          url = serverUrl
        } else {
          url = String.format("tcp:%s:%d", configActivity.scannedData, configActivity.retryCount)
        }
        Locale.getDefault()
        // Shows the chosen URL and picks one of two strings according to the launcher flag, then
        // makes the message view visible.
        val string = configActivity.getString(2131951886) + " " + url + "\n" + configActivity.getString(2131951914) + ": " +
            (if (configActivity.connected2) configActivity.getString(2131952061) else configActivity.getString(2131952060))
        (configActivity.messageView as TextView).setText(string)
        configActivity.messageView.setVisibility(0)
        val applicationContext: Context = configActivity.getApplicationContext()
        // The dispatch task runs on a new thread with the application context. Its result comes
        // back through a kind-8 CallbackDispatcher that holds this listener.
        Thread(
          DispatchTask(
            applicationContext,
            url,
            CallbackDispatcher(8, this)
          )
        ).start()
        return
      }
      ConfigActivity.showContent(configActivity)
      ConfigActivity.showMessage(
        configActivity,
        configActivity.getString(2131952518)
      )
    } catch (exception: Exception) {
      exception.printStackTrace()
      ConfigActivity.showContent(configActivity)
      ConfigActivity.showMessage(configActivity, configActivity.getString(2131952518))
    }
  }

  /**
   * Shows the same message resource that onScanFail uses, as a toast on the application context,
   * then restores the content view.
   */
  override fun onScanCanceled() {
    val configActivity = (this.target as ConfigClickListener).activity
    ToastUtils.showToast(configActivity.getApplicationContext(), configActivity.getString(2131952322))
    ConfigActivity.showContent(configActivity)
  }

  /**
   * Kind 24 expects a String target and wraps it in angle brackets: abc becomes <abc>. Every other
   * kind uses the default Object text.
   */
  override fun toString(): String {
    return if (this.kind == 24) {
      val str2 = this.target
      val sb = StringBuilder("<")
      sb.append(str2 as String)
      sb.append('>')
      sb.toString()
    } else {
      super.toString()
    }
  }
}
