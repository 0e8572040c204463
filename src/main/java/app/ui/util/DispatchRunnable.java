/*
 * Holds an integer type code and a target object, and run() switches on the code to do one small
 * job on that target. The jobs include refreshing list adapters after a reload, unbinding activity
 * service connections, rendering a vitals dataset, capturing and sharing a device-list screenshot,
 * looping position reports and event-log forwarding, and closing a websocket. The class the target
 * must have depends on the type, and a mismatch fails at that branch's cast. Cases 21 and 27 loop
 * until a flag on their target changes, so they hold the calling thread for as long as they run.
 * Case 25 starts a new thread that runs case 24, with this runnable as that thread's target. Only
 * type 14 reads the session and error fields.
 */
package app.ui.util;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.RadioButton;

import androidx.core.content.FileProvider;
import androidx.customview.widget.ViewDragHelper;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvenex.myco.eventlog.AscomEventLog;
import com.ralvenex.uniteidentityprovider.CommonIntents;
import com.ralvenex.uniteidentityprovider.models.Link;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.dorsaza.app.digistatmobile.BaseActivity;
import com.dorsaza.app.digistatmobile.ConfigActivity;
import com.dorsaza.app.digistatmobile.ConfigActivityNFC;
import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.SettingsActivityBase;
import com.dorsaza.app.digistatmobile.modules.identity.IDActivity;
import com.dorsaza.app.digistatmobile.modules.identity.IDModule;
import com.dorsaza.app.digistatmobile.modules.position.PositionModule;
import com.dorsaza.app.digistatmobile.modules.resource.ResourceModule;
import com.dorsaza.app.digistatmobile.modules.fennelia.SCMActivity;
import com.dorsaza.app.digistatmobile.modules.vitalsigns.VSActivity;
import com.dorsaza.app.digistatmobile.webcam.WebCamActivity;
import com.dorsaza.commonlib.network.http.WebSocketClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.backpress.MediaProgressRunnable;
import app.cynelio.domain.OrderSearchFragment;
import app.clicks.DeferredTask;
import app.coroutine.ShareHelper;
import app.dataset.details.CallbackHolder;
import app.error.ErrorInfo;
import socket.pool.ClientConnection;
import app.debug.LogHelper;
import app.quareria.service.MycoLogger;
import app.enums.EnumUtils;
import app.logging.LogEntry;
import app.form.GridPage;
import app.form.MediaListPage;
import app.form.MediaPage;
import app.archive.Logger2;
import app.motion.MotionUtils;
import app.reflect.model.BitmapSaver;
import app.record.Session;
import app.error.ErrorInfo;
import app.fennelia.ui.BaseSCMFragment;
import app.fennelia.ui.CallbackDispatcher;
import app.fennelia.ui.DeviceEventsFragment;
import app.fennelia.ui.DeviceListFragment;
import app.common.Bed;
import app.util.ToastUtils;
import app.ui.rows.BaseRowView;
import app.ui.rows.MediaRow;
import app.ui.rows.MediaRowView;
import app.ui.rows.ScoreRow2;
import app.vitals.row.CallbackHandler;
import app.vitalsigns.ResourceTransferTask;
import app.vitalsigns.dataset.DatasetBaseFragment;
import app.vitalsigns.dataset.MediaFragment;
import app.vitalsigns.dataset.MediaPagerAdapter;
import app.vitalsigns.dataset.VitalSignsDatasetFragment;
import app.vitalsigns.dataset.VitalSignsGridFragment;
import app.vitalsigns.dataset.VitalSignsMediaFragment;
import app.voice.VoiceRecordFragment;
import fake.cycle.CycleClickListener;
import identity.ui.BaseIdentityFragment;
import socket.pool.HttpConnectionHolder;

public final class DispatchRunnable implements Runnable {
    /**
     * Chooses the branch in run() and is fixed at construction; codes 1 to 28 have their own
     * cases, and any other value reaches the default branch.
     */
    public final int type;
    /**
     * The object that the chosen branch casts and works on; its runtime class must match what that
     * branch expects, or run() throws ClassCastException.
     */
    public final Object target;
    /** The patient vitals and their error that type 14 hands to the visible SCM fragments. */
    private Session session;
    /**
     * Set only by the three-argument constructor; a type 14 built with the two-argument
     * constructor hands null for both session and error.
     */
    private ErrorInfo error;

