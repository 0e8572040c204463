/*
 * Hosts the vital-signs screens in one content frame and routes the first screen from the
 * launching intent. onCreate reads a pending command or URI from the extras and shows the patients
 * list only when neither is present; onServiceBound later checks permissions, registers the
 * activity with the VITALSIGNS module and consumes the pending command or URI to open a patient's
 * datasets, or finishes with a toast. Navigation methods swap fragments in R.id.content_frame, and
 * each callback received from the module is forwarded to the matching fragments from
 * getFragments2, some to every listener and some only to visible ones. Background work starts on
 * plain threads that receive this activity.
 */
package com.dorsaza.app.digistatmobile.modules.vitalsigns;

import app.dataset.Intervals;

import app.content.model.ReminderSetting;

import app.content.model.ItemGroup;
import app.content.model.ScheduledItem;

import app.vitalsigns.dataset.MediaViewerFragment;
import app.vitalsigns.dataset.VitalSignsBaseFragment;
import app.vitalsigns.dataset.MediaFragment;
import app.vitalsigns.dataset.DatasetBaseFragment;
import app.vitalsigns.dataset.DatasetListFragment;
import app.vitalsigns.dataset.VitalsHistoryFragment;
import app.vitalsigns.dataset.VSDatasetFragment;
import app.vitalsigns.dataset.DatasetSettingsFragment;
import app.vitalsigns.dataset.VitalSignsDatasetFragment;
import app.vitalsigns.dataset.VitalSignsDatasetsFragment;
import app.vitalsigns.dataset.VitalSignsPatientsFragment;

import core.BedInfo;
import core.Code;
import core.DomainItem;
import core.PatientData;

import app.backpress.ActivityBackHandler;

import app.error.ErrorInfo;
import app.error.ServerError;

import app.archive.Logger2;

import app.analytics.recorder.EventRecorder;
import app.lifecycle.ActivityLifecycleTracker;

import app.style.Style;

import app.modules2.DispatchTask;

import app.tags.ItemSet;
import dataset.VideoViewHandler;

import app.vitals.datasets.CallbackRouter;

import app.vitalsigns.VitalSignsCallbacks;
import app.vitalsigns.DatasetFetchTask;
import app.vitalsigns.DatasetRefreshTask;

import app.motion.MotionUtils;

import ui.menu.MenuEntry;

import evvetia.EvveTia;
import dalrenex.BoundingRect;

import settings.QuareriaSettings;

import utils.ToastUtils;
import utils.FileTypeResolver;

import app.access.BarcodeCallbackHandler;
import app.clicks.MultiTypeHandler;
import logging.LogHelper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.activity.OnBackPressedDispatcher;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.module.DGMBaseDomainModule;
import com.dorsaza.app.digistatmobile.module.DGMBaseModuleActivity;
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule;
import com.dorsaza.app.digistatmobile.modules.permission.PermissionModule;
import com.dorsaza.app.digistatmobile.modules.user.UserModule;
import com.dorsaza.app.digistatmobile.mypatients.MyPatientsActivity;
import com.dorsaza.commonlib.ui.UMSBarView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the module's VitalSignsCallbacks listener while bound, so most callback methods below
 * only log and fan out to fragments. The fragment fields hold the instance last put on screen at
 * each level, which the menu handlers and startPatientsFragment rely on.
 */
public class VSActivity extends DGMBaseModuleActivity implements VitalSignsCallbacks {

	private static final String TAG = "VSActivity";

	public static final int DEFAULT_FLAGS = 0;

	/**
	 * Set from the "ModuleCommand" extra in onCreate and consumed once in onServiceBound, which
	 * resets it to "" after handling. It is null when the extra is absent, and a non-empty value
	 * stops onCreate from adding the patients list.
	 */
	public String			pendingCommand 			= "";
	/**
	 * Read from the "ModuleUri" extra only when no command was given; onServiceBound sets it back
	 * to null before every outcome of the URI routing.
	 */
	public Uri  			pendingUri 				= null;

	/**
	 * Allocated empty in onCreate, then cleared and refilled in each onServiceBound from the
	 * domain module; the bedCode, uniteCode and unit/bed routing all search this list.
	 */
	public ArrayList<DomainItem> 	beds 			= null;
	/**
	 * Assigned in onServiceBound and set back to null in onPause, so it is only populated between
	 * a bind and the next pause; onLogout and the command and URI routing dereference it without a
	 * null check.
	 */
	public VSModule		vsModule 				= null;

	/**
	 * The root screen: it is committed without addToBackStack, so popping the whole back stack
	 * returns to it.
	 */
	public VitalSignsPatientsFragment 	patientsListFragment	= null;
	/**
	 * Each of these fields points at the fragment the matching show method last committed;
	 * startPatientsFragment nulls them after popping the back stack.
	 */
	public VitalSignsDatasetsFragment 	patientDatasetsFragment		= null;
	public DatasetListFragment 		patientDetailFragment		= null;
	public DatasetSettingsFragment			listFragment 			= null;
	public VitalsHistoryFragment 		datasetDetailFragment 	= null;
	/**
	 * The reset, save and delete menu actions act only on this fragment and do nothing useful
	 * while it is null.
	 */
	public DatasetBaseFragment 		datasetAddFragment 		= null;
	public MediaViewerFragment 		imageViewFragment		= null;
	public MediaFragment 		        imageGalleryFragment    = null;

	/**
	 * Created and registered in onCreate; goBackSafely switches it off for a single dispatch.
	 */
	public ActivityBackHandler 		backCallback;

	//----------------------------------------------------------------------------------------------
	public final void addDatasetFragment (final ItemSet patient, final ScheduledItem scheduledDataset) {
		this.syncDrawerToggle();

		// The dataset's pagingFlag picks the fragment type: VSDatasetFragment when
		// ToastUtils.isFlagSet reports it set, VitalSignsDatasetFragment otherwise.
		// scheduledDataset must not be null, because its flag is read first.
		if (ToastUtils.isFlagSet (scheduledDataset.pagingFlag))
			this.datasetAddFragment = new VSDatasetFragment();

		else
			this.datasetAddFragment = new VitalSignsDatasetFragment();
		// The patient and dataset are assigned before the commit, so the new fragment already has
		// both by the time it is created.
		this.datasetAddFragment.selectedPatient = patient;
		this.datasetAddFragment.dataset     = scheduledDataset;
		this.showDatasetAddFragment();
	}

