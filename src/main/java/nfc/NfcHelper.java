package nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/**
 * Reads NFC tags for the app: the text or address written on a tag, and the id of a badge; and
 * routes tags to the activity in front while it waits for one.
 */
public final class NfcHelper {
    public final NfcAdapter adapter;

    public NfcHelper(Context context) {
        this.adapter = NfcAdapter.getDefaultAdapter(context);
    }

    /**
     * Sends every tag whose technologies include techFilter (any tag when it is empty) to the activity.
     */
    public final void enableForegroundDispatch(Activity activity, String techFilter) {
        if (this.adapter == null) {
            return;
        }
        IntentFilter[] filters = {new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED), new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)};
        String[][] techLists = techFilter == null || techFilter.isEmpty() ? null : new String[][]{{techClass(techFilter)}};
        this.adapter.enableForegroundDispatch(activity, pendingIntent(activity), filters, techLists);
    }

    /**
     * Sends the tags that carry an address with the given scheme to the activity.
     */
    public final void enableForeground(Activity activity, String scheme) {
        if (this.adapter == null) {
            return;
        }
        IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        filter.addDataScheme(scheme);
        this.adapter.enableForegroundDispatch(activity, pendingIntent(activity), new IntentFilter[]{filter, new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)}, null);
    }

    /**
     * Returns the text or address of the first NDEF record of the tag in the intent, or "" when it has none.
     */
    public static String readTagData(Intent intent) {
        Parcelable[] messages = intent == null ? null : intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (messages == null) {
            return "";
        }
        for (Parcelable message : messages) {
            NdefRecord[] records = ((NdefMessage) message).getRecords();
            for (NdefRecord record : records) {
                String value = recordText(record);
                if (!value.isEmpty()) {
                    return value;
                }
            }
        }
        return "";
    }

    public static String parseNFCResult(Intent intent) {
        return readTagData(intent);
    }

    /**
     * Returns the id of the badge in the intent as upper-case hexadecimal, or null when the intent
     * has no tag or the tag lacks the technology techFilter names.
     */
    public static String readBadgeId(Intent intent, String techFilter) {
        Tag tag = intent == null ? null : (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) {
            return null;
        }
        if (techFilter != null && !techFilter.isEmpty() && !Arrays.asList(tag.getTechList()).contains(techClass(techFilter))) {
            return null;
        }
        StringBuilder id = new StringBuilder();
        for (byte b : tag.getId()) {
            id.append(String.format(Locale.ROOT, "%02X", b & 0xff));
        }
        return id.toString();
    }

    public static String parseBadgeId(Intent intent, String techFilter) {
        return readBadgeId(intent, techFilter);
    }

    private static String techClass(String tech) {
        return tech.contains(".") ? tech : "android.nfc.tech." + tech;
    }

    private static PendingIntent pendingIntent(Activity activity) {
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    private static String recordText(NdefRecord record) {
        byte[] payload = record.getPayload();
        if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT) && payload.length > 0) {
            int languageLength = payload[0] & 0x3f;
            boolean utf16 = (payload[0] & 0x80) != 0;
            return new String(payload, 1 + languageLength, payload.length - 1 - languageLength, utf16 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8);
        }
        android.net.Uri uri = record.toUri();
        if (uri != null) {
            return uri.toString();
        }
        return new String(payload, StandardCharsets.UTF_8);
    }
}
