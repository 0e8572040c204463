package app.fennelia.ui

import actions.EntryCallback
import analytics.Analytics
import android.app.Activity
import android.content.Context
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedDispatcher
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import attachments.Attachment
import bars.BottomBar
import bcma.BarcodeScanFragment
import bcma.BcmaDetailFragment
import bcma.BcmaListFragment
import binary.ArgumentVisitor
import binary.ArrayArgumentVisitor
import app.dialog.ConfirmCallback
import callbacks.ResultListener
import com.ralvenex.myco.barcodescanner.ScanListener
import com.ralvenex.myco.barcodescanner.ScanResult
import com.dorsaza.app.digistatmobile.ConfigActivity
import com.dorsaza.app.digistatmobile.SettingsActivityBase
import com.dorsaza.app.digistatmobile.modules.alarmstatistics.ASActivity
import com.dorsaza.app.digistatmobile.modules.alarmstatistics.ASModule
import com.dorsaza.app.digistatmobile.modules.bcma.BMActivity
import com.dorsaza.app.digistatmobile.modules.identity.IDActivity
import com.dorsaza.app.digistatmobile.modules.vitals.VTActivity
import com.dorsaza.app.digistatmobile.modules.voice.VNActivity
import com.dorsaza.commonlib.IGenericClickListener
import com.dorsaza.commonlib.analytics.schema.Tag
import com.dorsaza.commonlib.exception.UMSError
import config.ConfigScanHandler
import constants.ClassLiteral
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import downloads.MediaDownloadCallback
import app.ui.util2.UpdateListener
import ui.menu.MenuEntry
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsCounter
import factory.KotlinClassFactory
import forms.FormFragment
import forms.FormListFragment
import gallery.GalleryUiTask
import gallery.MediaGalleryFragment
import graph.NeighborProvider
import handlers.MultiCallback
import json.JsonUtils
import app.archive.Logger2 as AppLog
import media.MediaClickListener
import media.MediaUtils
import medialist.MediaListFragment
import medialist.MediaNoteFragment
import metadata.JvmMetadataVersion
import kotlin.reflect.jvm.internal.impl.name.ClassId
import kotlin.reflect.jvm.internal.impl.name.Name
import org.json.JSONObject
import patientlist.PatientListFragment
import patients.Patient
import scanning.ConfigScanListener
import scopes.StaticScopeResolver
import screens.ConfigDownloadTask
import screens.ConfirmationFragment
import screens.ScreenFragment
import screens.SelectionFragment
import session.SessionController
import shared.ClosingFragment
import stats.AlarmStatisticsFragment
import stats.StatisticsTask
import statsmodel.FilterSelectedEvent
import statsmodel.FilterState
import storage.LockHandle
import tasks.PairedCallback
import util.Utils
import visitors.ArgumentArrayVisitor
import app.voice.VoiceNoteFragment
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock

