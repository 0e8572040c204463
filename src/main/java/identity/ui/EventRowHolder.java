package identity.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.archive.Logger2;
import app.error.ErrorInfo;
import app.ui.dispatch.DeviceInfo;
import app.util.ToastUtils;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.identity.IDActivity;
import com.dorsaza.app.digistatmobile.modules.identity.IDModule;

import java.util.ArrayList;

/**
 * Device search of the identity screen: the typed text is sent to the server a page of 20 devices
 * at a time, the list loads the next page as it is scrolled, and a tapped device becomes the
 * activity's device for the device confirm screen.
 */
public class EventRowHolder extends DialogFragment implements TextView.OnEditorActionListener {
    public static final int PAGE_SIZE = 20;

    public EditText searchField = null;
    public RecyclerView resultList = null;
    public final ArrayList<DeviceInfo> devices = new ArrayList<>();
    public int pageIndex = 0;
    public boolean loading = false;
    public boolean endReached = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.id_search_device, container, false);
        this.searchField = view.findViewById(R.id.search_device_text);
        this.searchField.setOnEditorActionListener(this);
        this.resultList = view.findViewById(R.id.search_device_results);
        this.resultList.setLayoutManager(new LinearLayoutManager(getContext()));
        this.resultList.setAdapter(new DeviceRowAdapter(this));
        this.resultList.addOnScrollListener(new SearchResultScrollListener(this));
        return view;
    }

    /** A search key starts a new search from the first page. */
    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId != EditorInfo.IME_ACTION_SEARCH) {
            return false;
        }
        String text = this.searchField.getText().toString().trim();
        if (text.isEmpty()) {
            ToastUtils.showToast(getActivity(), getString(R.string.error_empty_search_query));
            return true;
        }
        this.devices.clear();
        this.resultList.getAdapter().notifyDataSetChanged();
        this.pageIndex = 0;
        this.endReached = false;
        this.loading = true;
        loadPage(text);
        return true;
    }

    /** Asks the identity module for the devices of the current page that match the text. */
    public final void loadPage(String text) {
        IDActivity activity = (IDActivity) getActivity();
        IDModule module = activity != null ? activity.getModule() : null;
        if (module == null) {
            Logger2.warn("IDSearchDeviceFragment", "loadPage: WARN: module is null!");
            this.loading = false;
            return;
        }
        module.searchDevices(text, this.pageIndex * PAGE_SIZE);
    }

    /** Adds a page of found devices; a short page means there are no more. */
    public final void onDeviceSearch(ErrorInfo error, ArrayList items) {
        this.loading = false;
        if (getActivity() == null) {
            return;
        }
        if (error != null) {
            ToastUtils.showToast(getActivity(), error.formatMessage());
            return;
        }
        this.endReached = items.size() < PAGE_SIZE;
        for (Object item : items) {
            this.devices.add((DeviceInfo) item);
        }
        if (this.resultList != null) {
            this.resultList.getAdapter().notifyDataSetChanged();
        }
    }

    /** The tapped device is taken and the device confirm screen comes back. */
    public final void selectDevice(DeviceInfo device) {
        IDActivity activity = (IDActivity) getActivity();
        if (activity == null) {
            return;
        }
        Logger2.verbose("IDSearchDeviceFragment", "selectDevice: " + device);
        activity.setDevice(device);
        activity.setSearchDeviceFragment(null);
        dismiss();
        activity.resetSearchDevice();
    }

    /** Rows of the found devices: name over serial. */
    public static final class DeviceRowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public final EventRowHolder owner;

        public DeviceRowAdapter(EventRowHolder owner) {
            this.owner = owner;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            return new RecyclerView.ViewHolder(row) { };
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            DeviceInfo device = this.owner.devices.get(position);
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(device.getName());
            ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(device.getSerial());
            holder.itemView.setOnClickListener(view -> this.owner.selectDevice(device));
        }

        @Override
        public final int getItemCount() {
            return this.owner.devices.size();
        }
    }
}
