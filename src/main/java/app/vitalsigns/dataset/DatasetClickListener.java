/*
 * Handles clicks on the history screen, with the action code picking the behavior. Action 0
 * toggles restricted values: it flips showRestricted, rewrites the text of the matching interval
 * cells and flips the third adapter's language flag. Every other code opens the add-dataset screen
 * for the selected patient when the activity grants DATASET_ADD and allows editing that patient,
 * and otherwise shows a no-permission toast.
 */
package app.vitalsigns.dataset;

import android.view.View;
import android.widget.TextView;

import common.ToastUtils;
import app.content.model.DisplayText;
import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.vitalsigns.VSActivity;

public final class DatasetClickListener implements View.OnClickListener
{
	public final int action;
	public final VitalsHistoryFragment owner;

	public DatasetClickListener(VitalsHistoryFragment owner, int action)
	{
		this.action = action;
		this.owner = owner;
	}

	@Override
	public final void onClick(View view)
	{
		switch(action)
		{
			case 0:
				owner.showRestricted = !owner.showRestricted;
				for(int i=0; i< owner.history.intervals.size(); i++)
				{
					DisplayText info = owner.history.getInterval(i);
					// Only intervals whose value is "10" change; interval i maps to child i*2, so
					// interval 3 updates child 6.
					if(!info.value.equalsIgnoreCase("10"))
						continue;
					if(owner.showRestricted)
						((TextView) owner.valuesContainer.getChildAt(i*2))
							.setText(info.separator);
					else
						((TextView) owner.valuesContainer.getChildAt(i*2)).setText("");
				}
				// Flips the adapter's flag and redraws all of its rows.
				owner.adapterThree.preferFirstLanguage = !owner.adapterThree.preferFirstLanguage;
				owner.adapterThree.notifyDataSetChanged();
				break;
			case 1:
				if(owner.activity.hasPermission("DATASET_ADD")
					&& owner.activity.canEditPatient(owner.selectedPatient))
					owner.activity.addDatasetFragment(owner.selectedPatient, owner.dataset);
				else
				{
					VSActivity vsActivity = owner.activity;
					String message = owner.getString(R.string.no_permission);
					ToastUtils.showToast(vsActivity, message);
				}
				break;
			case 2:
				if(owner.activity.hasPermission("DATASET_ADD")
					&& owner.activity.canEditPatient(owner.selectedPatient))
					owner.activity.addDatasetFragment(owner.selectedPatient, owner.dataset);
				else
				{
					VSActivity vsActivity = owner.activity;
					String message = owner.getString(R.string.no_permission);
					ToastUtils.showToast(vsActivity, message);
				}
				break;
			default:
				if(owner.activity.hasPermission("DATASET_ADD")
					&& owner.activity.canEditPatient(owner.selectedPatient))
					owner.activity.addDatasetFragment(owner.selectedPatient, owner.dataset);
				else
				{
					VSActivity vsActivity = owner.activity;
					String message = owner.getString(R.string.no_permission);
					ToastUtils.showToast(vsActivity, message);
				}
		}
	}
}