	//----------------------------------------------------------------------------------------------
	public final void showDatasetAddFragment () {
		// Requires datasetAddFragment to be set beforehand, as addDatasetFragment does. The
		// fragment replaces the current content under the tag "PatientDatasetAdd" and is pushed on
		// the back stack, so Back returns to the previous screen.
		final FragmentManager fragmentManager = getSupportFragmentManager();

		// commit() throws IllegalStateException once the activity has saved its state. The catch
		// repeats the same transaction with commitAllowingStateLoss, which goes through but can be
		// dropped if the activity is later restored from that saved state. The same pattern recurs
		// in the other show methods.
		try { fragmentManager.beginTransaction()
				.replace (R.id.content_frame, this.datasetAddFragment, "PatientDatasetAdd")
				.addToBackStack (null)
				.commit(); }

		catch (IllegalStateException ex) {
			fragmentManager.beginTransaction()
					.replace (R.id.content_frame, this.datasetAddFragment, "PatientDatasetAdd")
					.addToBackStack (null)
					.commitAllowingStateLoss();
			Logger2.info (TAG, "State loss in dataset add fragment");
		}
	}

	//----------------------------------------------------------------------------------------------
	public final boolean hasPermission (final String permissionName) {
		// Returns false whenever the service is unbound or uninitialised, or no user is logged in.
		// Otherwise the permission counts as held when getModulePermission returns any non-null
		// entry for the VS module's group name and the given name. This reads vsModule, so it
		// needs onServiceBound to have set it whenever a permission module exists.
		if (this.serviceHelper.serviceBound && this.serviceHelper.service.initialized) {
			UserModule userModule = this.serviceHelper.getUserModule();
			if (userModule != null && userModule.isLoggedIn()) {
				PermissionModule module = (PermissionModule)this.serviceHelper.service.moduleRegistry.getPermissionModule();
				if (module != null) {
					// For example, hasPermission("VIEW") is true only if the permission module
					// holds a "VIEW" entry under vsModule.PERMISSION_GROUP_NAME.
					if (module.getModulePermission (this.vsModule.PERMISSION_GROUP_NAME, permissionName) != null)
						return true;

					else
						return false;
				}

				else
					// without a permission module every permission is granted
					return true;
			}
		}

		return false;
	}

	//----------------------------------------------------------------------------------------------
	public final boolean canEditPatient (final ItemSet patient) {
		// A patient whose code object is missing or has no name can always be edited; one with a
		// named code needs the EDIT_DISMISSED_PATIENT permission, checked through hasPermission.
		Code dismissal = patient.item.patient.codeObject;
		if (dismissal == null || !dismissal.hasName())
			return true;

		else
			return this.hasPermission ("EDIT_DISMISSED_PATIENT");
	}

