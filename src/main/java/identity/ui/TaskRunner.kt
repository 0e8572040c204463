/*
 * Performs a set of unrelated deferred actions, one per kind, each on a target cast to the class
 * that kind expects. Most branches are single calls or view toggles. The two recorder branches
 * repost a progress runnable aligned to 250 ms steps for as long as recording lasts. The queue
 * branch drains a TaskQueue under its lock. The proxy branch opens a local server socket, connects
 * to a remote host, starts the media player on the local port, accepts that one client and starts
 * two relay threads between the sockets.
 */
package identity.ui

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import app.archive.Logger2
import app.clicks.PlayerErrorListener
import app.clicks.VideoSizeListener
import app.collect.ui.CLDevicesFragment
import app.listeners2.TaskQueue
import helpers.LogHelper
import app.mypatients.PatientsBaseFragment
import app.voice.media.CountdownTimer
import app.rtsp.WebCamProxy
import app.service.helper.ConnectionListener
import app.service.helper.DGMServiceConnection
import app.service.helper.ServiceBindingHelper
import app.socket.SocketClient
import app.util.ToastUtils
import app.ui.util2.ActivityTimer
import com.google.android.material.textfield.TextInputLayout
import com.dorsaza.app.digistatmobile.modules.vitalsigns.VSModule
import com.dorsaza.app.digistatmobile.mypatients.MyPatientsActivity
import com.dorsaza.commonlib.exception.UMSError
import recorder.AudioRecorder
import support.SocketRelayThread
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.util.Locale
import java.util.logging.Level

