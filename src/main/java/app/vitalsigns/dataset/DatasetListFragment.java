/*
 * Shows a selected patient's datasets in a vertical list under a header for that patient. The view
 * starts with the list hidden and a loading bar shown. refreshDatasets empties the list and starts
 * a DatasetRefreshTask on a new thread, and onVSGetAllDatasets fills the same list, redraws it and
 * swaps the loading bar for the list. A notification for the same patient starts another refresh,
 * and errors appear as toasts.
 */
package app.vitalsigns.dataset;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.archive.Logger2;
import app.collections.ViewUtils;
import common.ToastUtils;
import app.content.model.ReminderSetting;
import app.error.ServerError;
import app.list2.SwitchRowAdapter;
import app.vitalsigns.DatasetRefreshTask;
import com.google.android.material.datepicker.PatientHeader;
import com.dorsaza.app.digistatmobile.R;
import core.DomainItemContainer;

import java.util.ArrayList;

public class DatasetListFragment extends DomainRefreshFragment
{
	public ProgressBar loadingBar = null;
	public RecyclerView recyclerView = null;
	public LinearLayoutManager layoutManager = null;
	public SwitchRowAdapter adapter = null;
	/**
	 * Created in onCreateView and shared with adapter.rows, so later code clears and fills it in
	 * place rather than replacing it.
	 */
	public ArrayList datasets;

	public static final int DEFAULT_STATE = 0;

	//------------------
	//   INITIALIZATION
	//------------------

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Logger2.debug("j", "onCreateView");

		View view = inflater.inflate(R.layout.fragment_list_dataset, container, false);

		datasets = new ArrayList<ReminderSetting>();
		recyclerView = view.findViewById(R.id.list_d_list_3);
		loadingBar = (ProgressBar) view.findViewById(R.id.dataset_group_loading);
		// Stays hidden, with the loading bar shown, until onVSGetAllDatasets succeeds.
		recyclerView.setVisibility(View.INVISIBLE);
		loadingBar.setVisibility(View.VISIBLE);

		adapter = new SwitchRowAdapter();
		adapter.rows = datasets;
		adapter.listener = new DatasetListCallback(this);

		FragmentActivity hostActivity = getActivity();
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(hostActivity);
		layoutManager.setOrientation(RecyclerView.VERTICAL);
		layoutManager.setAutoMeasureEnabled(true);
		recyclerView.setLayoutManager(layoutManager);
		ViewUtils.setupRecyclerView(recyclerView);
		recyclerView.setHasFixedSize(false);
		recyclerView.setAdapter(adapter);

		// Without a selected patient no fetch starts and no header is shown, so the loading bar
		// stays visible.
		if(selectedPatient != null)
		{
			refreshDatasets();
			datePicker = new PatientHeader(view);
			// An anonymized service shows only the item; otherwise the full patient is shown in
			// the activity's format.
			if(activity.serviceHelper.service.isAnonymized())
				datePicker.showItem(selectedPatient.item, activity.serviceHelper.service.isAnonymized());
			else
				datePicker.showPatient(getContext(), activity.patientFormat, new DomainItemContainer(selectedPatient.item));
		}
		return view;
	}

	@Override
	public final void onPrepareOptionsMenu(Menu menu)
	{
		// Hides the info, logout and settings entries before the super call runs.
		menu.findItem(R.id.menu_main_info).setVisible(false);
		menu.findItem(R.id.menu_main_logout).setVisible(false);
		menu.findItem(R.id.menu_main_settings).setVisible(false);
		super.onPrepareOptionsMenu(menu);
	}

	public final void refreshDatasets()
	{
		// Does nothing while detached; otherwise stale rows are cleared and redrawn before the
		// fetch starts on a new thread.
		if(activity != null)
		{
			datasets.clear();
			if(adapter != null)
				adapter.notifyDataSetChanged();

			// VS patient dataset methods -------------------------------------
			Logger2.verbose("VSActivity", "refreshAllDatasetsAsync: patient=" + selectedPatient);
			new Thread(new DatasetRefreshTask(activity, selectedPatient, 0)).start();
		}
	}

	//------------------
	//   ACTIONS
	//------------------

	@Override
	public final void bindActions()
	{
		super.bindActions();
		if(activity != null)
		{
			activity.connectionHelper.showMessage(getString(R.string.DATASET_GROUP_LIST_LONG_CLICK_MSG), new DatasetConfirmListener(4, this));
		}
	}

	@Override
	public final void onVSGetAllDatasets(ArrayList datasets, ServerError err)
	{
		super.onVSGetAllDatasets(datasets, err);
		ViewUtils.logValue(err, "onVSGetAllDatasets: err=", "j");
		// On error the list stays hidden and the loading bar stays shown.
		if(err != null)
		{
			ToastUtils.showToast(getActivity(), err.formatMessage());
			return;
		}

		this.datasets.clear();
		// Each element is cast to ReminderSetting, so any other element type throws
		// ClassCastException.
		for(var i = 0 ; i< datasets.size() ; i++)
			this.datasets.add((ReminderSetting) datasets.get(i));

		if(adapter != null)
			adapter.notifyDataSetChanged();
		recyclerView.setVisibility(View.VISIBLE);
		loadingBar.setVisibility(View.GONE);
	}

	@Override
	public final void onVSEnableDatasetNotification(final String patientId, final String patientLabel, final String datasetId, final String datasetLabel, final String commandId, final ServerError err)
	{
		super.onVSEnableDatasetNotification(patientId, patientLabel, datasetId, datasetLabel, commandId, err);
		// Refreshes only for the selected patient, comparing ids without regard to case.
		if(err == null // order of condition is important
			&& selectedPatient != null
			&& selectedPatient.item.patient.id.equalsIgnoreCase(patientId))
			refreshDatasets();
	}

	@Override
	public final void onVSEnableDatasetComplete(ServerError err)
	{
		Logger2.debug("j", "onVSEnableDatasetComplete: error="+err);
		// Success has no visible effect here; only errors are toasted.
		if(err!=null)
		{
			ToastUtils.showToast(getActivity(), "Error: "+err);
		}
	}
}
