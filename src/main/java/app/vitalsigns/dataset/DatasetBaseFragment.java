/*
 * Abstract base for a dataset entry screen that keeps the edited parameters, the dataset and its
 * group, and turns server results into toasts and navigation. Success results for add, edit and
 * delete go through closeOk, which hides the progress view and keyboard and then runs
 * cancelPressed. So every successful close triggers back navigation and records any pending
 * DATASET event with reason CANCEL; failures only hide the progress view. dismiss instead trims
 * the resource module's upload queue down to its head entry and records reason BACK. Upload
 * progress fills a bar in steps of 100 per upload, and subclasses supply saving, value setting,
 * reset and view setup.
 */
package app.vitalsigns.dataset;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.analytics.recorder.EventRecorder;
import app.analytics.recorder.Recorder;
import app.archive.Logger2;
import app.clicks.MultiTypeHandler;
import app.collections.ViewUtils;
import app.util.ToastUtils;
import app.content.model.ItemGroup;
import app.content.model.Measurement;
import app.content.model.ScheduledItem;
import app.dataset.details.CallbackHolder;
import app.dialog.DialogType;
import app.dispatch.CommandDispatcher;
import chart2.ArrayUtils;
import app.error.ServerError;
import app.fennelia.ui.CallbackDispatcher;
import app.fennelia.ui.DispatchListener;
import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.resource.ResourceModule;
import com.dorsaza.commonlib.analytics.model.Event;
import com.dorsaza.commonlib.analytics.schema.Tag;
import com.dorsaza.commonlib.ui.ChromeProgressBar;
import ui.validation.ValidationListener;

import java.util.ArrayList;
import java.util.Locale;

public abstract class DatasetBaseFragment extends DomainRefreshFragment implements ValidationListener
{
	/**
	 * Parameters of the dataset being edited; getDatasetParamValues prints them and
	 * onVSGetScoreValue searches them by id.
	 */
	public final ArrayList<Measurement> datasetParams = new ArrayList<Measurement>();
	public ScheduledItem dataset;
	public ItemGroup patient  = null;
	/**
	 * Read only by the deleted and edited callbacks, which show their confirmation message only
	 * while this is true.
	 */
	public boolean pendingConfirm = false;

	/**
	 * Stays null unless a subclass assigns it; while null, showProgress only logs a warning and
	 * hideProgress does nothing.
	 */
	public View progressView = null;
	/**
	 * Looked up in onCreateView; onPictureTaken uses it without a null check, so a picture must
	 * not arrive before the view is created.
	 */
	public ResourceModule resourceModule = null;
	public ChromeProgressBar progressBar = null;
	/**
	 * Upload counters start at -1 as unset; onUploadProgressChange treats currentUpload as 1-based
	 * and needs queueSize 0 before it resets.
	 */
	public int queueSize = -1;
	public int currentUpload = -1;
	public int totalUploads = -1;

	public static final int DEFAULT_STATE = 0;

	public abstract boolean canSave();
	public abstract void setItemValue(int index, String value);
	public abstract void resetDataset();
	public abstract void initViews();
	public abstract void refreshDatasets();

	/**
	 * Success exit path: the keyboard is hidden only while the activity is attached, then
	 * cancelPressed pops the screen.
	 */
	public void closeOk()
	{
		Logger2.verbose("h", "closeOK");
		hideProgress();
		if(activity!=null)
			activity.hideKeyboard();
		cancelPressed();
	}

	@Override
	public void onVSDatasetError(ServerError err)
	{
		ViewUtils.logValue(err, "onVSDatasetDeleted: error=", "h");
		// A null error means the delete was accepted and the screen closes; with an error it stays
		// open with the progress view hidden.
		if(err==null)
		{
			ToastUtils.showToast(activity, getString(R.string.DELETE_ACCEPTED));
			closeOk();
		}
		else
		{
			ToastUtils.showToast(activity, err.formatMessage());
			hideProgress();
		}
	}