	//----------------------------------------------------------------------------------------------
	public final void startPatientsFragment () {
		Logger2.verbose (TAG, "startPatientsFragment");

		// A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry immediately,
		// leaving only the root patients list committed in onCreate. The references are then
		// nulled so none of them points at a popped fragment; patientsListFragment is kept because
		// the root was never on the back stack.
		this.getSupportFragmentManager().popBackStackImmediate (null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		this.patientDetailFragment = null;
		this.listFragment = null;
		this.imageViewFragment = null;
		this.datasetAddFragment = null;
		this.imageGalleryFragment = null;
		this.datasetDetailFragment = null;
		this.patientDatasetsFragment = null;
	}

	//----------------------------------------------------------------------------------------------
	public final void goBackSafely () {
		// A disabled OnBackPressedCallback is skipped by the dispatcher, so this press goes to the
		// next enabled callback or to the default handling instead of back into
		// ActivityBackHandler. The handler is enabled again right after, so later presses reach it
		// as usual.
		this.backCallback.setEnabled (false);
		this.getOnBackPressedDispatcher().onBackPressed();
		this.backCallback.setEnabled (true);
	}

	//----------------------------------------------------------------------------------------------
	public final void refreshActiveDatasetsAsync(@NonNull final ItemSet patient) {
		Logger2.verbose (TAG, "refreshActiveDatasetsAsync: patient=" + patient);
		// Each call starts a new unpooled thread, with no cancellation kept here, so repeated
		// calls run concurrently. The task gets this activity, the patient and the integer 1.
		new Thread (new DatasetRefreshTask (this, patient, 1)).start();
	}

	//----------------------------------------------------------------------------------------------
	public final void getActualDatasetListAsync (final ScheduledItem dataset) {
        // This method and getStdDatasetItemsAsync both run DatasetFetchTask on the given dataset
        // and differ only in the integer passed, 0 here and 1 there.
        Logger2.verbose(TAG, "getActualDatasetListAsync: dataset=" + dataset);
		new Thread (new DatasetFetchTask (this, dataset, 0)).start();
    }

	//----------------------------------------------------------------------------------------------
	public final void updateStdDatasetAsync(@NonNull final ItemSet patient, @NonNull ReminderSetting dataset) {
		Logger2.verbose(TAG, "updateStdDatasetAsync: patient=" + patient + ", objDataset=" + dataset);
		// The fully qualified name is needed because the imported name DispatchTask already refers
		// to app.modules2.DispatchTask; this is a different class taking the patient, 17 and the
		// reminder setting.
		new Thread (new app.vitalsigns.dataset.DispatchTask (this, patient, 17, dataset)).start();
	}

	//----------------------------------------------------------------------------------------------
	public final void getActualDatasetDetailsAsync (final ItemGroup dataset) {
		Logger2.verbose (TAG, "getActualDatasetDetailsAsync: dataset=" + dataset);
		// Uses the imported app.modules2.DispatchTask, whose constructor takes the integer first
		// and then this activity and the dataset.
		new Thread (new DispatchTask (5, this, dataset)).start();
	}

	//----------------------------------------------------------------------------------------------
	public final void getStdDatasetItemsAsync (final ScheduledItem dataset) {
		Logger2.verbose (TAG, "getStdDatasetItemsAsync: dataset=" + dataset);
		new Thread (new DatasetFetchTask (this, dataset, 1)).start();
	}

	//----------------------------------------------------------------------------------------------
	public final void showPatientDatasets (final ItemSet patient) {
		this.syncDrawerToggle();
		final FragmentManager fragmentManager = getSupportFragmentManager();

		// A new fragment is built on each call and replaces the current content under the tag
		// "PatientDatasets", pushed on the back stack.
		this.patientDatasetsFragment = new VitalSignsDatasetsFragment();
		this.patientDatasetsFragment.selectedPatient = patient;
		try { fragmentManager.beginTransaction()
				.replace (R.id.content_frame, this.patientDatasetsFragment, "PatientDatasets")
				.addToBackStack(null)
				.commit(); }

		catch (IllegalStateException ex) {
			fragmentManager.beginTransaction()
					.replace (R.id.content_frame, this.patientDatasetsFragment, "PatientDatasets")
					.addToBackStack(null)
					.commitAllowingStateLoss();
			Logger2.info (TAG, "State loss in dataset status fragment!");
		}
	}

	//----------------------------------------------------------------------------------------------
	public final void showPatientDatasetsAt (final ItemSet patient, final int selectedIndex) {
		this.syncDrawerToggle();
		final FragmentManager fragmentManager = getSupportFragmentManager();

		this.patientDatasetsFragment = new VitalSignsDatasetsFragment();
		this.patientDatasetsFragment.selectedPatient = patient;
		// Same as showPatientDatasets except that the fragment also gets a starting selectedIndex;
		// the URI routing passes the number parsed from "&dataset=", or 0.
		this.patientDatasetsFragment.selectedIndex = selectedIndex;
		try { fragmentManager.beginTransaction()
				.replace (R.id.content_frame, this.patientDatasetsFragment, "PatientDatasets")
				.addToBackStack(null)
				.commit(); }

		catch (IllegalStateException ex) {
			fragmentManager.beginTransaction()
					.replace (R.id.content_frame, this.patientDatasetsFragment, "PatientDatasets")
					.addToBackStack(null)
					.commitAllowingStateLoss();
			Logger2.info (TAG, "State loss in dataset status fragment!");
		}
	}

	//----------------------------------------------------------------------------------------------
	public final void showImageGallery (final MediaFragment galleryFragment, final ItemSet patient,
								   final String subtitle, final String title, final String patientId) {
		this.syncDrawerToggle();
		final FragmentManager fragmentManager = getSupportFragmentManager();

		// The caller supplies the gallery instance, which becomes the tracked
		// imageGalleryFragment. The title argument is stored as pendingQuery and the patientId
		// argument as the fragment's subtitle.
		this.imageGalleryFragment = galleryFragment;
		this.imageGalleryFragment.selectedPatient = patient;
		this.imageGalleryFragment.pendingQuery = title;
		this.imageGalleryFragment.subtitle = patientId;
		// The gallery's actual dataset id, matched against edit and delete notifications.
		this.imageGalleryFragment.patientId = subtitle;
		try { fragmentManager.beginTransaction()
				.replace (R.id.content_frame, this.imageGalleryFragment, "VSImageGallery")
				.addToBackStack(null)
				.commit(); }

		catch (IllegalStateException ex) {
			fragmentManager.beginTransaction()
					.replace (R.id.content_frame, this.imageGalleryFragment, "VSImageGallery")
					.addToBackStack(null)
					.commitAllowingStateLoss();
			Logger2.info (TAG, "State loss in image gallery fragment!");
		}
	}

	//----------------------------------------------------------------------------------------------
	/**
	 * Shows the video at path in the given player, on top of the current screen.
	 */
	public final void openVideo(final VideoViewHandler videoFragment, final ItemSet patient,
								final String path, final String title, final String subtitle) {
		// Unlike the other show methods, this always uses commitAllowingStateLoss with no
		// try/catch, and the video fragment is not kept in a field; the patient and subtitle
		// arguments are not used.
		this.syncDrawerToggle();
		videoFragment.setPath(path);
		videoFragment.setTitle(title);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, videoFragment, "VSVideoView")
				.addToBackStack(null)
				.commitAllowingStateLoss();
	}

