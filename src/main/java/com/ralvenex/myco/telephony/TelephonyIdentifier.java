package com.ralvenex.myco.telephony;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Abstraction of telephony types.
 * Creates a telephony identifier accordingly to a given type.
 */

public final class TelephonyIdentifier implements Parcelable {
    /**
     * <code>extra</code> that references the telephony type of this telephony identifier
     */
    private static final String EXTRA_TELEPHONY_TYPE = "com.ralvenex.myco.telephony.TelephonyType";

    /**
     * <code>extra</code> that references a user's telephony in this telephony identifier
     */
    private static final String EXTRA_TELEPHONY_IDENTIFIER = "com.ralvenex.myco.telephony.TelephonyIdentifier";

    /**
     * Specify the valid values for the <code>type</code> parameter of the
     * {@link TelephonyIdentifier#create(int, String)} operation.
     */
    @IntDef({
            // Valid types are 1 through 8. Any other value, including 0, makes create() return
            // null.
            Type.SIP_ENDPOINT_ID,
            Type.CELLULAR_NUMBER,
            Type.CELLULAR_ICCID,
            Type.DECT_IPEI,
            Type.DECT_PUN,
            Type.SERIAL_NUMBER,
            Type.WIFI_MAC_ADDRESS,
            Type.BLUETOOTH_MAC_ADDRESS
    })

    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
        /**
         *   The type is a SIP Endpoint identifier
         */

        int SIP_ENDPOINT_ID = 1;

        /**
         * The type is a cellular phone number
         */
        int CELLULAR_NUMBER = 2;

        /**
         * The type is a cellular ICCID (Integrated Circuit Card ID)
         */
        int CELLULAR_ICCID = 3;

        /**
         * The type is a DECT IPEI (International Portable Equipment Identity)
         */
        int DECT_IPEI = 4;

        /**
         * The type is a DECT PUN (Portable User Number)
         */
        int DECT_PUN = 5;

        /**
         * The type is a Serial Number
         */
        int SERIAL_NUMBER = 6;

        /**
         * The type is a WiFi MAC Address
         */
        int WIFI_MAC_ADDRESS = 7;

        /**
         * The type is a Bluetooth MAC Address
         */
        int BLUETOOTH_MAC_ADDRESS = 8;
    }

    private final int mTelephonyType;
    private final String mIdentifier;

    /**
     * Create a <code>TelephonyIdentifier</code>
     *
     * @param type                {@link TelephonyIdentifier.Type} of the telephony identifier
     * @param identifierStringData telephony identifier
     * @return {@link TelephonyIdentifier} to be used in a
     * {@link TelephonyIdentifiers.Callback#onGetTelephonyIdentifiersSuccessful(java.util.List)},
     * or <code>null</code> if the type is unknown
     */
    public static TelephonyIdentifier create(@Type int type, String identifierStringData) {
        // @Type has only source retention, so nothing checks the int at run time. This switch is
        // the only guard against unknown types.
        switch (type) {
            case Type.SIP_ENDPOINT_ID:
            case Type.CELLULAR_NUMBER:
            case Type.CELLULAR_ICCID:
            case Type.DECT_IPEI:
            case Type.DECT_PUN:
            case Type.SERIAL_NUMBER:
            case Type.WIFI_MAC_ADDRESS:
            case Type.BLUETOOTH_MAC_ADDRESS:
                // The identifier string is stored as given and may be null.
                return new TelephonyIdentifier(type, identifierStringData);
            default:
                return null;
        }
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public int getTelephonyType() {
        return mTelephonyType;
    }

    /**
     * No file descriptors are written, so there are no special contents flags.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (type, then identifier) must match the read order in the Parcel
        // constructor.
        dest.writeInt(mTelephonyType);
        dest.writeString(mIdentifier);
    }

    /**
     * Android looks up this public static field by the name CREATOR to unmarshal instances, for
     * example from the result bundle list.
     */
    public static final Creator<TelephonyIdentifier> CREATOR = new Creator<TelephonyIdentifier>() {
        @Override
        public TelephonyIdentifier createFromParcel(Parcel source) {
            return new TelephonyIdentifier(source);
        }

        @Override
        public TelephonyIdentifier[] newArray(int size) {
            return new TelephonyIdentifier[size];
        }
    };

    private TelephonyIdentifier(@Type int type, String identifier) {
        mIdentifier = identifier;
        mTelephonyType = type;
    }

    /**
     * This reads fields in the same order writeToParcel wrote them. The type is not checked here,
     * so an out-of-range value survives unparceling.
     */
    private TelephonyIdentifier(Parcel in) {
        mTelephonyType = in.readInt();
        mIdentifier = in.readString();
    }
}
