package device;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;

import app.archive.Logger2;
import app.scan2.BedCount;
import app.ui.util2.FileUtils;

import alarm.AlarmEvent;

import com.dorsaza.app.digistatmobile.R;
import core.BaseDomainItem;
import core.BedInfo;
import core.DomainItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

/**
 * devices is keyed by Device.getKey, so a device with an equal key replaces the earlier one. Null
 * devices are logged and dropped. getDevicesList and getAlarmedDevicesList clear and refill the
 * same field lists on every call, so a list held from an earlier call changes too. The alarmed
 * list also takes flagged devices below alert level, and countNotAlarmed counts its non-infusion
 * entries. findBedById returns null for a null or empty id, and otherwise returns the first match.
 */
public final class Bed extends BaseDomainItem {
    public AlarmInfo status = new AlarmInfo(); public final LinkedHashMap<String, Device> devices = new LinkedHashMap<>(); public final ArrayList<Device> deviceList = new ArrayList<>(); public final ArrayList<Device> alarmedDevices = new ArrayList<>(); public String details = "";
    public int index = 0;
    /** The alarms, warnings and events of the bed's detail screen. */
    public final ArrayList<Object> alarms = new ArrayList<>(), warnings = new ArrayList<>(), events = new ArrayList<>();
    /** The number of alarmed devices that the server reports for the bed. */
    public int deviceAlarmCount = 0;
    /**
     * A pending alarm with a delay of 0 never counts. Otherwise it lasts delayMinutes from
     * startTime in seconds, e.g. start 1000 with 5 minutes lasts until 1300.
     */
    public boolean disconnected = false; public AlarmEvent pendingAlarm = null; public BedCount patientInfo = null; public boolean active = false;
    public Bed(DomainItem info) { super(info); new ArrayList<>(); }
    public final void addDevice(Device deviceToAdd) { if (deviceToAdd == null) { Logger2.warn("a", "addDevice: objDevice is null!"); return; } synchronized (this.devices) { devices.put(deviceToAdd.getKey(), deviceToAdd); } }
    /** Gets the correct text to display to the user depending on the bed's status. */
    public final String getStatusText(Context context) { BedInfo bedData = this.item.bed; if (bedData==null) { Logger2.warn("a", "getText: WARN: bedData is null!"); return ""; }
        // ERROR and INFO share one message. SHUTDOWN, LINK and HIDE give an empty string, and so
        // does a null bed.
        switch (status.getLevel()) {
            case ERROR: case INFO: return String.format(context.getString(2131952375), bedData.name);
            case BELL: return String.format(context.getString(2131952364), bedData.name);
        }
        return "";
    }
    /** Gets the priority code which corresponds to the status. */
    public final int getPriorityCode() { switch (status.getLevel()) {
        // Any level not listed here, such as LINK, ranks 200.
        case INFO: return 300;
        case ERROR: return 400;
        case BELL: return 500;
    } return 200; }
    /** Gets the details text, one entry per line. */
    public final String getDetailsText() { if (this.details == null) { return ""; } StringBuilder sb = new StringBuilder(); String[] parts = this.details.split(";"); for (int i=0; i < parts.length; i++) { if (!parts[i].isEmpty()) { sb.append(parts[i]); if (i != parts.length - 1) { sb.append(System.lineSeparator()); } } } return sb.toString(); }
    /** Returns a string description of the object. */
    @Override public final String toString() { return String.format("{id: %s, disconnected: %s, status: %s, objPatient: %s}", item.hasBed() ? item.bed.id : "", disconnected, status, item.hasPatient() ? item.patient : ""); }
    /**
     * Returns the number of alarmed devices which are not infusion devices.
     * @return The number of valid alarmed devices.
     */
    public final int countNotAlarmed() { int alarmed = 0; for (Device devAlarmed : getAlarmedDevicesList()) { if (!devAlarmed.isInfusion()) { alarmed++; } } return alarmed; }
    /**
     * Loops the device array and extracts (only) those with an alarm condition or flagged.
     * @return The list of the alarmed devices.
     */
    public final ArrayList<Device> getAlarmedDevicesList() { alarmedDevices.clear(); for (Device objDevice : getDevicesList()) { if (objDevice != null && (objDevice.status.isAlertLevel() || objDevice.flagged)) { this.alarmedDevices.add(objDevice); } }
        Logger2.verbose("a", String.format(java.util.Locale.getDefault(), "getAlarmedDevicesList: list size: %d", alarmedDevices.size()));
        return this.alarmedDevices;
    }
    /**
     * Refills the device list from the device map and returns it.
     * @return The list of devices.
     */
    public final ArrayList<Device> getDevicesList() { deviceList.clear(); synchronized (this.devices) { if (devices.isEmpty()) { Logger2.debug("a", "getDevicesList: DEBUG: mapDevices is empty!"); } for (Device objDevice : devices.values()) { if (objDevice != null) { this.deviceList.add(objDevice); } } } return this.deviceList; }
    /** Gets the notification sound associated to the current status. */
    public final Uri getNotificationSound(int led, boolean isNightMode) {
        String soundType = "alarm";
        // BELL and the remaining levels keep "alarm". INFO becomes "low" in night mode.
        switch (status.getLevel()) {
            case INFO: soundType = "info";
            if (isNightMode) { soundType = "low"; } break;
            case ERROR: soundType = "warning"; break;
            default: break;
        }
        // For example, ERROR with led 2 names the raw resource gen_warning_2.
        String temp = String.format(java.util.Locale.getDefault(), "%s/%s_%s_%d", "android.resource://com.example.alertclient/raw", "gen", soundType, led);
        Logger2.verbose("a", "getNotificationSound: uri=" + temp);
        return Uri.parse(temp);
    }
    /** Matches {code} and {code.Field} placeholders. */
    public static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\{(\\d+)(?:\\.([A-Za-z_][A-Za-z0-9_]*(?:\\.[A-Za-z_][A-Za-z0-9_]*)*))?\\}");
    /**
     * Placeholders such as "{101.Unit}" are split at the first dot into code "101" and field
     * "Unit", and "{101}" reads the value. Infusion devices add their sorted children's values,
     * not their own. Empty results are skipped, so one placeholder can collect several values.
     */
    public final HashMap<String, ArrayList<String>> placeholderValues = new HashMap<>();
    /** The parsed text filters of the bed, keyed by filter text. */
    public final HashMap<String, app.tasks.QueryFilter> queryCache = new HashMap<>();
    /** Collects resolved field values from a device and its infusion children into the map. */
    public static void collectPlaceholderValues(Device obj, HashSet<String> placeholders, HashMap<String, ArrayList<String>> values) { if (obj != null) { if (obj.isInfusion()) { ArrayList<Device> children = obj.getSortedChildren(); for (int i = 0; i < children.size(); i++) { collectPlaceholderValues(children.get(i), placeholders, values); } } else { for (String ph : placeholders) { String inner = ph.substring(1, ph.length() - 1); int dotIdx = inner.indexOf('.'); String code = dotIdx >= 0 ? inner.substring(0, dotIdx) : inner; String field = dotIdx >= 0 ? inner.substring(dotIdx + 1) : null; String value = obj.getObservationField(code, field); if (!value.isEmpty()) { ArrayList<String> list = values.get(ph); if (list == null) { list = new ArrayList<>(4); values.put(ph, list); } list.add(value); } } } } }
    /** Searches a bed in the specified list by comparing its ID with the specified one and returns it. */
    public static Bed findBedById(String id, ArrayList<Bed> array) { Bed objRef = null; if (id!=null && id.isEmpty()==false) { outer: for (Bed bed : array) { if (bed.item.hasBed() && bed.getBedId().equals(id)) { objRef = bed; break outer; } } } if (objRef == null) { Logger2.info("a", "searchBedById: WARN: bed '" + id + "' not found!"); } return objRef; }
    /** Checks to see if the current instance has a pending alarm. */
    /** The bed icon of the bed's row, red while the bed is on alert and dark otherwise. */
    public final Bitmap getBedIconBitmap(Context context) { return drawBedIcon(context, Color.DKGRAY); }
    /** The bed icon on the night theme, red while the bed is on alert and light otherwise. */
    public final Bitmap getNightBedIconBitmap(Context context) { return drawBedIcon(context, Color.LTGRAY); }
    private Bitmap drawBedIcon(Context context, int color) {
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_device_bed);
        Bitmap result = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(status.isAlertLevel() ? Color.RED : color, PorterDuff.Mode.SRC_IN));
        new Canvas(result).drawBitmap(icon, 0, 0, paint);
        return result;
    }
    /** The background of the bed's row: disconnected, on alert, assigned to me, or plain. */
    public final int getBedBackgroundResource() {
        if (disconnected) { return R.drawable.selector_bed_disconnect_icon_theme; }
        if (status.isAlertLevel()) { return R.drawable.selector_bed_alarm_icon_theme; }
        if (item.bed != null && item.bed.isAssignedToMe()) { return R.drawable.selector_my_bed_left_background_theme; }
        return R.drawable.event_row_row_bg;
    }
    /** A bed assigned to me is pinned: its row shows the eye indicator. */
    public final boolean isPinned() { return item.bed != null && item.bed.isAssignedToMe(); }
    /** The time the bed's pending alarm started, as HH:mm, or "" when none is pending. */
    public final String getTimeText() { if (!hasPendingAlarm()) { return ""; } return new java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(new java.util.Date(pendingAlarm.startTime * 1000L)); }
    public final boolean hasPendingAlarm() { AlarmEvent pendingAlarm = this.pendingAlarm; if (pendingAlarm!=null && pendingAlarm.delayMinutes!=0) { return pendingAlarm.startTime + pendingAlarm.delayMinutes*60L > FileUtils.currentTime(); } return false; }
}
