/*
 * Holds the parameters of a push-to-talk call and converts them to and from a "ptt" URI. create
 * reads the conference number from the URI host, the speaker mode from the last path segment and
 * the display text from the fragment. start writes the same three parts back into a URI and sends
 * it as an ACTION_CALL intent, with any callback URIs as string extras. Callback URIs are optional
 * and set after construction. They take part in equals and hashCode together with the three
 * constructor values.
 */
package com.ralvenex.myco.ptt;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.UserManager;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;

import com.ralvenex.myco.eventlog.AscomEventLog;
import com.ralvenex.myco.eventlog.StringMapper;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/* Parameters for starting PTT call */
public class PttCall {

    /**
     * Each value is an index into MODES_LIST, so 0 is "normal", 1 is "loudspeaker" and 2 is
     * "listenin"; create and start both rely on this shared order.
     */
    public @interface SpeakerMode
    {
        int NORMAL = 0;
        int LOUDSPEAKER = 1;
        int LISTEN_IN_MODE = 2;
    }

    /**
     * The result of indexOf when the mapped segment is not one of the names in MODES_LIST.
     */
    private static final int UNKNOWN_SPEAKER_MODE = -1;
    private static final String LOG_TAG = "PttCall";
    public static final String PTT_SCHEME = "ptt";
    /**
     * The position of each name must match its SpeakerMode constant, because start looks up the
     * name by index.
     */
    private static final List<String> MODES_LIST = Arrays.asList(
            "normal",
            "loudspeaker",
            "listenin"
    );

    /**
     * Keys for the optional callback URIs, which start stores as strings.
     */
    static final String EXTRA_CONNECTING_URI = "com.ralvenex.myco.extra.CONNECTING_URI";
    static final String EXTRA_CONNECTED_URI = "com.ralvenex.myco.extra.CONNECTED_URI";

    /* Displayed to callee when PTT call is received */
    private final String mDisplayText;

    /* Conference phone number */
    private final String mConferenceNumber;

    /* Configures speaker mode */
    @SpeakerMode
    private final int mSpeakerMode;

    /**
     * Stays null unless addOnConnectingUri is called; when null, start adds no extra.
     */
    private Uri mOnConnectingUri = null;

    private Uri mOnConnectedUri = null;

    /**
     * Creates instance of PTT Call.
     *
     * @param phoneNumber   the conference phone number
     * @param speakerMode   the constant representing which speaker mode to use at the
     *                      beginning of the PTT call. For valid values see {@link PttCall.SpeakerMode}.
     * @param displayText   the text to display as the reason for PTT to "callee". May be null.
     */
    public PttCall(
            @NonNull String phoneNumber,
            @SpeakerMode int speakerMode,
            @Nullable String displayText) {
        mDisplayText = displayText;
        mConferenceNumber = phoneNumber;
        mSpeakerMode = speakerMode;
    }

    /**
     * Tries to make PTT call out of Uri.
     *
     * @param pttUri the URI which should contain PTT call descriptor in following format:
     *               <pre>"ptt:&lt;conference-number&gt;/&lt;speaker-mode&gt;#&lt;display-text&gt;".</pre>
     *               <i>display-text</i> parameter is optional.
     *
     * @return <code>null</code> if the URI is null, has no conference number or cannot be
     * parsed.
     */
    @Nullable
    public static PttCall create(@Nullable Uri pttUri) {
        // The method returns null when the URI is null, when it has no host, or when parsing
        // throws.
        if (pttUri != null) {
            String conferenceNumber = pttUri.getHost();
            if (conferenceNumber != null) {
                try {
                    // The last path segment is passed through StringMapper and then matched
                    // against MODES_LIST. A missing segment leaves the Optional empty, so
                    // getOrZero yields 0, which is NORMAL. A mapped name of "listenin" yields 2.
                    @SpeakerMode int speakerMode =
                            (Integer) FormatHelper.getOrZero(
                                Optional.ofNullable(pttUri.getLastPathSegment())
                                        .map(new StringMapper(1))
                                        .map(new ModeIndexFunction(MODES_LIST))
                            );
                    // An unrecognised name gives -1, which is replaced with NORMAL instead of
                    // rejecting the URI.
                    if (UNKNOWN_SPEAKER_MODE == speakerMode) {
                        Log.e(LOG_TAG,
                                "Unknown speaker mode detected. Normal speaker mode will be used.");
                        speakerMode = SpeakerMode.NORMAL;
                    }
                    // A URI without a fragment gives a null display text, which the constructor
                    // accepts.
                    final String displayText = pttUri.getFragment();
                    return new PttCall(conferenceNumber, speakerMode, displayText);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Cannot extract PttCall", e);
                }
            }
        }
        return null;
    }

