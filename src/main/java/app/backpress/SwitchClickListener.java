/*
 * A single click listener whose kind selects one of sixteen actions, casting target and source to
 * the types that kind expects. They cover alarm muting, the login badge check, a version label
 * revealed after repeated taps, and row clicks in many list adapters. Those clicks go through the
 * adapter's listener to a fragment and on to its activity. Several row kinds look the clicked item
 * up again by id in the fragment's current list and act only on the first match. The
 * three-argument constructor fixes kind 9 for device rows and keeps the holder as target.
 */
package app.backpress;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.analytics.AnalyticsCounter;
import app.analytics.AnalyticsEvent;
import app.analytics.recorder.EventRecorder;
import app.archive.Logger2;
import galterel.GalteRel;
import app.clicks.DispatchingCallback;
import app.clicks.MultiTypeHandler;
import app.collections.ViewUtils;
import app.content.model.ScheduledItem;
import app.content.model.ItemGroup;
import app.content.model.MediaItem;
import app.content.model.ReminderSetting;
import app.dataset.Tools;
import app.devices.list.DeviceAdapter;
import app.devices.list.DeviceViewHolder;
import app.devices.list.EventAdapter;
import app.diary.adapter.DiaryNoteListAdapter;
import app.dispatch.CommandDispatcher;
import app.list.ExpandableAdapter;
import app.list.SimpleAdapter;
import app.list2.ImageAdapter;
import app.list2.ProgressItemAdapter;
import app.list2.SummaryAdapter;
import app.list2.SwitchRowAdapter;
import ui.menu.MenuEntry;
import app.recording.list.NoteAdapter;
import device.Bed;
import device.DeviceEvent;
import app.fennelia.ui.BedGridFragment;
import app.fennelia.ui.CallbackDispatcher;
import app.fennelia.ui.DeviceEventsFragment;
import app.tags.ItemSet;
import app.util.ToastUtils;
import app.ui.dispatch.DeviceInfo;
import app.ui.util2.FileUtils;
import app.vitals.row.CallbackHandler;
import app.vitalsigns.dataset.AdapterRefreshTask;
import app.vitalsigns.dataset.DatasetBaseFragment;
import app.vitalsigns.dataset.DatasetListCallback;
import app.vitalsigns.dataset.DatasetListFragment;
import app.vitalsigns.dataset.DatasetSettingsFragment;
import app.vitalsigns.dataset.MediaViewerFragment;
import app.vitalsigns.dataset.VSDatasetFragment;
import app.vitalsigns.dataset.VitalSignsDatasetFragment;
import app.vitalsigns.dataset.VitalSignsGridFragment;
import app.vitalsigns.dataset.VitalSignsMediaFragment;
import app.vitalsigns.dataset.VitalSignsPatientsFragment;
import app.vitalsigns.dataset.VitalsHistoryFragment;
import app.voice.PatientsFragment;
import core.DomainItem;
import core.PatientData;
import fennelia.ui.EntryAdapter;
import fennelia.ui.EntryViewHolder;
import fennelia.ui.EventListAdapter;
import tags.TagSet;
import com.dorsaza.app.digistatmobile.BaseMainActivity;
import com.dorsaza.app.digistatmobile.LoginActivityBase;
import com.dorsaza.app.digistatmobile.MainActivity;
import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.fennelia.SCMActivity;
import com.dorsaza.app.digistatmobile.modules.vitalsigns.VSActivity;
import com.dorsaza.commonlib.analytics.schema.Tag;

import java.io.File;
import java.util.ArrayList;

public final class SwitchClickListener implements View.OnClickListener {
    /**
     * The cast each kind applies fixes the real types of target and source, so a pair built for
     * another kind fails with ClassCastException on click.
     */
    public final int kind;
    public final Object target;
    public final Object source;

    public SwitchClickListener(int kind, Object target, Object source) {
        this.kind = kind;
        this.target = target;
        this.source = source;
    }

    /**
     * The adapter argument only selects this overload and is not stored; the holder becomes target
     * so that kind 9 can toggle it.
     */
    public SwitchClickListener(DeviceAdapter adapter, devices.DeviceInfo source, DeviceViewHolder holder) {
        this.kind = 9;
        this.target = holder;
        this.source = source;
    }

