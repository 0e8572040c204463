/*
 * Handles clicks for a TextParamRow, choosing its behaviour from the action code given at
 * construction. Code 0 passes the parameter's resolved type and id to the row's listener, if one
 * is set. Code 1 clears the device parameter and empties the shown texts and the stored value and
 * index. Any other code shows a hint toast.
 */
package app.ui.rows;

import com.dorsaza.app.digistatmobile.R;

import android.view.View;

import app.collections.ViewUtils;
import common.ToastUtils;

final class RowClickListener implements View.OnClickListener {
	private final int action;
	private final TextParamRow owner;

	RowClickListener( final TextParamRow o, final int i) {
		action = i;
		owner = o;
	}

	@Override
	public void onClick( final View v) {
		switch( action) {
			case 0: {
				// resolve score ID
				if( owner.listener != null) {
					final int typeId = ViewUtils.typeOf( owner.parameter.typeCode);
					final String scoreId = owner.parameter.id;
					owner.listener.setItemValue( typeId, scoreId);
				}
				break;
			}

			case 1: {
				owner.clearDeviceParam(); // clear current device parameter
				if (owner.elapsedText != null) {
					owner.elapsedText.setVisibility(View.GONE);
					owner.elapsedText.setText("");
				}
				owner.editor.setText("");
				owner.valueView2.setText("");
				owner.setLastValue("");
				owner.setLastIndex("");
				break;
			}

			default: {
				ToastUtils.showToast( owner.controller.getHostContext(), owner.controller.getHostString( R.string.attack_hint));
				break;
			}
		}
	}
}
