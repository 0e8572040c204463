package nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;

/**
 * Reads identity codes from NFC tags: while an activity is in front, tags whose NDEF URI has the
 * given scheme come back to it as a result with request code 10010.
 */
public final class NfcReader {
    public final NfcAdapter nfcAdapter;

    public NfcReader(Context context) {
        this.nfcAdapter = NfcAdapter.getDefaultAdapter(context);
    }

    /**
     * @return false when the device has no NFC adapter.
     */
    public final boolean registerForegroundDispatch(Activity activity, String schema) {
        if (this.nfcAdapter == null) {
            return false;
        }
        PendingIntent pendingIntent = activity.createPendingResult(10010, new Intent(), PendingIntent.FLAG_MUTABLE);
        IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        filter.addDataScheme(schema);
        this.nfcAdapter.enableForegroundDispatch(activity, pendingIntent, new IntentFilter[]{filter}, null);
        return true;
    }

    /**
     * @return the URI or text of the tag's first NDEF record, or "" when the intent holds none.
     */
    public final String readTagData(Intent intent) {
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (messages == null || messages.length == 0) {
            Uri data = intent.getData();
            return data == null ? "" : data.toString();
        }
        NdefRecord[] records = ((NdefMessage) messages[0]).getRecords();
        if (records.length == 0) {
            return "";
        }
        NdefRecord record = records[0];
        Uri uri = record.toUri();
        if (uri != null) {
            return uri.toString();
        }
        byte[] payload = record.getPayload();
        if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && payload.length > 0) {
            int languageLength = payload[0] & 0x3f;
            return new String(payload, 1 + languageLength, payload.length - 1 - languageLength,
                    (payload[0] & 0x80) != 0 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8);
        }
        return new String(payload, StandardCharsets.UTF_8);
    }
}