	@Override
	public void onVSDatasetAdded(String info, ServerError err)
	{
		ViewUtils.logValue(err, "onVSDatasetAdded: error=", "h");
		String mgs = (err==null)
			? getString(R.string.Insert_accepted)
			: err.formatMessage();

		// The toast is skipped while detached, but closeOk still runs on success.
		if(activity!=null)
			ToastUtils.showToast(activity, mgs);
		if(err==null)
			closeOk();
		else
		{
			hideProgress();
			if(activity!=null)
				activity.hideKeyboard();
		}
	}

	@Override
	public void onVSDatasetEdited(ServerError err)
	{
		ViewUtils.logValue(err, "onVSDatasetEdited: error=", "h");
		String mgs = (err==null)
			? getString(R.string.Insert_accepted)
			: err.formatMessage();

		// Unlike onVSDatasetAdded, the activity is passed to the toast without a null check.
		ToastUtils.showToast(activity, mgs);
		if(err==null)
			closeOk();
		else
		{
			hideProgress();
			if(activity!=null)
				activity.hideKeyboard();
		}
	}

	/**
	 * Builds one debug entry per parameter, taking id from rangeNote and label from sdId:
	 * rangeNote 7, sdId HR and value 80 give "{id=7, label=HR, value=80} ". A failing item adds an
	 * error marker and the loop goes on; an empty list returns "" and logs a debug note.
	 */
	public final String getDatasetParamValues()
	{
		StringBuilder ret= new StringBuilder();
		for(int i = 0 ; i< datasetParams.size() ; i++)
		{
			Measurement item = datasetParams.get(i);
			try
			{
				ret.append("{id=" +item.rangeNote + ", label=" +item.sdId + ", value=" +item.value + "} ");
			}
			catch(Exception e)
			{
				Logger2.error("h", "getActualDatasetParamValues: exception: "+e.getMessage());
				ret.append("{item error: "+e.getMessage()+"}");
			}
		}
		if(ret.toString().isEmpty())
			Logger2.debug("h", "getActualDatasetParamValues: DEBUG: no data. Is it correct?");
		return ret.toString();
	}

	@Override
	public final void bindActions()
	{
		super.bindActions();
		if(activity != null)
		{
			// Shows the long-click hint with a DispatchListener carrying code 4 and this fragment.
			activity.connectionHelper.showMessage(getString(R.string.DATASET_GROUP_LIST_LONG_CLICK_MSG), new DispatchListener(4, this));
		}
	}

	/**
	 * Prefers the group name, then the dataset name, and falls back to "--" when neither is set.
	 */
	public final String getDisplayName()
	{
		if(patient!=null && patient.name !=null)
			return patient.name;

		if(dataset!=null && dataset.name !=null)
			return dataset.name;

		return "--";
	}

	@Override
	public void onPictureTaken(Bitmap result)
	{
		super.onPictureTaken(result);
		Logger2.verbose("h", "onPictureTaken");
		// Registers this fragment on the resource module; dismiss clears the link again.
		resourceModule.datasetFragment = this;
	}

	public final void bindProgressBar(View view)
	{
		// Must run before any upload progress arrives, since onUploadProgressChange uses
		// progressBar without a null check.
		progressBar = view.findViewById(R.id.dataset_progress_bar);
		progressBar.setProgressColor(getResources().getColor(R.color.progressbar_bar));
		progressBar.setBackgroundColor(getResources().getColor(R.color.progressbar_background));
	}

	public void showProgress()
	{
		if(progressView != null)
			progressView.setVisibility(View.VISIBLE);
		else
			Logger2.warn("h", "showProgress: WARN: no view!");
	}

	public void hideProgress()
	{
		if(progressView != null)
			progressView.setVisibility(View.GONE);
	}

