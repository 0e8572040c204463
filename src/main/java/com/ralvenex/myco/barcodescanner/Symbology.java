/*
 * Gives each symbology a bit position in a 64-bit mask and a display name. encode ORs the bits of
 * a list into a long, and decode turns a long back into a list in ascending bit order. Parcelling
 * writes only the bit number. Both decode and parcel reading look bits up in BY_BIT, which the
 * static block fills once, and fall back to UNKNOWN for any bit without a constant.
 */
package com.ralvenex.myco.barcodescanner;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All scannable symbologies.
 */
@SuppressWarnings("unused")
public enum Symbology implements Parcelable {
    /**
     * UNKNOWN takes bit 63, the sign bit, so a mask holding it is negative;
     * ScanSettings.Builder.addSymbology refuses to add it.
     */
    UNKNOWN(63, "Unknown"),
    UPC_A(0, "UPC-A"),
    UPC_E(1, "UPC-E"),
    UPC_E1(2, "UPC-E1"),
    EAN_8(3, "EAN-8/JAN-8"),
    EAN_13(4, "EAN-13/JAN-13"),
    BOOKLAND_EAN(5, "Bookland EAN"),
    ISSN_EAN(6, "ISSN EAN"),
    CODE_39(7, "Code 39"),
    CODE_128(8, "Code 128"),
    GS1_128(9, "GS1-128 (EAN-128)"),
    ISBT_128(10, "ISBT 128"),
    CODE_93(11, "Code 93"),
    CODE_11(12, "Code 11"),
    INTERLEAVED_2_OF_5(13, "Interleaved 2 of 5"),
    DISCRETE_2_OF_5(14, "Discrete 2 of 5"),
    CODABAR(15, "Codabar (NW-7)"),
    MSI(16, "MSI"),
    CHINESE_2_OF_5(17, "Chinese 2 of 5"),
    KOREAN_3_OF_5(18, "Korean 3 of 5"),
    MATRIX_2_OF_5(19, "Matrix 2 of 5"),
    GS1_DATABAR_14(20, "GS1 DataBar-14"),
    GS1_DATABAR_LIMITED(21, "GS1 DataBar Limited"),
    GS1_DATABAR_EXPANDED(22, "GS1 DataBar Expanded"),
    US_POSTNET(23, "US Postnet"),
    US_PLANET(24, "US Planet"),
    UK_POSTAL(25, "UK Postal"),
    JAPAN_POSTAL(26, "Japan Postal"),
    AUSTRALIA_POST(27, "Australia Post"),
    NETHERLANDS_KIX_CODE(28, "Netherlands KIX Code"),
    USPS_4CB(29, "USPS 4CB/One Code"),
    UPU_FICS_POSTAL(30, "UPU FICS Postal"),
    COMPOSITE_TLC_39(31, "Composite TLC-39"),
    PDF417(32, "PDF417"),
    MICROPDF417(33, "MicroPDF417"),
    DATA_MATRIX(34, "Data Matrix"),
    MAXICODE(35, "Maxicode"),
    QRCODE(36, "QR Code"),
    MICROQR(37, "MicroQR"),
    AZTEC(38, "Aztec"),
    HAN_XIN(39, "Han Xin") ;

    /**
     * Keyed by bit number; no two constants share a bit, so no entry is overwritten.
     */
    private static final Map<Integer, Symbology> BY_BIT = new HashMap<>() ;

    public static final Creator<Symbology> CREATOR = new Creator<Symbology>() {
        @Override
        public Symbology createFromParcel( Parcel parcelable ) {
            int bit = parcelable.readInt() ;
            // A bit with no constant, such as 45, reads back as UNKNOWN rather than null.
            return BY_BIT.getOrDefault(bit, UNKNOWN) ;
        }

        @Override
        public Symbology[] newArray( int size ) {
            return new Symbology[size] ;
        }
    } ;

    private final int    mBit ;
    private final String mName ;

    static {
        // Enum constants are constructed before this block runs, so values() is complete here.
        for ( Symbology symbology : values() ) {
            BY_BIT.put(symbology.mBit, symbology) ;
        }
    }

    /**
     * Return decoded symbologies of a bitmask.
     * @param encoded   Bitmasked symbologies.
     * @return          Labels for the bits set in bitmask.
     */
    public static List<Symbology> decode( long encoded ) {
        ArrayList<Symbology> decoded = new ArrayList<>() ;

        // limit only counts iterations, so the loop tests bits 0 up to the highest set bit. For
        // example, encoded 17 (binary 10001) gives limit 16, tests bits 0 to 4, and yields [UPC_A,
        // MSI]; zero yields an empty list.
        long limit = Long.highestOneBit(encoded) ;
        // The unsigned shift is required: with bit 63 set, limit is Long.MIN_VALUE, and a signed
        // shift would never reach zero.
        for ( int bit = 0 ; limit != 0 ; limit = limit >>> 1, ++bit ) {
            long mask = 1L << bit ;
            if ( (encoded & mask) != 0L ) {
                decoded.add(BY_BIT.getOrDefault(bit, UNKNOWN)) ;
            }
        }

        return decoded ;
    }

    /**
     * Return encoded long version of symbology list.
     * @param symbologies   The symbologies to encode.
     * @return              An encoded long.
     */
    public static long encode( @NonNull List<Symbology> symbologies ) {
        long encoded = 0 ;
        for ( Symbology symbology : symbologies ) {
            // Adding a symbology twice sets the same bit, so duplicates collapse; an empty list
            // encodes to 0.
            encoded |= 1L << symbology.mBit ;
        }

        return encoded ;
    }

    Symbology( int bit, String s ) {
        mBit  = bit ;
        mName = s ;
    }

    @Override
    @NonNull
    public String toString() {
        return mName ;
    }

    @Override
    public int describeContents() {
        return 0 ;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        // Only the bit number crosses the parcel; the name is recovered through BY_BIT on read.
        dest.writeInt(mBit) ;
    }
}