    @Override
    public final void onClick(View v) {
        final Object source = this.source;
        final Object target = this.target;

        switch (kind) {
            case 0: {
                // Muting goes through the service held by the activity's serviceHelper, and then
                // the mute button passed as source is hidden.
                Logger2.verbose("BaseMainActivity", "showMuteButton::  ButtonMuteAlarms:click");
                ((BaseMainActivity) target).serviceHelper.service.setDisconnectMuteMode(true);
                ((View) source).setVisibility(8);
                break;
            }
            case 1: {
                EditText editText = (EditText) source;
                String userName = editText.getText().toString();
                // The length check alone already rejects an empty name: 1 to 4 characters show the
                // msg_user_badge_small toast, and 5 or more set the user badge.
                if (userName.isEmpty() || userName.length() < 5) {
                    ToastUtils.showMessage((LoginActivityBase) target, ((LoginActivityBase) target).getString(R.string.msg_user_badge_small));
                    break;
                } else {
                    LoginActivityBase.setUserBadge((LoginActivityBase) target, userName);
                    break;
                }
            }
            case 2: {
                // The counter lives on the activity, so the label changes on the click that brings
                // it to 3 and on every later click.
                ++((MainActivity) target).resumeCount;
                if (((MainActivity) target).resumeCount >= 3) {
                    String newText = ((MainActivity) target).getString(R.string.version) + " 11.1.0.0";
                    ((TextView) source).setText(newText);
                    break;
                }
                break;
            }
            // Same as kind 2, but the counter is the resumeCount of the pager adapter's activity.
            case 3: {
                ++((MainPagerAdapter) target).activity.resumeCount;
                if (((MainPagerAdapter) target).activity.resumeCount >= 3) {
                    String newText = ((MainPagerAdapter) target).activity.getString(R.string.version) + " 11.1.0.0";
                    ((TextView) source).setText(newText);
                    break;
                }
                break;
            }
            case 4: {
                Logger2.verbose("b", "getView()::onClick");
                // The listener's target is cast to BedGridFragment; without an activity the bed
                // detail is skipped, but the BED event with reason CLICK is still recorded.
                CallbackDispatcher eventListener = ((EventListAdapter) target).listener;
                if (eventListener != null) {
                    Bed bed = (Bed) source;
                    Logger2.verbose("b", "onItemClick: " + bed);
                    SCMActivity activity = ((BedGridFragment) eventListener.target).activity;
                    if (activity != null) {
                        activity.showBedDetail(bed);
                    }
                    EventRecorder.recordEvent(new AnalyticsCounter(AnalyticsEvent.BED).addTag(Tag.REASON, "CLICK"));
                    break;
                } else {
                    Logger2.warn("b", "onBindViewHolder::onClick WARN: no listener attached to the event");
                    break;
                }
            }
            case 5: {
                // A negative adapter position means the holder is no longer bound, so the click is
                // dropped.
                int pos = ((EntryViewHolder) source).getAdapterPosition();
                if (pos < 0) {
                    break;
                }
                EntryAdapter entryAdapter = (EntryAdapter) target;
                DispatchingCallback callback = entryAdapter.listener;
                if (callback != null) {
                    // The position indexes the adapter's items directly, and the callback's target
                    // is cast to DeviceEventsFragment.
                    Object val = entryAdapter.items.get(pos);
                    DeviceEvent deviceEvent = (DeviceEvent) val;
                    // Before the snapshot is shown, the event's details are filled in place from
                    // the fragment's device: serial from its id, subtype from statusCode, name,
                    // and category as type only when isValidType holds.
                    Tools ds = deviceEvent.details;
                    DeviceEventsFragment fragment = (DeviceEventsFragment) callback.target;
                    ds.serial = fragment.device.getDeviceId();
                    ds.subtype = fragment.device.statusCode;

                    String name = fragment.device.name;
                    Tools ds2 = deviceEvent.details;
                    ds2.name = name;
                    if (ds2.isValidType()) {
                        Tools ds3 = deviceEvent.details;
                        ds3.type = fragment.device.category;
                    }
                    SCMActivity activity = fragment.activity;
                    if (activity != null) {
                        activity.showSnapshot(fragment.currentBed, deviceEvent);
                    }
                    break;
                }
                break;
            }
            case 6: {
                // The DeviceInfo goes straight to the handler, and a warning is logged when no
                // handler is attached.
                CallbackHandler handler = ((ExpandableAdapter) target).listener;
                if (handler != null) {
                    DeviceInfo item = (DeviceInfo) source;
                    handler.onItemClick(item);
                    break;
                } else {
                    Logger2.warn("c", "onBindViewHolder: WARN: no listener attached to the event!");
                    break;
                }
            }
            case 7: {
                // Kinds 7, 10 and 11 hand the source item directly to the adapter's listener.
                DeviceInfo listItem = (DeviceInfo) source;
                Logger2.verbose("s", String.format("onClick: %s", new Object[]{listItem}));
                ((SimpleAdapter) target).clickListener.onClick(listItem);
                break;
            }
            case 8: {
                // The note row's id is matched case-insensitively against visiblePatients with a
                // patient; the first match opens notes, and nothing happens without an activity or
                // a match.
                CommandDispatcher dispatcher = ((NoteAdapter) target).clickListener;
                String id = ((PatientData) source).id;
                ViewUtils.log("onItemClick: id=", id, "j");
                PatientsFragment fragment2 = (PatientsFragment) dispatcher.target;
                if (fragment2.activity != null) {
                    for (TagSet patient : (ArrayList<TagSet>) fragment2.visiblePatients) {
                        if (patient.hasPatient() && patient.item.patient.id.equalsIgnoreCase(id)) {
                            fragment2.activity.openPatientNotes(patient);
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case 9: {
                devices.DeviceInfo info2 = (devices.DeviceInfo) source;
                Logger2.verbose("b", String.format("onClick: isExpanded=%s, deviceName=%s", new Object[]{DeviceAdapter.isExpanded(info2), ((DeviceViewHolder) target).title.getText()}));
                // Toggles the row: an expanded device collapses, and a collapsed one expands with
                // true as the first argument.
                if (DeviceAdapter.isExpanded(info2)) {
                    ((DeviceViewHolder) target).showCollapsed(info2);
                    break;
                } else {
                    ((DeviceViewHolder) target).showExpanded(true, info2);
                    break;
                }
            }
            case 10: {
                EventAdapter eventListener2 = (EventAdapter) target;
                eventListener2.listener.onItemClick((GalteRel) source);
                break;
            }
            case 11: {
                DomainItem bedDesc = (DomainItem) source;
                Logger2.verbose("d", String.format("onClick: bedDesc=%s", bedDesc));
                ((DiaryNoteListAdapter) target).onItemClickListener.onClick(bedDesc);
                break;
            }
            case 12: {
                DispatchingCallback listener = ((ImageAdapter) target).listener;
                // Matching is case-insensitive on recentLabels. A match while the fragment has no
                // activity is skipped and the loop goes on; the first match with an activity ends
                // the loop, whether or not editing is allowed.
                String imageId = (String) ((ItemGroup) source).id;
                VitalsHistoryFragment fragment3 = (VitalsHistoryFragment) listener.target;
                for (ItemGroup group : (ArrayList<ItemGroup>) fragment3.recentLabels) {
                    if (!((String) group.id).equalsIgnoreCase(imageId)) {
                        continue;
                    }
                    if (fragment3.activity == null) {
                        continue;
                    }
                    // Editing needs both the DATASET_EDIT permission and canEditPatient for the
                    // selected patient; otherwise msg_operation_not_allowed is shown.
                    if (fragment3.activity.hasPermission("DATASET_EDIT") && fragment3.activity.canEditPatient(fragment3.selectedPatient)) {
                        VSActivity activity = fragment3.activity;
                        ItemSet patient = fragment3.selectedPatient;
                        ScheduledItem dataset = fragment3.dataset;
                        Logger2.verbose("VSActivity", "startDatasetAddFragmentForEditing: dataset=" + dataset);
                        // syncDrawerToggle runs before the new fragment is built, as in kinds 13
                        // and 14.
                        activity.syncDrawerToggle();
                        DatasetBaseFragment datasetFragment;
                        // A paged dataset selects VSDatasetFragment, any other
                        // VitalSignsDatasetFragment, as when a dataset is added.
                        if (utils.ToastUtils.isFlagSet(dataset.pagingFlag)) {
                            datasetFragment = new VSDatasetFragment();
                        } else {
                            datasetFragment = new VitalSignsDatasetFragment();
                        }
                        // The fragment is stored on the activity and given the patient, the
                        // dataset, pendingConfirm true and the matched group as its patient before
                        // showDatasetAddFragment runs.
                        activity.datasetAddFragment = datasetFragment;
                        datasetFragment.selectedPatient = patient;
                        datasetFragment.dataset = dataset;
                        datasetFragment.pendingConfirm = true;
                        Logger2.verbose("h", "setActualDataset: " + group);
                        datasetFragment.patient = group;
                        activity.showDatasetAddFragment();
                    } else {
                        ToastUtils.showMessage(fragment3.activity, fragment3.getString(R.string.msg_operation_not_allowed));
                    }
                    break;
                }
                break;
            }
            case 13: {
                // The reminder id is looked up case-insensitively in the list fragment's datasets;
                // with no match or no activity nothing changes.
                DatasetListCallback callback1 = ((SwitchRowAdapter) target).listener;
                if (callback1 != null) {
                    String reminderId = ((ReminderSetting) source).id;
                    ViewUtils.log("onItemSettingsClicked: id=", reminderId, "j");
                    DatasetListFragment listFragment = callback1.fragment;
                    ReminderSetting selected = null;

                    for (ReminderSetting reminder : (ArrayList<ReminderSetting>) listFragment.datasets) {
                        if (reminder.id.equalsIgnoreCase(reminderId)) {
                            selected = reminder;
                            break;
                        }
                    }

                    if (selected != null && listFragment.activity != null) {
                        VSActivity activity = listFragment.activity;
                        ItemSet itemSet = listFragment.selectedPatient;
                        activity.syncDrawerToggle();
                        FragmentManager fm = activity.getSupportFragmentManager();
                        // The new settings fragment is stored as the activity's listFragment
                        // before the transaction uses it.
                        DatasetSettingsFragment currentFragment = new DatasetSettingsFragment();
                        activity.listFragment = currentFragment;
                        currentFragment.selectedPatient = itemSet;
                        currentFragment.settings = selected;
                        try {
                            // commit throws IllegalStateException once the activity's state is
                            // saved; the same transaction is then rebuilt and committed with
                            // commitAllowingStateLoss, which Android may drop if the state is
                            // restored.
                            fm.beginTransaction().replace(R.id.content_frame, activity.listFragment, "PatientDatasetSettings").addToBackStack(null).commit();
                        } catch (IllegalStateException e2) {
                            fm.beginTransaction().replace(R.id.content_frame, activity.listFragment, "PatientDatasetSettings").addToBackStack(null).commitAllowingStateLoss();
                            Logger2.info("VSActivity", "State loss in dataset setting fragment!");
                            break;
                        }
                    }
                }
                break;
            }
            case 14: {
                MultiTypeHandler handler = ((ProgressItemAdapter) target).listener;
                if (handler != null) {
                    MenuEntry menuEntry = (MenuEntry) source;

                    // A tag of 1 handles the grid's audio entries, and any other tag opens the
                    // media viewer for the clicked entry.
                    switch (handler.tag) {
                        default: {
                            VitalSignsMediaFragment vsFragment = (VitalSignsMediaFragment) handler.target;
                            VSActivity activity = vsFragment.activity;
                            ItemSet itemSet = vsFragment.selectedPatient;
                            String mediaId = menuEntry.label;
                            String patientName = vsFragment.subtitle;
                            ArrayList items = vsFragment.displayItems;
                            // indexOf gives -1 when the entry is not in displayItems, and that
                            // value is passed on as the selected position.
                            int pos = items.indexOf(menuEntry);
                            activity.syncDrawerToggle();
                            FragmentManager vsFm = activity.getSupportFragmentManager();
                            MediaViewerFragment mediaViewerFragment = new MediaViewerFragment();
                            activity.imageViewFragment = mediaViewerFragment;
                            mediaViewerFragment.selectedPatient = itemSet;
                            mediaViewerFragment.selectedPosition = pos;
                            mediaViewerFragment.mediaItems = items;
                            activity.imageViewFragment.mediaId = mediaId;
                            activity.imageViewFragment.patientName = patientName;

                            try {
                                // The viewer is added over content_frame rather than replacing it,
                                // with the same state-loss fallback as kind 13.
                                vsFm.beginTransaction().add(R.id.content_frame, activity.imageViewFragment, "ViewImagePZ").addToBackStack(null).commit();
                            } catch (IllegalStateException e2) {
                                vsFm.beginTransaction().add(R.id.content_frame, activity.imageViewFragment, "ViewImagePZ").addToBackStack(null).commitAllowingStateLoss();
                                Logger2.info("VSActivity", "State loss in view image fragment!");
                            }
                            break;
                        }
                        case 1: {
                            // With no local file, the first item whose mediaId matches the entry
                            // label triggers sendAacRequest, and nothing else happens.
                            boolean exists = new File(menuEntry.getPath()).exists();
                            VitalSignsGridFragment fragment6 = (VitalSignsGridFragment) handler.target;
                            if (!exists) {
                                for (MediaItem item : (ArrayList<MediaItem>) fragment6.items) {
                                    if (item.mediaId.equalsIgnoreCase(menuEntry.label)) {
                                        fragment6.sendAacRequest(item.mediaId, menuEntry);
                                        break;
                                    }
                                }
                            } else {
                                // enabled is set only after a successful play, so a click on that
                                // entry just stops the player; otherwise any playback is stopped
                                // before the new file starts.
                                if (menuEntry.enabled) {
                                    fragment6.poller.stopPlayer();
                                    break;
                                }
                                fragment6.poller.stopPlayer();
                                if (fragment6.poller.playAudio(menuEntry.getPath(), menuEntry.mediaId)) {
                                    menuEntry.enabled = true;
                                    menuEntry.loadIconResource(fragment6.activity, R.drawable.icon_delete);
                                    if (fragment6.activity != null) {
                                        // On success the entry gets the icon_delete icon and the
                                        // adapter is refreshed on the UI thread with argument 1.
                                        fragment6.activity.runOnUiThread(new AdapterRefreshTask(handler, 1));
                                    }
                                } else {
                                    // playback failed: drop the local copy and request the media again
                                    fragment6.poller.stopPlayer();
                                    Context context = fragment6.getContext();
                                    String localFilePath = menuEntry.getPath();
                                    // After the file is deleted, selected is cleared and the
                                    // refresh uses argument 0; the request is the same label
                                    // lookup as for a missing file.
                                    FileUtils.deleteFile(context, localFilePath);
                                    menuEntry.selected = false;
                                    if (fragment6.activity != null) {
                                        fragment6.activity.runOnUiThread(new AdapterRefreshTask(handler, 0));
                                    }

                                    for (MediaItem item : (ArrayList<MediaItem>) fragment6.items) {
                                        if (item.mediaId.equalsIgnoreCase(menuEntry.label)) {
                                            fragment6.sendAacRequest(item.mediaId, menuEntry);
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
                break;
            }
            default: {
                // The default kind does for the vital-signs summary list what kind 8 does: the
                // first visible ItemSet whose patient id matches opens its datasets.
                CommandDispatcher summaryListener = ((SummaryAdapter) target).clickListener;
                String summaryId = ((PatientData) source).id;
                ViewUtils.log("onItemClick: id=", summaryId, "z");
                VitalSignsPatientsFragment fragment7 = (VitalSignsPatientsFragment) summaryListener.target;
                if (fragment7.activity != null) {
                    for (ItemSet summaryPatient : (ArrayList<ItemSet>) fragment7.visiblePatientItems) {
                        if (summaryPatient.hasPatient() && summaryPatient.item.patient.id.equalsIgnoreCase(summaryId)) {
                            fragment7.activity.showPatientDatasets(summaryPatient);
                            break;
                        }
                    }
                    break;
                }
                break;
            }
        }
    }
}