	public void dismiss()
	{
		Logger2.verbose("h", "dismiss");
		// With no module, only the analytics event below is recorded.
		if(resourceModule !=null)
		{
			resourceModule.datasetFragment = null;
			int qSize = resourceModule.getUploadQueueSize();
			// Removes entries from the tail down to index 1 under the queue's lock, so only the
			// head entry stays: a queue of 4 loses indices 3, 2 and 1. Going backwards keeps the
			// remaining indices valid during removal.
			if(qSize>1)
			{
				synchronized(resourceModule.uploadQueue)
				{
					for(int i=qSize-1;i>0; i--)
					{
						resourceModule.uploadQueue.remove(i);
					}
				}
			}
			int qSize2 = resourceModule.getUploadQueueSize();
			Logger2.debug("ResourceModule", String.format(Locale.getDefault(),
					"clearPendingUploads: queue size before=%d, after=%d", qSize, qSize2));
		}

		// takeEvent can return null when no DATASET event is pending; then nothing is recorded.
		Event ev = ((Recorder) EventRecorder.instance.get()).takeEvent("DATASET");
		if(ev!=null)
		{
			ev.addTag(Tag.REASON, "BACK");
			ev.addMeasure("DATASET_ABORTED_CNT", 1);
			EventRecorder.recordEvent(ev);
		}
	}

	public final void cancelPressed()
	{
		Logger2.verbose("h", "cancelPressed");
		// Goes through the activity's back dispatcher, so registered back callbacks run as for a
		// back press.
		if(getActivity()!=null)
			getActivity().getOnBackPressedDispatcher().onBackPressed();

		Event ev = ((Recorder) EventRecorder.instance.get()).takeEvent("DATASET");
		if(ev!=null)
		{
			ev.addTag(Tag.REASON, "CANCEL");
			ev.addMeasure("DATASET_ABORTED_CNT", 1);
			EventRecorder.recordEvent(ev);
		}
	}

	/**
	 * Returns true on a server error or a null code. Otherwise a parameter whose id matches
	 * sdItemCode, ignoring case, decides by its type: types 1 and 8 must parse as double, type 3
	 * as int, type 4 must be true, false, 0 or 1, and the other listed types accept anything. No
	 * match, or an exception while checking, ends in false.
	 */
	@Override
	public boolean onVSGetScoreValue(String sdItemCode, String val, String b, String c,String seq, ServerError err)
	{
		super.onVSGetScoreValue(sdItemCode, val, b, c, seq, err);
		if(err!=null)
			return true;

		if(sdItemCode!=null)
		{
			for(Measurement item : datasetParams)
			{
				try
				{
					if(item.id==null || !item.id.equalsIgnoreCase(sdItemCode))
						continue;
					// switch on the ordinal of the item's value type
					switch(ArrayUtils.decrementChecked(ViewUtils.typeOf(item.typeCode)))
					{
						case 0:
						case 2:
						case 5:
						case 6:
						case 7:
						case 9:
						case 10:
						case 11:
						case 12:
						case 13:
						case 14:
							return true;
						case 1:
						// "3.5" passes this check and "abc" fails it.
						case 8:
							try
							{
								Double.parseDouble(val);
								return true;
							}
							catch(Exception e)
							{
								Logger2.verbose("h", "onVSGetScoreValue error on value "+ val+" expected type "+ViewUtils.typeName(ViewUtils.typeOf(item.typeCode)));
								return false;
							}
						case 3:
							// "12" passes, while "3.5" fails because it is not an int.
							try
							{
								Integer.parseInt(val);
								return true;
							}
							catch(Exception e)
							{
								Logger2.verbose("h", "onVSGetScoreValue error on value "+ val+" expected type "+ViewUtils.typeName(ViewUtils.typeOf(item.typeCode)));
								return false;
							}
						case 4:
							if(val.equalsIgnoreCase("true") || val.equalsIgnoreCase("false")|| val.equalsIgnoreCase("0"))
								return true;
							else if(val.equalsIgnoreCase("1"))
								return true;
							else
								return false;
						// continue applies to the for loop, so an unlisted type moves on to the
						// next parameter with the same id.
						default:
							continue;
					}
				}
				catch(Exception e)
				{
					ViewUtils.logMessage("onVSGetScoreValue error: ", e.getMessage(), "h");
					// Any exception leaves the loop and so ends in the final return false.
					break;
				}
			}
			return false;
		}
		return true;
	}