// One listener type shared by many callers: kind selects the behaviour, target is the object it acts on.
class DispatchListener(@JvmField val kind: Int, @JvmField val target: Any) : ConfirmCallback, LockHandle, ScanListener,
  ConfigScanListener, UpdateListener, MediaClickListener, NeighborProvider, OnApplyWindowInsetsListener,
  IGenericClickListener, com.google.android.material.button.a_2, ArgumentVisitor, ResultListener {

  private fun ignoreError(error: UMSError) {}

  private fun skipError(error: UMSError) {}

  private fun dropError(error: UMSError) {}

  private fun discardError(error: UMSError) {}

  private fun swallowError(error: UMSError) {}

  private fun muteError(error: UMSError) {}

  private fun silenceError(error: UMSError) {}

  private fun doNothing() {}

  /**
   * Only a FilterSelectedEvent is handled; any other result is ignored, and nothing happens when
   * the selected filter equals the current one.
   */
  override fun onSuccess(obj: Any?) {
    if (obj is FilterSelectedEvent) {
      val filter = obj.filter
      val statistics = target as AlarmStatisticsFragment
      if (filter != statistics.currentFilter) {
        val activity: Activity? = statistics.asActivity
        if (activity != null) {
          // runOnUiThread runs the task at once when already on the UI thread, so in that case
          // StatisticsTask sees currentFilter before the update below; from another thread it is
          // queued and runs later.
          activity.runOnUiThread(StatisticsTask(statistics, 2))
        }
        statistics.currentFilter = filter
        (statistics.statisticsView.state as FilterState).filter = filter
        // A non-default filter is sent to the module as is, while selecting the default filter
        // sends 0 instead. Each path sets the patient filter before refreshing the patient list.
        // The patient must be set, or the !! throws.
        if (statistics.defaultFilter != filter) {
          val asActivity: ASActivity? = statistics.asActivity
          if (asActivity != null) {
            val module: ASModule? = asActivity.module
            if (module != null) {
              module.setPatientFilter(filter, statistics.patient!!.getPatientRef())
            }
          }
          val asActivity2: ASActivity? = statistics.asActivity
          if (asActivity2 != null) {
            val module: ASModule? = asActivity2.module
            if (module != null) {
              module.refreshPatients(mutableListOf(statistics.patient!!.getPatientRef()), filter)
              return
            }
          }
        } else {
          val asActivity: ASActivity? = statistics.asActivity
          if (asActivity != null) {
            val module: ASModule? = asActivity.module
            if (module != null) {
              module.setPatientFilter(0, statistics.patient!!.getPatientRef())
            }
          }
          val asActivity2: ASActivity? = statistics.asActivity
          if (asActivity2 != null) {
            val module: ASModule? = asActivity2.module
            if (module != null) {
              module.refreshPatients(mutableListOf(statistics.patient!!.getPatientRef()), 0)
            }
          }
        }
      }
    }
  }

  /**
   * Each kind fixes the type target is cast to, so a listener built with a mismatched target
   * throws ClassCastException here. Any kind not listed falls to the last branch and is treated as
   * a VTActivity.
   */
  override fun onConfirm() {
    when (kind) {
      1 -> {
        (target as SessionController).activity.finish()
        return
      }
      3 -> {
        val hostActivity: ComponentActivity? = (target as ScreenFragment).hostActivity
        if (hostActivity != null) {
          hostActivity.onBackPressedDispatcher.onBackPressed()
        }
        return
      }
      4 -> {
        (target as SelectionFragment).applySelection()
        return
      }
      5 -> {
        (target as ConfirmationFragment).confirm()
        return
      }
      6 -> {
        val hostActivity: ComponentActivity? = (target as BcmaDetailFragment).hostActivity
        if (hostActivity != null) {
          val onBackPressedDispatcher: OnBackPressedDispatcher? = hostActivity.onBackPressedDispatcher
          if (onBackPressedDispatcher != null) {
            onBackPressedDispatcher.onBackPressed()
          }
        }
        return
      }
      7 -> {
        val hostActivity: ComponentActivity? = (target as BcmaListFragment).hostActivity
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
        settingsActivityBase.dialogs.hideProgress()
        settingsActivityBase.reloadSettings()
        // A confirmed settings action reports success with a toast, while the same kind in onError
        // shows an error dialog carrying the error code.
        Utils.showToast(settingsActivityBase, settingsActivityBase.getString(2131951928))
        return
      }
      14 -> {
        (target as IDActivity).finish()
        return
      }
      15 -> {
        val refreshController = target as DomainRefreshController
        if (refreshController.activity != null) {
          // The refresh is logged only when an activity is attached, and it is logged before the
          // refresh starts.
          Analytics.log(AnalyticsCounter(AnalyticsEvent.DOMAIN_REFRESH).addTag(Tag.REASON, "onDomainRefresh"))
          refreshController.activity!!.refreshDomain()
        }
        return
      }
      16 -> {
        val activity: ComponentActivity? = (target as BackNavigator).activity
        if (activity != null) {
          activity.onBackPressed()
        }
        return
      }
      17 -> {
        val activity: ComponentActivity? = (target as FormFragment).activity
        if (activity != null) {
          activity.onBackPressed()
        }
        return
      }
      18 -> {
        val activity: ComponentActivity? = (target as FormListFragment).activity
        if (activity != null) {
          activity.onBackPressed()
        }
        return
      }
      20 -> {
        val vnActivity: VNActivity? = (target as VoiceNoteFragment).vnActivity
        if (vnActivity != null) {
          vnActivity.stopRecording()
        }
        return
      }
      25 -> {
        val activity: Activity? = (target as ClosingFragment).activity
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
   * Compared with onConfirm, kinds 4, 5, 14, 17, 18 and 25 do nothing here, kind 27 finishes the
   * VTActivity, and every other kind is ignored instead of falling back to VTActivity.
   */
  override fun onError(error: UMSError) {
    when (kind) {
      1 -> {
        (target as SessionController).activity.finish()
        return
      }
      3 -> {
        val hostActivity: ComponentActivity? = (target as ScreenFragment).hostActivity
        if (hostActivity != null) {
          hostActivity.onBackPressedDispatcher.onBackPressed()
        }
        return
      }
      6 -> {
        val hostActivity: ComponentActivity? = (target as BcmaDetailFragment).hostActivity
        if (hostActivity != null) {
          val onBackPressedDispatcher: OnBackPressedDispatcher? = hostActivity.onBackPressedDispatcher
          if (onBackPressedDispatcher != null) {
            onBackPressedDispatcher.onBackPressed()
          }
        }
        return
      }
      7 -> {
        val hostActivity: ComponentActivity? = (target as BcmaListFragment).hostActivity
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
        settingsActivityBase.dialogs.hideProgress()
        settingsActivityBase.reloadSettings()
        val string = settingsActivityBase.getString(2131951927)
        settingsActivityBase.dialogs.showError(string, "" + error.code)
        return
      }
      15 -> {
        val refreshController = target as DomainRefreshController
        if (refreshController.activity != null) {
          Analytics.log(AnalyticsCounter(AnalyticsEvent.DOMAIN_REFRESH).addTag(Tag.REASON, "onDomainRefresh"))
          refreshController.activity!!.refreshDomain()
        }
        return
      }
      16 -> {
        val activity: ComponentActivity? = (target as BackNavigator).activity
        if (activity != null) {
          activity.onBackPressed()
        }
        return
      }
      20 -> {
        val vnActivity: VNActivity? = (target as VoiceNoteFragment).vnActivity
        if (vnActivity != null) {
          vnActivity.stopRecording()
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
   * Returns the static scopes of the descriptor's direct supertypes. Supertypes whose original
   * declaration is not a ClassDescriptor, or that have no static scope, are left out, so the list
   * can be shorter than the supertypes and may be empty.
   */
  override fun iterate(obj: Any?): Iterable<*> {
    val descriptor = obj as ClassDescriptor
    val scopeResolver = target as StaticScopeResolver
    val supertypes = descriptor.typeConstructor.supertypes
    val list = ArrayList<Any>()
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
   * Must pair with an earlier lock2 on the same thread; ReentrantLock throws
   * IllegalMonitorStateException when the current thread does not hold it.
   */
  override fun unlock2() {
    val reentrantLock = target as ReentrantLock
    reentrantLock.unlock()
  }

  override fun lock2() {
    val reentrantLock = target as ReentrantLock
    reentrantLock.lock()
  }

  /**
   * For package "a.b" and relative name "Outer.Inner" this loads "a.b.Outer$Inner", and in the
   * root package just "Outer$Inner". It returns null when the class cannot be loaded or the
   * factory gives no Kotlin class.
   */
  fun findClass(classId: ClassId, jvmMetadataVersion: JvmMetadataVersion): MultiCallback? {
    // Nested classes are separated by '$' in runtime class names
    val className = classId.relativeClassName.asString().replace('.', '$')
    val fqName = if (!classId.packageFqName.isRoot) "${classId.packageFqName}.$className" else className
    val klass = Utils.tryLoadClass(target as ClassLoader, fqName)
    if (klass != null) {
      val kotlinClass = KotlinClassFactory.create(klass)
      if (kotlinClass != null) {
        return MultiCallback(27, kotlinClass)
      }
    }
    return null
  }

  override fun visitEnd() {}

  /**
   * Kind 11 acts on a MediaGalleryFragment and every other kind on a MediaListFragment; both
   * follow the same steps.
   */
  override fun onItemSelected(menuEntry: MenuEntry) {
    val obj2 = target
    when (kind) {
      11 -> {
        AppLog.debug(MediaGalleryFragment.TAG, "MEDIA clicked " + menuEntry.id)
        val file = File(menuEntry.localPath())
        val exists = file.exists()
        val gallery = obj2 as MediaGalleryFragment
        // A missing local file starts a download of the first attachment whose id matches
        // case-insensitively, and nothing is played. Without a match the click does nothing.
        if (!exists) {
          for (item in gallery.content.attachments) {
            val attachment = item as Attachment
            if (attachment.id.equals(menuEntry.id, ignoreCase = true)) {
              gallery.requireController().download(attachment.url, menuEntry, MediaDownloadCallback(this, menuEntry))
              return
            }
          }
          return
        }
        // The second argument false makes the file readable by everyone, not only its owner.
        file.setReadable(true, false)
        // Tapping an entry that is playing stops it. Otherwise any current playback is stopped
        // before the new one starts.
        if (menuEntry.playing) {
          gallery.player.stop()
        } else {
          gallery.player.stop()
          // When playback fails, the entry is marked unavailable and the list is redrawn before
          // the file is downloaded again.
          if (!gallery.player.play(menuEntry.localPath(), menuEntry.id)) {
            gallery.player.stop()
            MediaUtils.reportPlaybackFailure(gallery.requireController().getContext(), menuEntry.localPath())
            menuEntry.available = false
            gallery.adapter.notifyDataSetChanged()
            for (item in gallery.content.attachments) {
              val attachment = item as Attachment
              if (attachment.id.equals(menuEntry.id, ignoreCase = true)) {
                gallery.requireController().download(attachment.url, menuEntry, DispatchCallback(this, menuEntry))
                return
              }
            }
            return
          }
          menuEntry.playing = true
          menuEntry.setIcon(gallery.parent.getContext(), 2131231667)
          if (gallery.requireController().getActivity() != null) {
            gallery.requireController().getActivity()!!.runOnUiThread(GalleryUiTask(0, this))
          }
        }
        return
      }

      else -> {
        // Messages from this branch are logged under the tag "a".
        AppLog.info("a", "MEDIA: clicked " + menuEntry.id)
        val file = File(menuEntry.localPath())
        val exists = file.exists()
        val mediaList = obj2 as MediaListFragment
        if (!exists) {
          for (item in mediaList.content.attachments) {
            val attachment = item as Attachment
            if (attachment.id.equals(menuEntry.id, ignoreCase = true)) {
              AppLog.verbose("a", "_downloadFile")
              mediaList.controller.download(attachment.url, menuEntry, MultiCallback(mediaList, menuEntry))
              AppLog.debug("a", "DEBUG: Unavail")
              return
            }
          }
          return
        }
        file.setReadable(true, false)
        if (menuEntry.playing) {
          mediaList.player.stop()
        } else {
          mediaList.player.stop()
          if (!mediaList.player.play(menuEntry.localPath(), menuEntry.id)) {
            mediaList.player.stop()
            MediaUtils.reportPlaybackFailure(mediaList.controller.getContext(), menuEntry.localPath())
            menuEntry.available = false
            mediaList.adapter.notifyDataSetChanged()
            for (item in mediaList.content.attachments) {
              val attachment = item as Attachment
              if (attachment.id.equals(menuEntry.id, ignoreCase = true)) {
                AppLog.verbose("a", "_downloadFile")
                mediaList.controller.download(attachment.url, menuEntry, MultiCallback(mediaList, menuEntry))
                AppLog.debug("a", "DEBUG: Unavailable")
                return
              }
            }
            return
          }
          menuEntry.playing = true
          menuEntry.setIcon(mediaList.controller.getContext(), 2131231667)
          MediaListFragment.refreshUi(mediaList)
        }
        return
      }
    }
  }

  override fun onPatientClick(obj: Any?) {
    val patient = obj as Patient
    AppLog.verbose("B", String.format("onItemClick: patient=%s", patient))
    (target as PatientListFragment).hostActivity.selectPatient(patient, PairedCallback(this, patient, 18, false))
  }

  /**
   * On a long press, playback stops and the list is refreshed before the entry menu opens.
   */
  override fun onItemRemoved(menuEntry: MenuEntry) {
    val obj2 = target
    when (kind) {
      11 -> {
        AppLog.debug(MediaGalleryFragment.TAG, "MEDIA: longpressed")
        val gallery = obj2 as MediaGalleryFragment
        gallery.player.stop()
        if (gallery.requireController().getActivity() != null) {
          gallery.requireController().getActivity()!!.runOnUiThread(GalleryUiTask(1, this))
        }
        gallery.requireController().showMenu(PairedCallback(this, menuEntry, 6, false))
        return
      }
      else -> {
        AppLog.info("a", "MEDIA: longpressed")
        val mediaList = obj2 as MediaListFragment
        mediaList.player.stop()
        MediaListFragment.refreshUi(mediaList)
        mediaList.controller.showMenu(EntryCallback(this, menuEntry, 6, false))
        return
      }
    }
  }

  override fun visitNested(name: Name?): ArrayArgumentVisitor? {
    // A null name throws here. Only the argument named "b" gets an array visitor, and returning
    // null for any other name skips it.
    if ("b" == name!!.asString()) {
      return ArgumentArrayVisitor(this, 2)
    }
    return null
  }

  override fun visitParameter(name: Name?, value: ClassLiteral) {}

  override fun visitCall(name: Name?, enumClassId: ClassId, entryName: Name) {}

  override fun visitConstant(name: Name?, value: Any?) {}

  override fun visitInvoke(classId: ClassId, name: Name?): ArgumentVisitor? {
    return null
  }

  override fun onRefresh() {
    when (kind) {
      11 -> AppLog.debug(MediaGalleryFragment.TAG, "MEDIA: nopress")
      else -> {}
    }
  }

  /**
   * The insets are returned unchanged and not consumed, so they are still passed on to other
   * views.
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
   * The failure code is ignored, and the toast appears only while the fragment has a BMActivity.
   */
  override fun onScanFail(i: Int) {
    AppLog.verbose("y", "onScanFail")
    val scanFragment = target as BarcodeScanFragment
    val bmActivity: BMActivity? = scanFragment.bmActivity
    if (bmActivity != null) {
      Utils.showToast(bmActivity, scanFragment.getString(2131952322))
    }
  }

  override fun onScanStart(uuid: UUID?) {
    com.ralvenex.myco.barcodescanner.b_2.a(this, uuid)
  }

  override fun onScanStop(uuid: UUID?) {
    com.ralvenex.myco.barcodescanner.b_2.b(this, uuid)
  }

  override fun onScanSuccess(scanResult: ScanResult) {
    AppLog.verbose("y", "onScanSuccess")
    val data = scanResult.getDataAsString()
    (target as BarcodeScanFragment).onBarcodeScanned(data)
  }

  /**
   * Empty text is never saved. The editing flag decides whether the note for entryId is updated or
   * created.
   */
  override fun onUpdate() {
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
   * The scanned data is decoded and then parsed as JSON. A missing or mistyped key makes the
   * org.json getters throw, which lands in the catch block below; that block resets the scan and
   * shows the same error as a null parse result.
   */
  override fun onScanResult(resultCode: Int, data: String?, details: String?) {
    val configActivity = (this.target as ConfigScanHandler).activity
    AppLog.verbose("ConfigActivity", String.format("onScanResult: %s %s", data, details))
    try {
      val json: JSONObject? = JsonUtils.parse(Utils.decodeScanData(data))
      // 8 is View.GONE, and the 0 further down is View.VISIBLE.
      configActivity.scanView.setVisibility(8)
      if (json != null) {
        configActivity.serverAddress = json.getString("server_addr")
        configActivity.serverPort = json.getInt("server_port")
        configActivity.launcher = json.getBoolean("launcher")
        configActivity.serverUrl = json.getString("server_url")
        val serverUrl = configActivity.serverUrl
        val url: String
        // A non-empty server_url is used as given. Otherwise the URL is built from address and
        // port, so "srv" and 5000 give "tcp:srv:5000".
        if (serverUrl != null && !serverUrl.isEmpty()) {
          url = serverUrl
        } else {
          url = String.format("tcp:%s:%d", configActivity.serverAddress, configActivity.serverPort)
        }
        Locale.getDefault()
        val string = configActivity.getString(2131951886) + " " + url + "\n" + configActivity.getString(2131951914) + ": " +
            (if (configActivity.launcher) configActivity.getString(2131952061) else configActivity.getString(2131952060))
        configActivity.infoText.setText(string)
        configActivity.infoText.setVisibility(0)
        val applicationContext: Context = configActivity.getApplicationContext()
        // The configuration download runs on its own thread, and its result comes back through a
        // kind-8 callback that wraps this listener.
        Thread(
          ConfigDownloadTask(
            applicationContext,
            url,
            DispatchCallback(8, this)
          )
        ).start()
        return
      }
      // Reached only when the decoded data did not parse to a JSON object.
      ConfigActivity.resetScan(configActivity)
      ConfigActivity.showError(
        configActivity,
        configActivity.getString(2131952518)
      )
    } catch (exception: Exception) {
      exception.printStackTrace()
      ConfigActivity.resetScan(configActivity)
      ConfigActivity.showError(configActivity, configActivity.getString(2131952518))
    }
  }

  override fun onScanError() {
    val configActivity = (this.target as ConfigScanHandler).activity
    Utils.showToast(configActivity.getApplicationContext(), configActivity.getString(2131952322))
    ConfigActivity.resetScan(configActivity)
  }

  /**
   * For kind 24 the target must be a String and is shown in angle brackets, so "abc" gives
   * "<abc>". Any other kind uses the default representation.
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
