package nfcutil;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;

/**
 * Reads NFC tags: the device's adapter, foreground dispatch for tags of one URI scheme, and the
 * text of a tag's first NDEF record.
 */
public final class NfcHelper {

    public final NfcAdapter adapter;

    public NfcHelper(Context context) {
        this.adapter = NfcAdapter.getDefaultAdapter(context);
    }

    /**
     * Sends the NDEF tags whose data has the given scheme to this activity while it is in front.
     *
     * @return false when the device has no NFC adapter or it is switched off.
     */
    public final boolean registerForeground(Activity activity, String scheme) {
        if (this.adapter == null || !this.adapter.isEnabled()) {
            return false;
        }
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE);
        IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        filter.addDataScheme(scheme);
        this.adapter.enableForegroundDispatch(activity, pendingIntent, new IntentFilter[]{filter}, null);
        return true;
    }

    /**
     * @return the text or URI of the first NDEF record of the intent's tag, or "" when there is none.
     */
    public static String readTagData(Intent intent) {
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (messages == null || messages.length == 0) {
            return "";
        }
        NdefRecord[] records = ((NdefMessage) messages[0]).getRecords();
        if (records.length == 0) {
            return "";
        }
        NdefRecord record = records[0];
        if (record.toUri() != null) {
            return record.toUri().toString();
        }
        byte[] payload = record.getPayload();
        if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && payload.length > 0
                && java.util.Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
            int languageLength = payload[0] & 0x3f;
            return new String(payload, 1 + languageLength, payload.length - 1 - languageLength,
                    (payload[0] & 0x80) != 0 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8);
        }
        return new String(payload, StandardCharsets.UTF_8);
    }
}