    public void addOnConnectingUri(@NonNull Uri onConnectingUri) {
        mOnConnectingUri = onConnectingUri;
    }

    public void addOnConnectedUri(@NonNull Uri onConnectedUri) {
        mOnConnectedUri = onConnectedUri;
    }

    /**
     * All five fields are compared, so two calls with the same number and mode but different
     * callback URIs are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PttCall pttCall = (PttCall) o;
        return mSpeakerMode == pttCall.mSpeakerMode
                && Objects.equals(mDisplayText, pttCall.mDisplayText)
                && mConferenceNumber.equals(pttCall.mConferenceNumber)
                && Objects.equals(mOnConnectingUri, pttCall.mOnConnectingUri)
                && Objects.equals(mOnConnectedUri, pttCall.mOnConnectedUri);
    }

    @NonNull
    public String getConferenceNumber() {
        return mConferenceNumber;
    }

    @Nullable
    public String getDisplayText() {
        return mDisplayText;
    }

    @Nullable
    public Uri getOnConnectedUri() {
        return mOnConnectedUri;
    }

    @Nullable
    public Uri getOnConnectingUri() {
        return mOnConnectingUri;
    }

    @SpeakerMode
    public int getSpeakerMode() {
        return mSpeakerMode;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, which keeps the two methods
        // consistent.
        return Objects.hash(mDisplayText, mConferenceNumber, mSpeakerMode, mOnConnectingUri, mOnConnectedUri);
    }

    @RequiresPermission(Manifest.permission.CALL_PHONE)
    public void start(@NonNull Context context) {
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(new Uri.Builder()
                .scheme(PTT_SCHEME)
                .authority(mConferenceNumber)
                .appendPath(MODES_LIST.get(mSpeakerMode))
                .fragment(mDisplayText)
                .build());
        if (mOnConnectingUri != null) {
            intent.putExtra(EXTRA_CONNECTING_URI, mOnConnectingUri.toString());
        }
        if (mOnConnectedUri != null) {
            intent.putExtra(EXTRA_CONNECTED_URI, mOnConnectedUri.toString());
        }
        // Required because the context may not be an Activity, and an activity started from a
        // non-Activity context needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // When no activity handles the intent, the failure is logged and shown in a toast, and no
        // call is started. The hint in the message depends on whether the code runs as the system
        // user or in another user profile.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            final UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            final String message = "Failed to resolve PTT call activity." +
                    (userManager.isSystemUser()
                            ? " Make sure that Dialer is not disabled by the Administrator."
                            : " Make sure that ACTION_CALL intents can cross profile boundaries."
                    );
            AscomEventLog.getInstance(context).logError(message);
            Toast.makeText(context, "PttCallActivity not found.", Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        context.startActivity(intent);
    }

    @Override
    @NonNull
    public String toString() {
        return "PttCall{" +
                "mDisplayText='" + mDisplayText + '\'' +
                ", mConferenceNumber='" + mConferenceNumber + '\'' +
                ", mSpeakerMode=" + mSpeakerMode +
                "', mOnConnectingUri= " + mOnConnectingUri +
                "', mOnConnectedUri= " + mOnConnectedUri +
                '}';
    }
}