/** Runs one of several small actions on [target], chosen by [kind]. */
class TaskRunner(val kind: Int, val target: Any) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // Replays the patient currently held by the fragment's activity, passing null as
                // the second argument.
                val formulaToken = target as PatientIdentityFragment
                formulaToken.onPatientReceived(formulaToken.activity.patient, null)
                return
            }
            1 -> {
                val dataPoint = target as DataPoint
                // pendingState 1 selects the alternate tracker and apply step; 0, 2 or any other
                // value selects the default ones. It is reset to 0 afterwards, so a later run
                // without a new request takes the default path.
                if (dataPoint.pendingState != 1) {
                    dataPoint.defaultTracker.reset()
                    DataPoint.applyDefault(dataPoint)
                } else {
                    dataPoint.alternateTracker.reset()
                    DataPoint.applyAlternate(dataPoint)
                }
                dataPoint.pendingState = 0
                return
            }
            2 -> {
                (target as Logger2).archiveLogFiles()
                return
            }
            3 -> {
                val countdownTimer = target as CountdownTimer
                if (countdownTimer.recording) {
                    // Delays to the next 250 ms boundary of elapsed time: with 1130 ms elapsed,
                    // 1130 % 250 = 130 and the delay is 120 ms, so the next tick lands at 1250.
                    // The reported progress adds recordingTime to this elapsed value.
                    Handler(Looper.getMainLooper()).postDelayed(countdownTimer.progressRunnable, (250 - (System.currentTimeMillis() - countdownTimer.startTime).toInt() % 250).toLong())
                    val voiceRecordFragment = countdownTimer.progressListener
                    voiceRecordFragment?.onMediaPlayerProgress((System.currentTimeMillis() - countdownTimer.startTime).toInt() + countdownTimer.recordingTime.toInt())
                    return
                }
                Logger2.warn("e", "mShowProgress: not recording!")
                return
            }
            4 -> {
                val audioRecorder = target as AudioRecorder
                // While paused, the tick keeps being rescheduled but no progress is reported. Once
                // isRecording is false, nothing is rescheduled and the cycle ends with a warning.
                if (audioRecorder.isRecording) {
                    Handler(Looper.getMainLooper()).postDelayed(audioRecorder.tickRunnable, (250 - (System.currentTimeMillis() - audioRecorder.startTime).toInt() % 250).toLong())
                    val voiceRecordFragment2 = audioRecorder.mediaPlayerListener
                    if (voiceRecordFragment2 != null) {
                        if (!audioRecorder.isPaused()) {
                            voiceRecordFragment2.onProgressChange(audioRecorder.elapsed.toInt())
                            return
                        }
                        return
                    }
                    return
                }
                Logger2.warn("f", "mShowProgress: not recording!")
                return
            }
            5 -> {
                // Any exception from stopping the client is printed and swallowed.
                try {
                    (target as SocketClient).stopClient(true)
                    return
                } catch (e: Exception) {
                    e.printStackTrace()
                    return
                }
            }
            6 -> {
                val cLDevicesFragment = target as CLDevicesFragment
                Logger2.verbose("c", String.format("Timeout reached. devices=%s", cLDevicesFragment.devices))
                val devices = cLDevicesFragment.devices
                // Only a non-null empty list swaps the loading view for the no-devices view; a
                // null list or one with devices leaves both views as they are.
                if (devices != null && devices.size < 1) {
                    val progressBar = cLDevicesFragment.loadingView
                    progressBar?.visibility = View.GONE
                    val linearLayout = cLDevicesFragment.noDevicesView
                    linearLayout?.visibility = View.VISIBLE
                    return
                }
                return
            }
            12 -> {
                val onCompleteListener = (target as VSModule).activity
                onCompleteListener?.onComplete()
                return
            }
            13 -> {
                // The listener is read from the helper behind the connection and must be a
                // ConnectionListener; a null listener skips the check.
                val connectionListener = (target as DGMServiceConnection).helper.internalListener
                if (connectionListener != null) {
                    (connectionListener as ConnectionListener).onServiceBoundCheckConnection()
                    return
                }
                return
            }
            10 -> {
                val taskQueue = target as TaskQueue
                // runCount is incremented and the first task fetched under the queue's lock; a
                // null task ends the run at once.
                var task = synchronized(taskQueue) {
                    taskQueue.runCount++
                    taskQueue.awaitNext()
                } ?: return

                val currentThread = Thread.currentThread()
                // The thread's own name is kept so it can be restored after each task has renamed
                // the thread.
                val name = currentThread.name
                // Runs the queued tasks one after another until none is left.
                while (true) {
                    val current = task
                    val next = try {
                        currentThread.name = current.name
                        val logger = taskQueue.logger
                        val taskQueueInfo = current.parent!!
                        // Timing and start, finish and failure messages are produced only when the
                        // queue's logger accepts FINE.
                        val loggable = logger.isLoggable(Level.FINE)
                        var nanoTime = -1L
                        if (loggable) {
                            nanoTime = System.nanoTime()
                            ToastUtils.log(logger, current, taskQueueInfo, "starting")
                        }
                        val duration = try {
                            // The result of getDuration is handed to afterRun with true. A throw
                            // here is logged as a failed run and rethrown to the outer handler.
                            current.getDuration()
                        } catch (error: Throwable) {
                            if (loggable) ToastUtils.log(logger, current, taskQueueInfo, "failed a run in ${ToastUtils.formatDuration(System.nanoTime() - nanoTime)}")
                            throw error
                        }
                        if (loggable) ToastUtils.log(logger, current, taskQueueInfo, "finished run in ${ToastUtils.formatDuration(System.nanoTime() - nanoTime)}")
                        synchronized(taskQueue) {
                            TaskQueue.afterRun(taskQueue, current, duration, true)
                            // Completing the task and fetching the next one happen in one locked
                            // block, so no other thread sees the queue between the two steps.
                            taskQueue.awaitNext()
                        }
                    } catch (error: Throwable) {
                        try {
                            // On any throw the task is reported to afterRun with -1 and false. An
                            // InterruptedException is swallowed but the thread's interrupt flag is
                            // set again; other throwables propagate. The thread name is restored
                            // either way.
                            synchronized(taskQueue) { TaskQueue.afterRun(taskQueue, current, -1L, false) }
                            if (error !is InterruptedException) {
                                throw error
                            }
                            Thread.currentThread().interrupt()
                        } finally {
                            currentThread.name = name
                        }
                        return
                    }
                    // A null next task ends the loop with the thread name restored; otherwise the
                    // same thread goes straight on to that task.
                    if (next == null) {
                        currentThread.name = name
                        return
                    }
                    task = next
                }
            }
            7 -> {
                val webCamProxy = target as WebCamProxy
                // connected stays true only while this setup runs; every return below sets it back
                // to false, including the one after the relay threads start.
                webCamProxy.connected = true
                webCamProxy.closed = false

                val serverSocket = try {
                    // A port of -1 becomes 0, which lets the system choose a free port. The chosen
                    // port is read back from localPort after the remote connection succeeds.
                    ServerSocket(if (webCamProxy.port == -1) 0 else webCamProxy.port)
                } catch (e: IOException) {
                    Logger2.warn("b", "Cannot start local socket: ${e.message}")
                    webCamProxy.activity?.showError(UMSError("Cannot start local socket"))
                    webCamProxy.connected = false
                    return
                }

                val socket = try {
                    val codewordGrid = webCamProxy.decoder
                    // The remote host must be a String; if connecting fails, the server socket
                    // opened just before is closed.
                    Socket(codewordGrid.host as String, codewordGrid.port)
                } catch (e2: Exception) {
                    LogHelper.logException("run: #0 exception=", e2.message, "b")
                    try {
                        serverSocket.close()
                    } catch (e3: Exception) {
                        LogHelper.logException("run: #00 exception=", e3.message, "b")
                    }
                    Logger2.warn("b", "Cannot connect to remote socket")
                    webCamProxy.activity?.showError(UMSError("Cannot connect to remote socket"))
                    webCamProxy.connected = false
                    return
                }

                webCamProxy.port = serverSocket.localPort
                val codewordGrid2 = webCamProxy.decoder
                webCamProxy.path = "${codewordGrid2.scheme as String}://localhost:${webCamProxy.port}${codewordGrid2.path as String}"
                LogHelper.logValue("run: connection=", webCamProxy.path, "b")

                val epgProgramEntry = webCamProxy.session
                if (epgProgramEntry != null) {
                    val path = webCamProxy.path
                    val inetSocketAddress = webCamProxy.host
                    // The session gets the local URL as fromUrl and the remote host as toUrl, with
                    // username and streamName as its credentials.
                    epgProgramEntry.fromUrl = path
                    epgProgramEntry.toUrl = inetSocketAddress
                    epgProgramEntry.username = webCamProxy.username
                    epgProgramEntry.password = webCamProxy.streamName
                }

                val webCamActivity = webCamProxy.activity
                if (webCamActivity != null) {
                    val state = webCamProxy.state
                    val url = webCamProxy.path
                    Logger2.verbose("WebCamActivity", String.format(Locale.getDefault(), "onProxyReady: id=%d, url=%s", state, url))
                    // The player must be started before accept(). accept() waits up to 30 s for a
                    // client to connect to the local port, and the player is that client.
                    try {
                        webCamActivity.mediaPlayer.setDataSource(webCamActivity.applicationContext, Uri.parse(url))
                        webCamActivity.mediaPlayer.setOnErrorListener(PlayerErrorListener(webCamActivity))
                        webCamActivity.mediaPlayer.setOnVideoSizeChangedListener(VideoSizeListener(webCamActivity))
                        webCamActivity.mediaPlayer.prepareAsync()
                    } catch (e: Exception) {
                        Logger2.debug("ERR", e.message)
                        try {
                            serverSocket.close()
                        } catch (e9: IOException) {
                            LogHelper.logException("run: #8 exception=", e9.message, "b")
                        }
                        try {
                            socket.close()
                        } catch (e10: IOException) {
                            LogHelper.logException("run: #9 exception=", e10.message, "b")
                        }
                        Logger2.warn("b", "Cannot start player")
                        webCamProxy.activity?.showError(UMSError("Cannot start player"))
                        webCamProxy.connected = false
                        return
                    }
                    Logger2.debug("string", url)
                }

                val socket2 = try {
                    // accept() waits at most 30000 ms. A timeout arrives as an IOException, after
                    // which both sockets are closed and an error is shown.
                    serverSocket.soTimeout = 30000
                    serverSocket.accept()
                } catch (e11: IOException) {
                    LogHelper.logException("run: #1 exception=", e11.message, "b")
                    try {
                        serverSocket.close()
                    } catch (e12: IOException) {
                        LogHelper.logException("run: #2 exception=", e12.message, "b")
                    }
                    try {
                        socket.close()
                    } catch (e13: IOException) {
                        LogHelper.logException("run: #3 exception=", e13.message, "b")
                    }
                    Logger2.warn("b", "Connection timed out")
                    webCamProxy.activity?.showError(UMSError("Connection timed out!"))
                    webCamProxy.connected = false
                    return
                }

                try {
                    val epgProgramEntry2 = webCamProxy.session
                    // Two relay threads are started over the same pair of sockets: one gets the
                    // accepted socket first and the remote socket second with 0, the other the
                    // reverse order with 1. They are kept as videoTrack and audioTrack.
                    val networkThread1 = SocketRelayThread(webCamProxy, socket2, socket, epgProgramEntry2, 0)
                    webCamProxy.videoTrack = networkThread1
                    networkThread1.start()
                    val networkThread2 = SocketRelayThread(webCamProxy, socket, socket2, webCamProxy.session, 1)
                    webCamProxy.audioTrack = networkThread2
                    networkThread2.start()
                } catch (e11: Exception) {
                    // If either thread fails to start, all three sockets are closed and an error
                    // is shown.
                    LogHelper.logException("run: #4 exception=", e11.message, "b")
                    try {
                        socket2.close()
                    } catch (e14: Exception) {
                        LogHelper.logException("run: #5 exception=", e14.message, "b")
                    }
                    try {
                        serverSocket.close()
                    } catch (e15: Exception) {
                        LogHelper.logException("run: #6 exception=", e15.message, "b")
                    }
                    try {
                        socket.close()
                    } catch (e16: Exception) {
                        LogHelper.logException("run: #7 exception=", e16.message, "b")
                    }
                    Logger2.warn("b", "Could not start proxy threads")
                    webCamProxy.activity?.showError(UMSError("Could not start proxy"))
                }
                try {
                    // The server socket is closed once one client has been accepted, so no second
                    // player can connect; the accepted socket stays open for the relays.
                    serverSocket.close()
                } catch (e17: IOException) {
                    LogHelper.logException("run: #10 exception=", e17.message, "b")
                }
                webCamProxy.connected = false
                return
            }
            8 -> {
                val dropDownButton = (target as TextInputLayout).findViewById<View>(com.google.android.material.R.id.text_input_end_icon)
                // Clicks the layout's end icon, then jumps its drawables to their current state so
                // no press animation is shown.
                dropDownButton.performClick()
                dropDownButton.jumpDrawablesToCurrentState()
                return
            }
            9 -> {
                val timerTask = target as ActivityTimer
                try {
                    // Any throwable from the update stops the timer instead of propagating.
                    ActivityTimer.callSuperNotifyUpdate(timerTask)
                    return
                } catch (error: Throwable) {
                    timerTask.stop()
                    return
                }
            }
            11 -> {
                for (fragment in (target as MyPatientsActivity).getFragments2()) {
                    // Only visible PatientsBaseFragment instances refresh; null and hidden
                    // fragments are skipped.
                    if (fragment != null && fragment is PatientsBaseFragment && (fragment as Fragment).isVisible) {
                        fragment.refreshData()
                    }
                }
                return
            }
            14 -> {
                (target as ServiceBindingHelper).service.logout()
                return
            }
            else -> {
                (target as ServiceBindingHelper).service.refresh()
                return
            }
        }
    }
}