	//----------------------------------------------------------------------------------------------
	public final void showViewImage(final ItemSet patient, final String name,
									final String objectPath, final MenuEntry image) {
		this.syncDrawerToggle();
		final FragmentManager fragmentManager = getSupportFragmentManager();

		// Uses add rather than replace, so the viewer is stacked over the current fragment, which
		// stays in the container; Back pops only the viewer. With a non-null image the viewer gets
		// a one-item list starting at position 0. name is stored as mediaId and objectPath as
		// patientName.
		this.imageViewFragment = new MediaViewerFragment();
		this.imageViewFragment.selectedPatient = patient;
		if (image != null) {
			this.imageViewFragment.selectedPosition = 0;
			this.imageViewFragment.mediaItems.add(image);
		}
		this.imageViewFragment.mediaId = name;
		this.imageViewFragment.patientName = objectPath;
		try { fragmentManager.beginTransaction()
				.add (R.id.content_frame, this.imageViewFragment, "ViewImagePZ")
				.addToBackStack(null)
				.commit(); }

		catch (final IllegalStateException ex) {
			fragmentManager.beginTransaction()
					.add(R.id.content_frame, this.imageViewFragment, "ViewImagePZ")
					.addToBackStack(null)
					.commitAllowingStateLoss();
			Logger2.info(TAG, "State loss in image view fragment!");
		}
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public final void onCreate (Bundle savedInstanceState) {
		// The lifecycle tracker is recorded before super.onCreate runs.
		EventRecorder.trackEntry(new ActivityLifecycleTracker(this, 3));

		super.onCreate (savedInstanceState);
		this.setContentView (R.layout.activity_base);
		this.setupNavigationDrawer();
		this.setupModuleActionBar();
		this.setupDrawerToggle();

		// Registered with this activity as lifecycle owner, so the dispatcher drops the callback
		// when the activity is destroyed.
		this.backCallback = new ActivityBackHandler (this, 16);
		OnBackPressedDispatcher     backPressedDispatcher = this.getOnBackPressedDispatcher();

		backPressedDispatcher.addCallback (this, this.backCallback);

		// ModuleName names the module activity. ModuleCommand takes precedence: ModuleUri is read
		// only when no command extra is present.
		if (this.getIntent() != null) {
			final String    moduleName = this.getIntent().getExtras().getString ("ModuleName");
			this.setModuleActivityName (moduleName);

			this.pendingCommand = this.getIntent().getExtras().getString ("ModuleCommand");
			if (this.pendingCommand == null) {
				this.pendingUri = (Uri) this.getIntent().getExtras().getParcelable ("ModuleUri");
			}
		}

		// The bar view wraps the window's content root; its margin depends on
		// MotionUtils.isWideScreen.
		this.barView = new UMSBarView(findViewById (android.R.id.content), 0, new FileTypeResolver(17));
		this.barView.applyMargin(MotionUtils.isWideScreen(this));
		// When the notch helper has a configuration, its holder is cast to EvveTia and the cutout
		// rect and bounding list are passed to the bar so it can adapt around them.
		if (this.deviceNotchHelper != null && this.deviceNotchHelper.isConfigurationAvailable()) {
			final EvveTia evveTia = (EvveTia) this.deviceNotchHelper.holder;
			this.barView.adaptToNotch ((Rect)evveTia.cutOutRect, (List<BoundingRect>) evveTia.delegate);
		}

		// The application-wide duhTheme setting decides whether the bar's container view is hidden
		// or shown.
		final boolean   duhTheme = QuareriaSettings.getInstance(this.getApplicationContext()).duhTheme;

		if (duhTheme) {
			this.barView.hideContainerView();
		}
		else {
			this.barView.showContainerView();
		}

		this.barView.resetAlarms();
		this.barView.setMode (1);
		this.barView.setAlarmImageViewListener (new CallbackRouter (12, this));

		// The patients list is shown here only when neither a command nor a URI is pending;
		// otherwise onServiceBound chooses the first screen and patientsListFragment stays null.
		// The root is committed without addToBackStack.
		if ((this.pendingCommand == null || this.pendingCommand.isEmpty()) && this.pendingUri == null) {
			final FragmentManager fragmentManager = this.getSupportFragmentManager();
			this.patientsListFragment = new VitalSignsPatientsFragment();
			try {
				fragmentManager.beginTransaction()
						.replace (R.id.content_frame, this.patientsListFragment, "VSPatientsList")
						.commit();
			} catch (IllegalStateException ex) {
				fragmentManager.beginTransaction()
						.replace (R.id.content_frame, this.patientsListFragment, "VSPatientsList")
						.commitAllowingStateLoss();
				Logger2.info(TAG, "State loss in oncreate for patient list!");
			}
		}
		else
			this.patientsListFragment = null;
		// Allocated at the end of onCreate; onServiceBound clears and refills it, so it is empty
		// until the service binds.
		this.beds = new ArrayList<>();
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public final boolean onCreateOptionsMenu (final Menu menu) {
		// The same dataset-detail menu is inflated for every screen in this activity, and its
		// icons are tinted after inflation.
		this.getMenuInflater().inflate (R.menu.menu_dataset_detail, menu);
		tintMenuIcons (menu);
		return true;
	}

	@Override
	public final boolean onOptionsItemSelected (MenuItem item) {
		Logger2.verbose (TAG, "onOptionsItemSelected");
		// The reset, save and delete items act only when datasetAddFragment exists. Otherwise the
		// case breaks out to the final return true, so the item is still consumed and never
		// reaches super.
		switch (item.getItemId()) {
			case R.id.dataset_detail_menu_reset: {
				if (this.datasetAddFragment != null) {
					this.datasetAddFragment.resetDataset();
					return true;
				}
				break;
			}

			case R.id.dataset_detail_menu_save: {
				if (this.datasetAddFragment != null) {
					// Save is handled by calling initViews on the dataset fragment.
					this.datasetAddFragment.initViews();
					return true;
				}
				break;
			}

			case R.id.dataset_detail_menu_delete: {
				// Delete asks for confirmation through a dialog on the fragment's own activity's
				// connectionHelper, with a MultiTypeHandler bound to the fragment for the answer.
				// If fragment.activity is null, only a warning is logged and the item is still
				// consumed.
				final DatasetBaseFragment fragment = this.datasetAddFragment;
				if (fragment != null) {
					if (fragment.activity != null) {
						LogHelper.log ("deletePressed: dataset id=", (String) fragment.dataset.id, "h");
						fragment.activity.connectionHelper.showDialog (
								fragment.getString (R.string.dataset_delete_confirm), new MultiTypeHandler (2, fragment));
						return true;
					}
					Logger2.warn ("h", "deletePressed: WARN: activity is null!");
				}
				break;
			}

			case R.id.menu_home:
				// Home launches MyPatientsActivity and then still hands the item to super.
				MyPatientsActivity.launch (this);
				return super.onOptionsItemSelected (item);

			default:
				return super.onOptionsItemSelected (item);
		}

		return true;
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public final void onActivityResult (int requestCode, int resultCode, Intent data) {
		Logger2.verbose (TAG, String.format (Locale.getDefault(),
				"onActivityResult: requestCode=%d, resultCode=%d, data=%s", requestCode, resultCode, data));

		// Only request code 10001 is handled. On RESULT_OK a Bitmap is read from the "data" extra;
		// it stays null when data, its extras or the extra itself is missing, and it is delivered
		// even then, so receivers must accept null.
		if (requestCode == 10001) {
			if (resultCode == Activity.RESULT_OK) {
				Bitmap bitmap = null;
				if (data != null) {
					Bundle extra = data.getExtras();
					if (extra != null) {
						bitmap = (Bitmap)extra.get("data");
						if (bitmap == null)
							Logger2.warn(TAG, "onActivityResult: WARN: bitmap is null!!");
					}

					else
						Logger2.warn (TAG, "onActivityResult: WARN: extra is null! cannot capture image: no data to read");
				}

				if (bitmap == null)
					Logger2.warn (TAG, "onActivityResult: WARN: bitmap is null");

				// Every visible VitalSignsBaseFragment gets the picture; more than one can be
				// visible at once, for example when the image viewer is added over another
				// fragment.
				for (final Fragment f : this.getFragments2()) {
					if (f != null && f instanceof VitalSignsBaseFragment && f.isVisible()) {
						((VitalSignsBaseFragment)f).onPictureTaken (bitmap);
					}
				}
			}

			else
				Logger2.debug (TAG, "onActivityResult: got no RESULT_OK");
		}

		// super runs for every request code, including 10001, so other results still reach the
		// base class.
		super.onActivityResult (requestCode, resultCode, data);
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public final void onPause () {
		// Detaches from the module by clearing its listener and activity fields and dropping
		// this.vsModule; onServiceBound has to run again before they are restored.
		final VSModule module = this.vsModule;
		if (module != null) {
			module.listener = null;
			module.activity = null;
			this.vsModule = null;
		}
		super.onPause();
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public final void onServiceBound (final ErrorInfo error) {
		// The error argument is not used: null is passed to super and logged instead.
		super.onServiceBound (null);

		Logger2.verbose (TAG, "onServiceBound: error=null");
		// Anonymisation and patient format are pushed to the fragments first, before the bed list
		// and module are loaded.
		this.onAnonymizeStatusChange (this.serviceHelper.service.isAnonymized());
		this.onPatientFormatChange();
		// The "Domain" module is cast and used without a null check, so it must be registered.
		// beds is replaced wholesale with buildDomainItems(false), which drops any earlier
		// contents.
		final DomainModule domainModule = (DomainModule)this.serviceHelper.service.moduleRegistry.getModule ("Domain");

		this.beds.clear();
		this.beds.addAll (domainModule.buildDomainItems (false));

		for (Object p : domainModule.patients) {
			Logger2.verbose (TAG, "onServiceBound: patient " + p);
		}
		for (Object bedInfo : domainModule.beds) {
			Logger2.verbose (TAG, "onServiceBound: bed " + bedInfo);
		}

		this.vsModule = (VSModule) this.serviceHelper.service.moduleRegistry.getModule ("VITALSIGNS");

		final UserModule userModule = this.serviceHelper.getUserModule();
		// Everything below runs only when isStartTimePending is true; in the else branch the bar
		// shows the offline user, a permission-denied toast appears and the activity finishes.
		if (userModule.isStartTimePending()) {
			this.barView.setUser (userModule.session.displayName);

			// hasPermission is already false whenever the service is unbound, so the serviceBound
			// test limits this exit to a bound service whose user lacks VIEW.
			if (!this.hasPermission ("VIEW") && this.serviceHelper.serviceBound) {
				ToastUtils.showToast (this, this.getString (R.string.permission_denied));
				this.finish();
				return;
			}

			// Registers this activity as the module's listener and owner again, after onPause
			// cleared them, and clears the module's old cache.
			if (this.vsModule != null) {
				this.vsModule.listener = this;
				this.vsModule.activity = this;
				this.vsModule.clearOldCache();
			}

			else
				Logger2.warn(TAG, "onServiceBound: WARN: cannot register listener because VS module is null!");
			// Here the filter is an existing view that is not hidden, rather than isVisible, so
			// fragments whose view exists but is not yet attached also get onServiceBound.
			for (final Fragment f : this.getFragments2()) {
				if (f != null && f instanceof VitalSignsBaseFragment && f.getView() != null && !f.isHidden()) {
					((VitalSignsBaseFragment)f).onServiceBound();
				}
			}

			// A disconnected service takes the onDisconnected path with a null error; a connected
			// one refreshes the views only when systemUnreliable is false.
			if (!this.serviceHelper.service.isConnected())
				this.onDisconnected (null);

			else if (!this.systemUnreliable)
				this.refreshViews();

			// A pending command is tried in order: "autocheck" (any letter case), then a patient
			// id match, then the module's selected item, and otherwise access denied. Every branch
			// clears the command and returns.
			if (this.pendingCommand != null && !this.pendingCommand.isEmpty()) {
				if (this.pendingCommand.equalsIgnoreCase ("autocheck")) {
					Logger2.verbose (TAG, String.format (Locale.getDefault(), "onServiceBound: autocheck, badge num: %d, total alarms: %d", this.vsModule.currentStatus, this.vsModule.pendingStatus));
					this.vsModule.onReset();
					final VSModule vsModule = this.vsModule;

					// Any other pendingStatus, such as 0 or 3, shows the patients list, committed
					// with plain commit and no state-loss fallback. When pendingStatus is 1 but no
					// patient has entries, nothing is shown.
					if (vsModule.pendingStatus == 1) {
						// a single alarm: open the first patient that has alarms
						for (ItemSet patient : vsModule.patients) {
							if (!patient.entries.isEmpty()) {
								this.showPatientDatasets (patient);
								break;
							}
						}
					}

					else {
						final FragmentManager fragmentManager = this.getSupportFragmentManager();
						this.patientsListFragment = new VitalSignsPatientsFragment();
						fragmentManager.beginTransaction()
								.replace (R.id.content_frame, this.patientsListFragment, "VSPatientsList")
								.commit();
					}

					// Clearing the command keeps a later onServiceBound from running the autocheck
					// again.
					this.pendingCommand = "";
					return;
				}

				// Patient ids are compared ignoring case, so a command of "ab12" opens the patient
				// with id "AB12".
				for (ItemSet patient : this.vsModule.patients) {
					if (patient.item.patient.id.equalsIgnoreCase (this.pendingCommand)) {
						this.showPatientDatasets (patient);
						this.pendingCommand = "";
						return;
					}
				}

				if (this.vsModule.hasSelectedItem()) {
					final DGMBaseDomainModule selectionModule = this.vsModule;
					this.showPatientDatasets (selectionModule.hasSelectedItem() ? (ItemSet) selectionModule.selectedItem : null);
					this.pendingCommand = "";
					return;
				}

				// The command matched no patient and the module has no selection: the user is told
				// access is denied and the activity closes.
				this.pendingCommand = "";
				ToastUtils.showToast (this, this.getString (R.string.err_patient_access_denied));
				this.finish();
				return;
			}

			// A trailing dataset index is split off first. For "x?bedCode=B7&dataset=2" the split
			// on "&dataset=" gives two parts, so source becomes "x?bedCode=B7" and the index 2. If
			// "dataset=" appears without exactly one "&dataset=", source stays the whole string
			// and the index stays 0. A non-numeric index also leaves 0 and shows a toast.
			if (this.pendingUri != null) {
				String  source = this.pendingUri.toString();
				int datesetIndex = 0;

				if(source.contains("dataset=")) {
					final String[]  elements = this.pendingUri.toString().split("&dataset=");
					if (elements.length == 2) {
						source = elements[0];
						try {
							datesetIndex = Integer.parseInt (elements[1]);
						} catch (NumberFormatException ex) {
							ToastUtils.showToast (this ,"");
						}
					}

					else
						source = this.pendingUri.toString();
				}

				String patientId = source;
				// "bedCode=" is checked before "uniteCode=", so it wins when both appear. The
				// source must split into exactly two parts on the key: "x?bedCode=B7" gives "B7"
				// as patientId, while a key that appears twice gives null and a parse-error exit.
				String targetIdKey = "";
				if (source.contains ("bedCode=")) targetIdKey = "bedCode=";
				else if (source.contains ("uniteCode=")) targetIdKey = "uniteCode=";

				if (!targetIdKey.isEmpty()) {
					final String[] elements = source.split (targetIdKey);
					if (elements.length == 2) patientId = elements[1];
					else                     patientId = null;

					if (patientId == null) {
						this.pendingUri = null;
						ToastUtils.showToast (this, this.getString (R.string.error_parsing_bedcode_uri));
						this.finish();
						return;
					}

					// Only items that have a bed are checked. With bedCode= the text is compared
					// with the bed's code, with uniteCode= with its uniteCode, both ignoring case,
					// and the first match wins.
					DomainItem domainItem = null;
					for (DomainItem db : this.beds) {
						if (!db.hasBed()) continue;
						final BedInfo bedInfo = db.bed;
						if (targetIdKey.equalsIgnoreCase ("bedCode=")) {
							if (bedInfo.code != null &&
								bedInfo.code.equalsIgnoreCase (patientId)) {
								domainItem = db;
								break;
							}
						}
						else {
							if (bedInfo.uniteCode != null &&
								bedInfo.uniteCode.equalsIgnoreCase (patientId)) {
								domainItem = db;
								break;
							}
						}
					}

					// The URI is cleared before any outcome, so a later bind won't route it again.
					this.pendingUri = null;
					if (domainItem != null) {
						// The matched bed must hold a patient, and that patient's id must also be
						// a key in vsModule.patientsByKey; otherwise access is denied and the
						// activity finishes.
						if (!domainItem.hasPatient()) {
							ToastUtils.showToast (this, this.getString (R.string.err_patient_access_denied));
							this.finish();
							return;
						}

						else {
							ItemSet itemSet = null;
							if (this.vsModule.patientsByKey.containsKey (domainItem.patient.id))
								itemSet = (ItemSet) this.vsModule.patientsByKey.get(domainItem.patient.id);
							if (itemSet != null) {
								this.showPatientDatasetsAt (itemSet, datesetIndex);
								return;
							}

							else {
								ToastUtils.showToast (this, this.getString (R.string.err_patient_access_denied));
								this.finish();
								return;
							}
						}
					}
					else {
						ToastUtils.showToast (this, this.getString (R.string.error_scan_patient_non_existent_bedcode) + " " + patientId);
						this.finish();
						return;
					}
				}

				else { /* unit and bed parameters */
					String unit = null;
					String bed  = null;

					// Accepts both "unit=X&bed=Y" and the HTML-escaped "unit=X&amp;bed=Y".
					// Anything that does not split into exactly one unit and one bed leaves both
					// null and ends in the parse error below.
					String[] temps = source.split ("unit=");
					// For example, "x?unit=ICU&bed=3" splits on "unit=" into "x?" and "ICU&bed=3",
					// and the second part then yields unit "ICU" and bed "3".
					if (temps.length == 2) {
						String[] elements = temps[1].split("&bed=");
						if (elements.length == 2) {
							unit = elements[0];
							bed = elements[1];
						}

						else {
							elements = temps[1].split ("&amp;bed=");
							if (elements.length == 2) {
								unit = elements[0];
								bed = elements[1];
							}
						}
					}

					if (unit != null && bed != null) {
						DomainItem foundDomainItem = null;
						// Beds missing uniteCode, code or wardId never match. A bed matches when
						// its code equals the bed text and either its wardId or its uniteCode
						// equals the unit. It also matches, whatever the unit, when the bed text
						// equals wardId or uniteCode joined by "^^" to the code, or to the name if
						// the code is empty. All comparisons ignore case. For example, wardId
						// "W1", code "" and name "N4" match bed text "W1^^N4".
						for (DomainItem db : this.beds) {
							if (!db.hasBed()) continue;
							final BedInfo bedInfo = db.bed;
							if (bedInfo.uniteCode == null) continue;
							if (bedInfo.code == null) continue;
							final String unitId = bedInfo.wardId;
							if (unitId != null && (unitId.equalsIgnoreCase (unit) && bedInfo.code.equalsIgnoreCase (bed) ||
									bedInfo.uniteCode.equalsIgnoreCase (unit) && bedInfo.code.equalsIgnoreCase (bed) ||
									(bedInfo.code.isEmpty()
											? bed.equalsIgnoreCase (bedInfo.wardId + "^^" + bedInfo.name) ||
											  bed.equalsIgnoreCase (bedInfo.uniteCode + "^^" + bedInfo.name)
											: bed.equalsIgnoreCase (bedInfo.wardId + "^^" + bedInfo.code) ||
											  bed.equalsIgnoreCase (bedInfo.uniteCode + "^^" + bedInfo.code)))) {
								foundDomainItem = db;
								break;
							}
						}

						this.pendingUri = null;
						if (foundDomainItem == null) {
							ToastUtils.showToast (this, this.getString (R.string.error_scan_patient_non_existent_bedcode) + " " + unit + "/" + bed);
							this.finish();
							return;
						}

						else {
							if (!foundDomainItem.hasPatient()) {
								ToastUtils.showToast (this, this.getString (R.string.err_patient_access_denied));
								this.finish();
								return;
							}

							else {
								ItemSet itemSet = null;
								if (this.vsModule.patientsByKey.containsKey (foundDomainItem.patient.id))
									itemSet = (ItemSet) this.vsModule.patientsByKey.get(foundDomainItem.patient.id);
								if (itemSet != null) {
									this.showPatientDatasetsAt (itemSet, datesetIndex);
									return;
								}

								else {
									ToastUtils.showToast (this, this.getString (R.string.err_patient_access_denied));
									this.finish();
									return;
								}
							}
						}
					}
				}

				// Reached only when the source has no bedCode=/uniteCode= key and does not parse
				// into one unit and one bed.
				this.pendingUri = null;
				ToastUtils.showToast (this, this.getString (R.string.error_parsing_bedcode_uri));
				this.finish();
			}
		}

		else {
			this.barView.setUser (this.getString (R.string.user_offline));
			ToastUtils.showToast (this, this.getString (R.string.permission_denied));
			this.finish();
		}
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public final void onAnonymizeStatusChange (final boolean anonymize) {
		// Unlike the other broadcasts, the anonymise flag goes to every VitalSignsBaseFragment,
		// visible or not.
		super.onAnonymizeStatusChange (anonymize);
		for (Fragment f : this.getFragments2()) {
			if (f != null && f instanceof VitalSignsBaseFragment)
            	((VitalSignsBaseFragment)f).refreshPicker (anonymize);
		}
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public final boolean onHomeItemSelected (MenuItem item) {
		super.onHomeItemSelected (item);
		// Only the R.id.home item finishes the activity; every item is reported as handled.
		if (item.getItemId() == R.id.home) {
			this.finish();
		}

		return true;
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public final void onPatientFormatChange() {
		super.onPatientFormatChange();
		for (final Fragment f : this.getFragments2()) {
			if (f != null && f instanceof VitalSignsBaseFragment && f.isVisible()) {
				// Visible fragments refresh their picker state only while the activity is not
				// anonymised.
				if (!this.anonymized) ((VitalSignsBaseFragment)f).refreshPickerState();
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public final void onDisconnected (final ErrorInfo error) {
		super.onDisconnected (error);
		for (final Fragment f : this.getFragments2()) {
			// Only visible VitalSignsBaseFragments are told about the disconnect.
			if (f != null && f instanceof VitalSignsBaseFragment && f.isVisible())
				((VitalSignsBaseFragment)f).handleDisconnect();
		}
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public final void onLogout (final ErrorInfo error) {
		super.onLogout (error);
		Logger2.verbose (TAG, "onLogout");
		// While the module is busy, a pending-data message is shown with a BarcodeCallbackHandler
		// and fragments are not told the logout is done. Otherwise each visible
		// VitalSignsCallbacks fragment gets onVSLogoutDone; the missing null check is fine because
		// instanceof is false for null.
		if (this.vsModule.busy) {
			this.connectionHelper.showMessage (this.getString (R.string.logout_pending_data), new BarcodeCallbackHandler (16, this));
			return;
		}

		for (final Fragment f : this.getFragments2()) {
			if (f instanceof VitalSignsCallbacks && f.isVisible()) {
				((VitalSignsCallbacks)f).onVSLogoutDone();
			}
		}
	}

	/**
	 * Forwarded to every VitalSignsCallbacks fragment, visible or not, with the error logged as
	 * the string "null" when absent.
	 */
	@Override
	public final void onVSGetAllDatasets (final ArrayList datasets, final ServerError error) {
		Logger2.debug (TAG, String.format ("onVSGetAllDatasets: objError=%s", error == null ? "null" : error));
		for (final Fragment f : this.getFragments2()) {
			if (f != null && f instanceof VitalSignsCallbacks) {
				((VitalSignsCallbacks)f).onVSGetAllDatasets (datasets, error);
			}
		}
	}

	/**
	 * Goes to every listening fragment, including hidden ones, so each can keep its active-dataset
	 * list current.
	 */
	@Override
	public final void onVSGetActiveDatasets (final long timestamp, final ArrayList datasets, final ServerError error) {
		Logger2.debug (TAG, "onVSGetActiveDatasets: objError=" + error);
		for (final Fragment f : this.getFragments2()) {
			if (f != null && f instanceof VitalSignsCallbacks) {
				((VitalSignsCallbacks)f).onVSGetActiveDatasets (timestamp, datasets, error);
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public final void onVSActualDatasetsExpired (final ArrayList datasets, final ServerError error) {
		// Expired datasets are forwarded to every VitalSignsCallbacks fragment, visible or not.
		Logger2.verbose (TAG, "onVSActualDatasetsExpired: error=" + error);
		for (final Fragment f : this.getFragments2()) {
			if (f != null && f instanceof VitalSignsCallbacks) {
				((VitalSignsCallbacks)f).onVSActualDatasetsExpired (datasets, error);
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public final void onVSGetDatasetsReady (final ArrayList datasets, final ServerError error) {
		// Goes only to visible listening fragments, so a hidden fragment does not receive this
		// result.
		for (final Fragment f : this.getFragments2()) {
			if (f != null && f instanceof VitalSignsCallbacks && f.isVisible()) {
				((VitalSignsCallbacks)f).onVSGetDatasetsReady (datasets, error);
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public final void onVSGetAllDatasetParameters (final ArrayList parameters, final ServerError error) {
		// Dataset parameters reach only visible VitalSignsCallbacks fragments.
		Logger2.verbose (TAG, "onVSGetAllDatasetParameters");
		for (final Fragment f : this.getFragments2()) {
			if (f != null && f instanceof VitalSignsCallbacks && f.isVisible()) {
				((VitalSignsCallbacks)f).onVSGetAllDatasetParameters (parameters, error);
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public final void onVSGetParameterValue (final String patientKey, final String datasetId,
											 final String parameterId, final String value, final String text,
											 final String time, final String extra, final ServerError error) {
		Logger2.verbose (TAG, "onVSGetParameterValue");
		// Parameter values are forwarded unchanged to each visible listener.
		for (final Fragment f : this.getFragments2()) {
			if (f != null && f instanceof VitalSignsCallbacks && f.isVisible()) {
				((VitalSignsCallbacks)f).onVSGetParameterValue (patientKey, datasetId, parameterId,
						value, text, time, extra, error);
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public final boolean onVSGetScoreValue (final String scoreId, final String attributeId, final String value,
									  final String text, final String time, final ServerError error) {
		Logger2.verbose (TAG, "onVSGetScoreValue");
		// Fragments' return values are ignored and true is always returned, even when no fragment
		// is visible.
		for (final Fragment f : this.getFragments2()) {
			if (f != null && f instanceof VitalSignsCallbacks && f.isVisible()) {
				((VitalSignsCallbacks)f).onVSGetScoreValue (scoreId, attributeId,
						value, text, time, error);
			}
		}

		return true;
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public final void onVSExistingScoreCalculated (final Style score, final ServerError error) {
		Logger2.verbose (TAG, "onVSExistingScoreCalculated: error=" + error);
		// Delivered to every listening fragment regardless of visibility.
		for (final Fragment f : this.getFragments2()) {
			if (f != null && f instanceof VitalSignsCallbacks) {
				((VitalSignsCallbacks)f).onVSExistingScoreCalculated (score, error);
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public final void onVSEnableDatasetNotification (final String patientKey, final String name,
											   final String flowSheetId, final String notificationId,
											   final String notificationName, final ServerError error) {
		Logger2.verbose (TAG, "onVSEnableDatasetNotification: error=" + error);
		// Notification results go to visible listeners only.
		for (final Fragment f : this.getFragments2()) {
			if (f != null && f instanceof VitalSignsCallbacks && f.isVisible()) {
				((VitalSignsCallbacks)f).onVSEnableDatasetNotification (patientKey, name,
						flowSheetId, notificationId, notificationName, error);
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public final void onVSEnableDatasetComplete (final ServerError error) {
		Logger2.verbose (TAG, "onVSEnableDatasetComplete: error=" + error);
		// Completion is forwarded to every VitalSignsCallbacks fragment, including hidden ones.
		for (final Fragment f : this.getFragments2()) {
			if (f != null && f instanceof VitalSignsCallbacks) {
				((VitalSignsCallbacks)f).onVSEnableDatasetComplete (error);
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public final void onVSDatasetAdded (final String name, final ServerError error) {
		Logger2.verbose (TAG, "onVSDatasetAdded: error=" + error);
		// Added-dataset results reach every listener, visible or not.
		for (final Fragment f : this.getFragments2()) {
			if (f != null && f instanceof VitalSignsCallbacks) {
                ((VitalSignsCallbacks)f).onVSDatasetAdded (name, error);
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public final void onVSActualDatasetDetails (final ItemGroup datasetItem, final ServerError error) {
		Logger2.verbose (TAG, "onVSActualDatasetDetails: error=" + error);
		// Dataset details are forwarded to every listening fragment.
		for (final Fragment f : this.getFragments2()) {
			if (f != null && f instanceof VitalSignsCallbacks) {
				((VitalSignsCallbacks)f).onVSActualDatasetDetails (datasetItem, error);
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public final void onVSDatasetError (final ServerError error) {
		// Dataset errors are broadcast to every listener without being logged.
		for (final Fragment f : this.getFragments2()) {
			if (f != null && f instanceof VitalSignsCallbacks) {
				((VitalSignsCallbacks)f).onVSDatasetError (error);
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public final void onVSActualDatasetEdited (final String patientKey, final String name, final String datasetId,
										 final ServerError error) {
		Logger2.verbose (TAG, "onVSActualDatasetEdited: error=" + error);
		// Edit results go to all listeners, so each can match the dataset id against what it
		// shows.
		for (final Fragment f : this.getFragments2()) {
			if (f != null && f instanceof VitalSignsCallbacks) {
				((VitalSignsCallbacks)f).onVSActualDatasetEdited (patientKey, name, datasetId, error);
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public final void onVSDatasetEdited (final ServerError error) {
		Logger2.verbose (TAG, "onVSDatasetEdited: error=" + error);
		// Forwarded to every VitalSignsCallbacks fragment.
		for (final Fragment f : this.getFragments2()) {
			if (f != null && f instanceof VitalSignsCallbacks) {
				((VitalSignsCallbacks)f).onVSDatasetEdited (error);
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public final void onVSActualDatasetDeleted (final String patientKey, final String name, final String datasetId,
										  final ServerError error) {
		Logger2.verbose (TAG, "onVSActualDatasetDeleted: error=" + error);
		// Deletion results go to every listener, visible or hidden, so each can match the dataset
		// id against what it holds.
		for (final Fragment f : this.getFragments2()) {
			if (f != null && f instanceof VitalSignsCallbacks) {
				((VitalSignsCallbacks)f).onVSActualDatasetDeleted (patientKey, name, datasetId, error);
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public final void onVSActualDatasetAdded (final ServerError error, final String patientKey, final String timestamp) {
		Logger2.verbose (TAG, "onVSActualDatasetAdded: error=" + error);
		// Forwarded to every listener with the patient key and timestamp in the order received.
		for (final Fragment f : this.getFragments2()) {
			if (f != null && f instanceof VitalSignsCallbacks) {
				((VitalSignsCallbacks)f).onVSActualDatasetAdded (error, patientKey, timestamp);
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public final void onVSGetStdDatasetItems (final String patientKey, final ArrayList dataset,
										final ServerError error) {
		Logger2.verbose (TAG, "onVSGetStdDatasetItems: error=" + error);
		// Standard dataset items go to every listening fragment.
		for (final Fragment f : this.getFragments2()) {
			if (f != null && f instanceof VitalSignsCallbacks) {
				((VitalSignsCallbacks)f).onVSGetStdDatasetItems (patientKey, dataset, error);
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public final void onVSScoreCalculated (final Style score, final ServerError error) {
		Logger2.verbose (TAG, "onVSScoreCalculated: error=" + error);
		// Score results go to every listener regardless of visibility.
		for (final Fragment f : this.getFragments2()) {
			if (f != null && f instanceof VitalSignsCallbacks) {
				((VitalSignsCallbacks)f).onVSScoreCalculated (score, error);
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public final void onVSHistory (Intervals history, ServerError error) {
		Logger2.verbose (TAG, "onVSHistory: error=" + error);
		// History intervals go to every VitalSignsCallbacks fragment.
		for (final Fragment f : this.getFragments2()) {
			if (f != null && f instanceof VitalSignsCallbacks) {
				((VitalSignsCallbacks)f).onVSHistory (history, error);
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public final void onVSLogoutDone() {
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public final void onModuleLoaded (final BedInfo bedInfo) {
		Logger2.verbose (TAG, "onBedInfoUpdate: bed=" + bedInfo);
		// The bed info goes to visible listeners only.
		for (final Fragment f : this.getFragments2()) {
			if (f != null && f instanceof VitalSignsCallbacks && f.isVisible()) {
				((VitalSignsCallbacks)f).onModuleLoaded (bedInfo);
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public final void onComplete() {
		Logger2.verbose (TAG, "onDomainRefresh");

		// Only visible VitalSignsCallbacks fragments get onComplete.
		for (final Fragment f : this.getFragments2()) {
			if (f != null && f instanceof VitalSignsCallbacks && f.isVisible()) {
				((VitalSignsCallbacks)f).onComplete();
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public final void onError (final String reason) {
		Logger2.verbose (TAG, "onPatientEdited: patientID=" + reason);
		// The reason string is passed through unchanged to visible listeners.
		for (final Fragment f : this.getFragments2()) {
			if (f != null && f instanceof VitalSignsCallbacks && f.isVisible()) {
				((VitalSignsCallbacks)f).onError (reason);
			}
		}
	}
}
