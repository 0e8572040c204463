/*
 * Combines a text field with a drop-down button, so the user either types free text or picks an
 * item from a ListPopupWindow anchored under the view. Picking an item turns it into text through
 * the ItemSelector and records its index as the current selection; any later typing by the user
 * clears that selection. Every text change reports to the OnChangeListener, as onSelect while a
 * selection is held and as onInput otherwise. mbolInternalChange marks text written by the code so
 * the watcher keeps the selection.
 */
package com.dorsaza.commonlib.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;

import androidx.annotation.Nullable;

import com.dorsaza.app.digistatmobile.R;

@SuppressWarnings("unused")
public class UMSOpenList<T> extends FrameLayout implements AdapterView.OnItemClickListener {
	private View mviewRoot;
	private EditText mviewEditor;
	private ImageView mviewBtn;
	private ListPopupWindow mviewPopup;

	/**
	 * True only while this class writes the editor's text, telling the watcher not to drop the
	 * selection.
	 */
	private boolean mbolInternalChange = false;

	private ListAdapter mobjAdapter = null;
	/**
	 * Null while the text is free input; only choose sets it to a value.
	 */
	private Selection mobjSelection = null;

	OnChangeListener mobjOnChange;
	/**
	 * Turns an adapter item into editor text; choose requires it.
	 */
	ItemSelector<T> mobjSelector;

	public UMSOpenList(Context context) {
		super(context);

		init();
	}

	public UMSOpenList(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public UMSOpenList(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		init();
	}

	private void init() {
		mviewRoot = inflate(getContext(), R.layout.ums_cmp_open_list, this);
		mviewPopup = new ListPopupWindow(getContext());
		mviewPopup.setAnchorView(this);
		// Modal, so the popup receives all touch and key input until it is dismissed.
		mviewPopup.setModal(true);
		mviewPopup.setOnItemClickListener(this);

		mviewEditor = mviewRoot.findViewById(R.id.id_frm_editor);
		mviewEditor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		mviewEditor.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				// typing by the user drops the chosen item
				if(!mbolInternalChange) {
					mobjSelection = null;
				}

				// Runs after every change, including internal ones, so choose and setText also
				// notify.
				notifyChange();
			}
		});

		mviewBtn = mviewRoot.findViewById(R.id.id_frm_button);
		mviewBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mviewPopup.show();
			}
		});
	}

	// internal ===================================================================================
	private void notifyChange() {
		if(mobjOnChange != null) {
			if(mobjSelection != null) {
				mobjOnChange.onSelect(mobjSelection.index, mobjSelection.text);
			} else {
				mobjOnChange.onInput(mviewEditor.getText().toString());
			}
		}
	}
	// --------------------------------------------------------------------------------------------
	public void choose(int selected) {
		// Both an adapter and a selector must be set first, otherwise choose throws
		// IllegalStateException.
		if(mobjAdapter == null || mobjSelector == null) {
			throw new IllegalStateException("selection with no data");
		}

		if(selected >= 0) {
			try {
				mbolInternalChange = true;
				Object item = mobjAdapter.getItem(selected);
				// The cast to T is unchecked, so the item's actual type is not verified here.
				String text = mobjSelector.select((T) item);

				// The selection is stored before setText so the watcher's notifyChange reports
				// onSelect with this index and text rather than onInput.
				mobjSelection = new Selection();
				mobjSelection.text = text;
				mobjSelection.index = selected;

				mviewEditor.setText(text);
			} finally {
				// Reset in finally so an exception from the adapter or selector cannot leave later
				// user typing treated as internal.
				mbolInternalChange = false;
			}
		} else {
			// A negative index clears the selection but leaves the text unchanged and sends no
			// notification.
			mobjSelection = null;
		}
	}

	public EditText getEditor() {
		return mviewEditor;
	}

	public ImageView getImageView() {
		return mviewBtn;
	}

	public int getSelectedIndex() {
		if(mobjSelection != null) {
			return mobjSelection.index;
		}

		return -1;
	}

	public T getSelectedItem() {
		if(mobjSelection != null) {
			// Reads the adapter again by the stored index, so the result reflects the adapter's
			// current contents, not the item seen when choose ran.
			return (T) mobjAdapter.getItem(mobjSelection.index);
		}

		return null;
	}

	public String getText() {
		return mviewEditor.getText().toString();
	}

	@Override  // AdapterView.OnItemClickListener
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		// The clicked position is used directly as the adapter index.
		choose(i);
		mviewPopup.dismiss();
	}

	public void setAdapter(@Nullable ListAdapter adapter) {
		mobjAdapter = adapter;
		mviewPopup.setAdapter(adapter);
	}

	public void setItemSelector(ItemSelector<T> selector) {
		mobjSelector = selector;
	}

	public void setOnChangeListener(OnChangeListener listener) {
		mobjOnChange = listener;
	}

	public void setText(String text) {
		// The flag keeps any current selection, so the listener receives onSelect with the stored
		// index and text even when the new text differs.
		mbolInternalChange = true;
		mviewEditor.setText(text);
		mbolInternalChange = false;
	}
	// inner types ================================================================================
	private static class Selection {
		String text;
		int index;
	}
	// public types ===============================================================================
	public interface ItemSelector<T> {
		String select(T item);
	}

	public interface OnChangeListener {
		void onInput(String text);
		void onSelect(int index, String text);
	}
	// ============================================================================================
}