    /**
     * Leaves session and error null, which suits every type except 14.
     */
    public DispatchRunnable(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public void run() {
        // Every case ends in a return, so no case falls through into the next one.
        switch (this.type) {
            case 1: {
                WebCamActivity webCam = (WebCamActivity) ((DeferredTask) this.target).getTarget();
                // With an anonymized service, the control panel is shown, the player is muted if
                // one exists, and a toast says the user is unauthorized. Otherwise the panel is
                // hidden, the volume is restored and the first radio button is selected.
                // refreshControls runs on both paths.
                if (webCam.serviceHelper.service.isAnonymized()) {
                    webCam.controlPanel.setVisibility(View.VISIBLE);
                    if (webCam.mediaPlayer != null) {
                        // Sets both channels to zero and keeps the icon and the muted flag in step
                        // with the silenced player.
                        webCam.mediaPlayer.setVolume(0.0F, 0.0F);
                        webCam.volumeButton.setImageResource(R.drawable.ic_volume_off);
                        webCam.muted = true;
                    }

                    ToastUtils.showToast(webCam, webCam.getString(R.string.user_unauthorized));
                } else {
                    webCam.controlPanel.setVisibility(View.GONE);
                    webCam.updateVolume();
                    RadioButton firstButton = (RadioButton) webCam.radioGroup.getChildAt(0);
                    webCam.selectRadioButton(firstButton);
                }

                webCam.refreshControls();
                return;
            }
            case 2: {
                // Marks the finished transfer by reporting 100 percent progress, but only while
                // the module has a dataset fragment attached.
                DatasetBaseFragment datasetFragment = ((ResourceModule) ((ResourceTransferTask) this.target).module).datasetFragment;
                if (datasetFragment != null) {
                    datasetFragment.onUploadProgressChange(100);
                }
                return;
            }
            case 3: {
                // The grid's adapter is notified only when it exists; a null adapter is skipped.
                RecyclerView.Adapter adapter = ((VitalSignsGridFragment) ((CallbackHolder) this.target).owner).adapter;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            case 4: {
                MediaFragment mediaFragment = (MediaFragment) this.target;
                // The items are reloaded before the notify that follows, so the adapter redraws
                // from the new list.
                mediaFragment.refreshMediaItems();
                mediaFragment.adapter.notifyDataSetChanged();
                return;
            }
            case 5: {
                VitalSignsDatasetFragment datasetFragment = (VitalSignsDatasetFragment) ((CallbackDispatcher) this.target).target;
                // Tells the user that at least one vital must be selected.
                ToastUtils.showToast(datasetFragment.activity, datasetFragment.getString(R.string.select_one_or_more_vitals));
                return;
            }
            case 6: {
                Logger2.verbose("v", "_renderDataset::start");
                VitalSignsDatasetFragment frag = (VitalSignsDatasetFragment) this.target;
                // Renders the fragment's rows through its row manager.
                frag.rowManager.render(frag);
                return;
            }
            case 7: {
                Logger2.verbose("v", "_renderDataset::RenderCompleteListener::onCompleted::run");
                CallbackHandler callback = (CallbackHandler) this.target;
                // fragment and datasetFragment are the same owner object cast twice, so every
                // access below reaches one fragment and one row list.
                VitalSignsDatasetFragment fragment = (VitalSignsDatasetFragment) callback.owner;
                VitalSignsDatasetFragment datasetFragment = (VitalSignsDatasetFragment) callback.owner;

                // When no progress view is set yet, the first ScoreRow2 in the rows supplies it.
                // The second loop repeats the first search over the same list, so scoreRow2 is the
                // same row as found and is not null there.
                if (fragment.progressView == null) {
                    ScoreRow2 found = null;
                    Iterator iterator = fragment.rowManager.rows.iterator();

                    while (iterator.hasNext()) {
                        BaseRowView item = (BaseRowView) iterator.next();
                        if (item instanceof ScoreRow2) {
                            found = (ScoreRow2) item;
                            break;
                        }
                    }

                    if (found != null) {
                        ScoreRow2 scoreRow2 = null;
                        for (BaseRowView itemx : (ArrayList<BaseRowView>) datasetFragment.rowManager.rows) {
                            if (itemx instanceof ScoreRow2) {
                                scoreRow2 = (ScoreRow2) itemx;
                                break;
                            }
                        }

                        View scoreView = scoreRow2.scoreRow;
                        // A null score view is only logged; progressView is still set to it, so it
                        // stays null.
                        if (scoreView == null) {
                            Logger2.warn("h", "setProgressView: WARN: view is null!");
                        }

                        datasetFragment.progressView = scoreView;
                    }
                }

                // Progress is hidden before the empty check. A dataset with no rows shows a toast
                // and leaves the screen through onBackPressed.
                datasetFragment.hideProgress();
                if (datasetFragment.rowManager.rows.isEmpty()) {
                    ToastUtils.showToast(datasetFragment.activity, datasetFragment.getString(R.string.no_values_in_dataset));
                    datasetFragment.activity.onBackPressed();
                    Logger2.info("v", "_renderDataset:setRenderCompleteListener: WARN: no items in dataset!");
                }
                return;
            }
            case 8: {
                // Reloads the media fragment's items, then notifies its adapter.
                CallbackHolder holder = (CallbackHolder) this.target;
                ((VitalSignsMediaFragment) holder.owner).refreshMediaItems();
                ((VitalSignsMediaFragment) holder.owner).adapter.notifyDataSetChanged();
                return;
            }
            case 9: {
                // The Bed's third field holds the pager adapter. Back is dispatched on its
                // activity first, and then the adapter's current view is hidden if it has one.
                Bed task = (Bed) this.target;
                ((VSActivity) ((MediaPagerAdapter) task.third).activityRef.get()).getOnBackPressedDispatcher().onBackPressed();
                View container = ((MediaPagerAdapter) task.third).currentView;
                if (container != null) {
                    container.setVisibility(View.GONE);
                }
                return;
            }
            case 10: {
                OrderSearchFragment frag = (OrderSearchFragment) this.target;
                // Scrolls back to the first order and shows the progress bar before the search
                // runs again with the text currently entered.
                frag.getOrdersView().scrollToPosition(0);
                frag.getProgressBar().setVisibility(View.VISIBLE);
                frag.onBarcodeScanned2(frag.getSearchText());
                return;
            }
            // Cases 11, 12 and 13 each release the service connection held by their activity's
            // service helper.
            case 11:
                ((ConfigActivity) this.target).serviceHelper.unbindFromService();
                return;
            case 12:
                ((ConfigActivityNFC) this.target).serviceHelper.unbindFromService();
                return;
            case 13:
                ((SettingsActivityBase) this.target).serviceHelper.unbindFromService();
                return;
            case 14: {
                // The loop exits only through the return when the iterator runs out. Null or
                // hidden fragments are skipped.
                Iterator fragments = ((List<Fragment>) ((SCMActivity) this.target).getFragments2()).iterator();

                while (true) {
                    if (!fragments.hasNext()) {
                        return;
                    }

                    Fragment fragmentItem = (Fragment) fragments.next();
                    if (fragmentItem != null) {
                        if (fragmentItem.isVisible()) {
                            // Visible fragments are expected to be SCM fragments
                            BaseSCMFragment scmFragment = (BaseSCMFragment) fragmentItem;
                            scmFragment.showPatientVitals(this.session, this.error);
                        }
                    }
                }
            }
            case 15: {
                // Cases 15, 16 and 17 follow the same pattern: load items with the host's context,
                // then notify the page's adapter.
                MediaPage page = (MediaPage) this.target;
                page.loadItems(page.getHost().getHostContext());
                page.adapter.notifyDataSetChanged();
                return;
            }
            case 16: {
                MediaListPage listPage = (MediaListPage) this.target;
                listPage.loadItems(listPage.getHost().getHostContext());
                listPage.adapter.notifyDataSetChanged();
                return;
            }
            case 17: {
                GridPage frag = (GridPage) this.target;
                frag.loadItems(frag.getHost().getHostContext());
                frag.adapter.notifyDataSetChanged();
                return;
            }
            // Clears the unit text on the row view that owns the callback.
            case 18:
                ((MediaRowView) ((CallbackHandler) this.target).owner).setUnit("");
                return;
            case 19: {
                MediaRowView rowView = (MediaRowView) this.target;
                // The image adapter is notified only while the controller still has a host
                // activity and the adapter exists.
                if (rowView.controller.getHostActivity() != null) {
                    RecyclerView.Adapter adapter = rowView.imageAdapter;
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return;
            }
            case 20: {
                MediaRow mediaRow = (MediaRow) this.target;
                // Reloads the row's media with the controller's host context before the image
                // adapter is notified.
                mediaRow.refreshMediaItems(mediaRow.controller.getHostContext());
                mediaRow.imageAdapter.notifyDataSetChanged();
                return;
            }
            case 21: {
                // Each pass first checks that cycling is still on and that this thread is still
                // the listener's current thread. It then reports one code when the service is
                // bound and the Position module is found, and sleeps for five seconds. 1 - index
                // flips between two slots: index 0 reports codeList[0] and becomes 1, and the next
                // pass reports codeList[1] and becomes 0. codeList therefore needs at least two
                // entries.
                CycleClickListener listener = (CycleClickListener) this.target;
                do {
                    if (!listener.cycling || listener.thread != Thread.currentThread()) {
                        return;
                    }

                    BaseActivity activity = listener.activity;
                    PositionModule module;
                    if (activity.serviceHelper.serviceBound) {
                        // The module is looked up again on every pass, so binding or unbinding the
                        // service takes effect at the next report.
                        module = (PositionModule) activity.serviceHelper.service.moduleRegistry.getModule("Position");
                    } else {
                        module = null;
                    }

                    if (module != null) {
                        String code = (String) listener.codeList.get(listener.index);
                        System.currentTimeMillis();
                        module.reportPosition(code, 1, false, false);
                        // The index advances only after a report is made; a pass with no module
                        // leaves it unchanged, and the same code is tried again.
                        listener.index = 1 - listener.index;
                    }

                    // An interrupt is only logged and does not end the loop. Only cycling, or a
                    // newer start's thread, stops it.
                    try {
                        Thread.sleep(5000L);
                    } catch (Exception e) {
                        Logger2.error("FakePos", "Exception: " + e.getMessage());
                    }
                } while (true);
            }
            case 22: {
                // Only non-null fragments that are BaseIdentityFragment and are visible are asked
                // to refresh their data.
                Iterator fragments = ((List<Fragment>) ((IDActivity) this.target).getFragments2()).iterator();

                while (fragments.hasNext()) {
                    Fragment fragmentItem = (Fragment) fragments.next();
                    if (fragmentItem != null && fragmentItem instanceof BaseIdentityFragment && fragmentItem.isVisible()) {
                        ((BaseIdentityFragment) fragmentItem).onRefreshData();
                    }
                }
                return;
            }
            case 23: {
                // Does nothing when the module has no activity; otherwise every visible identity
                // fragment is cleared.
                BaseActivity identityActivity = ((IDModule) this.target).activity;
                if (identityActivity != null) {
                    Logger2.verbose("IDActivity", "onOnlyIDSysOptChanged");
                    Iterator fragments = ((List<Fragment>) identityActivity.getFragments2()).iterator();

                    while (fragments.hasNext()) {
                        Fragment fragmentItem = (Fragment) fragments.next();
                        if (fragmentItem instanceof BaseIdentityFragment && fragmentItem.isVisible()) {
                            ((BaseIdentityFragment) fragmentItem).onClear2();
                        }
                    }
                }
                return;
            }
            case 24: {
                // The target is the case 25 runnable, whose own target is the
                // MediaProgressRunnable. This branch runs on the thread that case 25 starts. The
                // flag chooses between a JPEG that is shared with a link and a PNG that is opened
                // for viewing.
                MediaProgressRunnable runnable = (MediaProgressRunnable) ((DispatchRunnable) this.target).target;
                String path;
                if (runnable.flag) {
                    // The file has a fixed name in the app's cache directory, for example
                    // cache/scmshare.jpg when flag is true.
                    path = ((DeviceListFragment) runnable.target).getContext().getCacheDir().getAbsolutePath() + "/scmshare.jpg";
                } else {
                    path = ((DeviceListFragment) runnable.target).getContext().getCacheDir().getAbsolutePath() + "/scmshare.png";
                }

                File file = new File(path);
                Bitmap.CompressFormat format;
                if (runnable.flag) {
                    format = Bitmap.CompressFormat.JPEG;
                } else {
                    format = Bitmap.CompressFormat.PNG;
                }

                // The result is logged and then chooses between sharing or viewing the saved file
                // and showing a failure toast.
                boolean ret = BitmapSaver.save(((DeviceListFragment) runnable.target).snapshot, path, format, 95);
                Logger2.warn("i", "takeSCMScreenshot: compressedAndSaveBitmapToFile ret=" + ret);
                if (ret) {
                    DeviceListFragment fragment = (DeviceListFragment) runnable.target;
                    // The snapshot reference is dropped only after a successful save; after a
                    // failed save it is kept.
                    fragment.snapshot = null;
                    if (runnable.flag) {
                        // The link text is the scanner label followed by the bed name. moduleId
                        // takes the module's title and moduleName its identifier; the command URL
                        // is built from the title and the bed id, and the identifier goes to
                        // shareAlert as its last argument.
                        String linkText = ((DeviceListFragment) runnable.target).getString(R.string.scm_scanner) + " " + ((DeviceListFragment) runnable.target).currentBed.getBedName();
                        String moduleId = ((DeviceListFragment) runnable.target).activity.scmModule.title;
                        String moduleName = ((DeviceListFragment) runnable.target).activity.scmModule.identifier;
                        String command = ((DeviceListFragment) runnable.target).currentBed.getBedId();
                        SCMActivity activity = ((DeviceListFragment) runnable.target).activity;
                        Logger2.verbose("e", "shareScreenshotUnite: linkText=" + linkText);
                        Logger2.verbose("e", "shareScreenshotUnite: command=" + command);
                        Logger2.verbose("e", "shareScreenshotUnite: moduleID=" + moduleId);
                        Logger2.verbose("e", "shareScreenshotUnite: moduleName=" + moduleName);
                        ArrayList<Link> links = new ArrayList<>();
                        Link link = new Link(linkText, ShareHelper.buildCommandUrl(moduleId, command));
                        links.add(link);
                        // FileProvider.getUriForFile throws IllegalArgumentException unless this
                        // authority is configured and its paths cover the cache file.
                        String authority = "com.dorsaza.app.digistatmobile.provider.DGMFileProvider";
                        CommonIntents.shareAlert(activity, FileProvider.getUriForFile(activity, authority, file), links, "", moduleName);
                    } else {
                        ShareHelper.viewImage(((DeviceListFragment) runnable.target).activity, file);
                    }
                } else {
                    Logger2.warn("i", "takeSCMScreenshot: WARN: bitmap save failed!");
                    // On a failed save, the user is told that the screenshot could not be saved.
                    ToastUtils.showToast(((DeviceListFragment) runnable.target).getContext(), ((DeviceListFragment) runnable.target).getString(R.string.cannot_save_screenshot));
                }
                return;
            }
            case 25: {
                MediaProgressRunnable runnable = (MediaProgressRunnable) this.target;
                DeviceListFragment fragment = (DeviceListFragment) runnable.target;
                // When the capture returns null, nothing further happens and no thread is started.
                fragment.snapshot = MotionUtils.captureWindowBitmap(((DeviceListFragment) runnable.target).getActivity());
                // Saving and sharing the screenshot happens off the calling thread
                if (fragment.snapshot != null) (new Thread(new DispatchRunnable(24, this))).start();
                return;
            }
            case 26: {
                DeviceEventsFragment eventsFragment = (DeviceEventsFragment) this.target;
                // Runs only while the fragment is still attached to an activity, has its SCM
                // activity, and is not detached.
                if (eventsFragment.getActivity() != null && eventsFragment.activity != null && !eventsFragment.isDetached()) {
                    // Resets the scroll position and the page counter and empties the list, so the
                    // adapter shows nothing until the new page arrives.
                    eventsFragment.firstVisibleItem = 0;
                    eventsFragment.page = 0;
                    eventsFragment.events.clear();
                    if (eventsFragment.adapter != null) {
                        Logger2.verbose("k", "onSCMAcquisitionUpdate::notifyDataSetChanged #1");
                        eventsFragment.adapter.notifyDataSetChanged();
                    } else {
                        Logger2.warn("k", "onSCMAcquisitionUpdate: WARN: deviceEvents adapter is null!");
                    }

                    Logger2.debug("k", "onSCMAcquisitionUpdate::requestEventsPage");
                    // Requests page 0 because the page counter was reset above, so loading starts
                    // again from the first page.
                    eventsFragment.activity.requestEventsPage(eventsFragment.currentBed, eventsFragment.device, eventsFragment.page);
                }
                return;
            }
            case 27: {
                // Each pass drains pendingEntries from the front and then waits on the shared
                // lock. running is checked only at the top of each pass, so a stop takes effect
                // after the current drain and wait finish. Entries are forwarded only when an
                // event log exists and the level is 4 or 5; every other entry is removed without
                // being logged.
                MycoLogger logger = (MycoLogger) this.target;

                Object lock;
                do {
                    if (!logger.running.get()) {
                        return;
                    }

                    while (logger.pendingEntries.size() != 0) {
                        try {
                            LogEntry entry = (LogEntry) logger.pendingEntries.get(0);
                            AscomEventLog eventLog = logger.eventLog;
                            if (eventLog != null) {
                                int level = entry.level;
                                int severity = 5;
                                if (level == 4 || level == 5) {
                                    String message = entry.message;
                                    // Maps the entry level to the event log severity
                                    int ordinal = EnumUtils.ordinal(level);
                                    // Ordinal 1 or 2 gives severity 4, ordinal 3 gives 3, ordinal
                                    // 4 gives 2, and anything else keeps the default of 5. For
                                    // example, an ordinal of 3 logs at severity 3.
                                    if (ordinal != 1 && ordinal != 2) {
                                        if (ordinal != 3) {
                                            if (ordinal == 4) {
                                                severity = 2;
                                            }
                                        } else {
                                            severity = 3;
                                        }
                                    } else {
                                        severity = 4;
                                    }

                                    eventLog.logSession(message, severity, entry.tag);
                                }
                            }

                            // An entry is removed whether or not an exception was thrown, so a
                            // failing entry is not tried again.
                            logger.pendingEntries.remove(0);
                        } catch (Exception e) {
                            // The failure is logged under a prefix, and the entry is then dropped
                            // like any other.
                            LogHelper.logWithPrefix("startMyco3Logging: ERR: ", e.getMessage(), "b");
                            logger.pendingEntries.remove(0);
                        }
                    }

                    lock = MycoLogger.lock;
                    synchronized (lock) {
                        try {
                            // The wait lasts at most five seconds, and a notify on the same lock
                            // object ends it sooner. Any exception, including an interrupt, is
                            // swallowed and the loop goes on.
                            lock.wait(5000L);
                        } catch (Exception e) {
                        }
                    }
                } while (true);
            }
            case 28: {
                // Closes the socket with status 1000, the websocket normal-closure code, and no
                // reason. The reference is then cleared even if the socket was already null.
                WebSocketClient wsClient = ((HttpConnectionHolder) this.target).client;
                if (wsClient.webSocket != null) {
                    wsClient.webSocket.close(1000, (String) null);
                }

                wsClient.webSocket = null;
                if (wsClient.connectionEvents != null) {
                    // The connection is reached through the events holder's owner; its pool entry,
                    // if present, is told of the disconnect with a null error.
                    ClientConnection connection = (ClientConnection) ((CallbackHolder) wsClient.connectionEvents).owner;
                    if (connection.poolEntry != null) {
                        connection.poolEntry.onDisconnected((ErrorInfo) null);
                    }
                }

                return;
            }
            default: {
                // Hides the delete text on the voice record fragment that owns the callback, when
                // that view exists.
                View deleteText = ((VoiceRecordFragment) ((CallbackHandler) this.target).owner).deleteText;
                if (deleteText != null) {
                    deleteText.setVisibility(View.GONE);
                }
                return;
            }
        }
    }

    /**
     * The only constructor that fills session and error; it fixes the type at 14, with the SCM
     * activity as target.
     */
    public DispatchRunnable(SCMActivity activity, Session session, ErrorInfo error) {
        this.type = 14;
        this.target = activity;
        this.session = session;
        this.error = error;
    }
}