	public final void onUploadProgressChange(int p)
	{
		// Each finished upload counts 100 units: the second upload at 40 gives (2-1)*100+40 = 140.
		int totalProg = (currentUpload -1)*100 + p;
		String.format(Locale.getDefault(), "onUploadProgressChange: progress=%d, qSz=%d, current=#%d, progress=%d, max=%d",
			p, queueSize, currentUpload, totalProg, progressBar.getMaxProgress());
		progressBar.setProgress(totalProg);
		// Resets only with an empty queue and a full bar, such as max 300 with the third upload at
		// 100; posting to the main looper runs resetDataset on the main thread whichever thread
		// reports progress.
		if(queueSize==0 && totalProg==progressBar.getMaxProgress())
			new Handler(Looper.getMainLooper()).post(()-> resetDataset());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// activity must be non-null here; the module is looked up before the super view is built.
		resourceModule = (ResourceModule) activity.serviceHelper.service.moduleRegistry.getModule("Resource");
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public final void handleDisconnect()
	{
		Logger2.verbose("h", "onVSDisconnect");
		if(this.activity != null)
		{
			// Closes any current dialog first, then shows the disconnection dialog with two button
			// labels and a CallbackHolder carrying code 3 and this fragment.
			CallbackHolder button = new CallbackHolder(3, DatasetBaseFragment.this);
			activity.connectionHelper.dismissCurrent();
			activity.connectionHelper.showDialog(DialogType.DISCONNECTION_INFO, this.getContext().getString(R.string.DATASET_CLOSE), button, this.getContext().getString(android.R.string.ok), this.getContext().getString(R.string.app_not_allowed_button));
		}
	}

	@Override
	public final void onVSActualDatasetDeleted(String patientId, String patientLabel, String datasetId, ServerError err)
	{
		super.onVSActualDatasetDeleted(patientId, patientLabel, datasetId, err);
		// Confirms only while pendingConfirm is set and the saved id matches patient.id.
		// patient.id must be non-null here, or equalsIgnoreCase throws.
		if(err==null && pendingConfirm && patient!=null && patient.id.equalsIgnoreCase(datasetId) && activity!=null)
			activity.connectionHelper.showMessage(this.getString(R.string.questionnaire_saved), new CallbackDispatcher(3, this));
	}

	@Override
	public final void onVSActualDatasetEdited(String patientId, String patientLabel, String datasetId, ServerError err)
	{
		super.onVSActualDatasetEdited(patientId, patientLabel, datasetId, err);
		if(err==null && pendingConfirm && patient!=null && patient.id.equalsIgnoreCase(datasetId) && activity!=null)
			activity.connectionHelper.showMessage(this.getString(R.string.questionnaire_updated), new CommandDispatcher(3, this));
	}

	@Override
	public final void onVSEnableDatasetNotification(String patientId, String patientLabel, String resultDatasetId, String msg, String actionUrl, ServerError err)
	{
		super.onVSEnableDatasetNotification(patientId, patientLabel, resultDatasetId, msg, actionUrl, err);
		// dataset must be non-null here; the validation message shows only for this dataset's id
		// and a non-empty msg.
		if(err == null
			&& dataset.id.equalsIgnoreCase(resultDatasetId)
			&& !ToastUtils.isEmpty(msg)
			&& activity!=null)
			activity.connectionHelper.showMessage(getString(R.string.questionnaire_validation), new MultiTypeHandler(2, this));
	}
}
