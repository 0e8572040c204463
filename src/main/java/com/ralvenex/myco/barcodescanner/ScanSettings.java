package com.ralvenex.myco.barcodescanner;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseIntArray;

import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import formatting.MessageFormatter;

/**
 * Scan configuration object.
 * One application is expected to create one scan settings instance using {@link Builder},
 * then treat that instance as immutable while passing it along to scanner manager for every scan.
 */
public final class ScanSettings implements Parcelable {
    // Parcel byte value for true.
    private static final byte ON = (byte)0x01 ;
    // Parcel byte value for false.
    private static final byte OFF = (byte)0x00 ;

    // Number of deciseconds per second.
    private static final float SECOND_IN_DECISECONDS = 10 ;

    // Bit flags for the supported symbologies.
    private final long mSymbologies ;

    // True if LED was set to be on.
    private final boolean mLed ;

    // True if viewfinder scan mode is used.
    private final boolean mViewfinder ;

    // True if the scanner should start on launch of the activity.
    private final boolean mAutomaticStart ;

    // Picklist mode. One of the PicklistMode values.
    private final int mPicklistMode ;

    // Scan timeout in deciseconds. The public getter converts it to seconds.
    private final int mTimeout ;

    // Advanced scanner parameters. This is a mapping from scanner-specific parameter number to
    // integer value.
    private final SparseIntArray mAdvancedSettings ;

    // The feedback mode to use for successful scans.
    private final int mSuccessfulFeedbackMode ;

    // The feedback mode to use for scan failures and timeouts.
    private final int mUnsuccessfulFeedbackMode ;

    /**
     * Indicate how to feedback indication of successful or unsuccessful scan.
     * The values indicate what mode of scan success/failure feedback to use.
     *
     * This feedback is set per scan, separately for successful and unsuccessful scans.
     *
     * @see ScanSettings
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface FeedbackMode {
        /**
         * Provide audible and visual feedback for successful or unsuccessful scans.
         */
        int AUDIBLE_AND_VISUAL = 0 ;

        /**
         * Provide audible feedback only for successful or unsuccessful scans.
         */
        int AUDIBLE_ONLY = 1 ;

        /**
         * Provide visual feedback only for successful or unsuccessful scans.
         */
        int VISUAL_ONLY = 2 ;

        /**
         * Provide no feedback for successful or unsuccessful scans.
         */
        int NO_FEEDBACK = 3 ;
    }

    /**
     * Picklist mode to use.
     * The values describe how to display a picklist scan mode when
     * a compatible scanner is present during scanning.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PicklistMode {
        /**
         * Turn off picklist.
         */
        int OFF = 0 ;

        /**
         * Turn on picklist, use cross hair laser pattern.
         */
        int CROSSHAIR = 1 ;

        /**
         * Turn on picklist, use square laser pattern.
         */
        int SQUARE = 2 ;

        /**
         * Turn on picklist, use line laser pattern.
         */
        int LINE = 3 ;
    }

    /**
     * Each label starts a new line indented two spaces, as "\n  key: ", and the value follows the
     * colon.
     */
    static void appendLabel( StringBuilder builder, String key ) {
        builder.append("\n  ") ;
        builder.append(key) ;
        builder.append(": ") ;
    }

    /**
     * Convert the public feedback mode to a readable string for logging/debugging.
     * @param feedbackMode  Feedback mode to convert.
     * @return              String represenenting feedback mode.
     */
    private String feedbackModeToString( @FeedbackMode int feedbackMode ) {
        switch ( feedbackMode ) {
            case FeedbackMode.AUDIBLE_AND_VISUAL :
                return "AUDIBLE_AND_VISUAL";
            case FeedbackMode.AUDIBLE_ONLY :
                return "AUDIBLE_ONLY";
            case FeedbackMode.VISUAL_ONLY :
                return "VISUAL_ONLY";
            case FeedbackMode.NO_FEEDBACK :
                return "NO_FEEDBACK";
            default :
                return MessageFormatter.format(feedbackMode, "Unknown - ") ;
        }
    }

    /**
     * Read sparse integer array from parcel.
     * @param parcel    The parcel to read array from.
     * @return          A sparse int array.
     */
    @Nullable
    private static SparseIntArray readSparseIntArray( @NonNull Parcel parcel ) {
        // A count of -1, as written by writeSparseIntArray, gives null; any other negative count
        // also reads as null. A count of 0 gives an empty array, not null.
        int entries = parcel.readInt() ;

        if ( entries >= 0 ) {
            SparseIntArray sparseArray = new SparseIntArray(entries) ;

            for ( int i = 0 ; i < entries ; ++i ) {
                int key   = parcel.readInt() ;
                int value = parcel.readInt() ;
                // Pairs arrive in the ascending key order keyAt wrote them, so append only ever
                // adds at the end.
                sparseArray.append(key, value) ;
            }

            return sparseArray ;
        } else {
            return null ;
        }
    }

    /**
     * Write sparse array to parcel.
     * @param parcel        The parcel to write array to.
     * @param sparseArray   The sparse array to write.
     */
    private static void writeSparseIntArray( @NonNull Parcel parcel,
                                             @Nullable SparseIntArray sparseArray ) {
        // -1 stands for null so the reader can tell it apart from an empty array of size 0.
        int size = sparseArray != null ? sparseArray.size() : -1 ;
        parcel.writeInt(size) ;

        // With size -1 the loop body never runs, so a null array is never dereferenced.
        for ( int i = 0 ; i < size ; ++i ) {
            parcel.writeInt(sparseArray.keyAt(i)) ;
            parcel.writeInt(sparseArray.valueAt(i)) ;
        }
    }

    /**
     * Get scanner-specific parameters from the scanner.
     * @return      Map with scanner-specific parameters.
     */
    @Nullable
    public SparseIntArray getAdvancedSettings() {
        // This is the same array the builder filled, not a copy. Further addAdvancedParameter
        // calls on that builder, or changes made through this getter, alter these settings.
        return mAdvancedSettings ;
    }

    /**
     * True if the scanner should start when activity is launched.
     * @return  True to enable scan on launch, false otherwise.
     */
    public boolean getAutomaticStart() {
        // With viewfinder off this is always true, whatever was set. With viewfinder on it is the
        // configured value.
        return !mViewfinder || mAutomaticStart ;
    }

    /**
     * Convenience function to get LED state.
     * @return  Return true if LED was enabled, false otherwise.
     */
    public boolean getLed() {
        return mLed ;
    }

    /**
     * Return the configured picklist mode.
     * If the configured scan settings are viewfinder settings, this returns the picklist mode
     * from the settings. If the configured settings aren't viewfinder scan settings, this function
     * always returns PicklistMode.OFF.
     * @return  The picklist mode.
     */
    @PicklistMode
    public int getPicklistMode() {
        // 0 is PicklistMode.OFF; the stored mode only applies in viewfinder mode.
        return mViewfinder ? mPicklistMode : 0 ;
    }

    /**
     * Return the configured feedback mode for successful scans.
     * @return The feedback mode to use for successful scans.
     */
    @FeedbackMode
    public int getSuccessfulFeedbackMode() {
        return mSuccessfulFeedbackMode ;
    }

    /**
     * Get configured symbologies.
     * @return  List of configured symbologies.
     */
    public List<Symbology> getSymbologies() {
        // Symbologies come back in ascending bit order, not the order they were added, and
        // duplicates appear once.
        return Symbology.decode(mSymbologies) ;
    }

    /**
     * Get configured read timeout in seconds.
     * @return  Read timeout in seconds.
     */
    public float getTimeout() {
        // This is float division because the divisor is a float: 25 deciseconds gives 2.5 seconds.
        return mTimeout / SECOND_IN_DECISECONDS ;
    }

    /**
     * Get configured read timeout in internal units.
     * @return  Get read timeout in internal units.
     */
    public int getTimeoutInternal() {
        // The value is in deciseconds, from 5 to 99 for settings made by the builder.
        return mTimeout ;
    }

    /**
     * Return the configured feedback mode for unsuccessful scans.
     * @return The feedback mode to use for unsuccessful scans.
     */
    @FeedbackMode
    public int getUnsuccessfulFeedback() { return mUnsuccessfulFeedbackMode ; }

    /**
     * Check if viewfinder mode is active.
     * @return  True if viewfinder scan mode is used, false to use one shot scan mode.
     */
    public boolean getViewfinder() {
        return mViewfinder ;
    }

    @Override
    @NonNull
    public String toString() {
        final StringBuilder builder = new StringBuilder() ;

        builder.append("ScanSettings {") ;
        Consumer<String> appendLabel = key -> appendLabel(builder, key) ;

        appendLabel.accept("Symbologies") ;
        builder.append("[") ;
        for ( Symbology symbology : getSymbologies() ) {
            builder.append("\n    ") ;
            builder.append(symbology) ;
        }
        builder.append("\n  ]") ;

        appendLabel.accept("LED") ; builder.append(getLed() ? "yes" : "no") ;
        appendLabel.accept("Viewfinder") ; builder.append(getViewfinder() ? "yes" : "no") ;
        appendLabel.accept("Automatic start") ; builder.append(getAutomaticStart() ? "yes" : "no") ;

        appendLabel.accept("Picklist mode") ;
        switch ( getPicklistMode() ) {
            case PicklistMode.OFF :
                builder.append("OFF") ;
                break ;
            case PicklistMode.CROSSHAIR :
                builder.append("CROSSHAIR") ;
                break ;
            case PicklistMode.SQUARE :
                builder.append("SQUARE") ;
                break ;
            case PicklistMode.LINE :
                builder.append("LINE") ;
                break ;
            default :
                // This branch is reached only in viewfinder mode, since otherwise getPicklistMode
                // returns 0.
                builder.append("Unknown - ").append(mPicklistMode) ;
                break ;
        }

        appendLabel.accept("Timeout") ;
        // Always two decimals. The integer part is optional, so 2.5 prints as "2.50" and 0.5 as
        // ".50".
        final DecimalFormat timeOutForm = new DecimalFormat("#.00") ;
        builder.append(timeOutForm.format(getTimeout())) ;

        appendLabel.accept("Advanced") ;
        if ( mAdvancedSettings != null ) {
            for ( int i = 0 ; i < mAdvancedSettings.size() ; ++i ) {
                // Each parameter prints on its own line as P<number>=<value>.
                builder.append("\n    P").append(mAdvancedSettings.keyAt(i)) ;
                builder.append("=").append(mAdvancedSettings.valueAt(i)) ;
            }
        } else {
            builder.append("-") ;
        }

        appendLabel.accept("Successful feedback mode") ;
        builder.append(feedbackModeToString(getSuccessfulFeedbackMode())) ;

        appendLabel.accept("Unsuccessful feedback mode") ;
        builder.append(feedbackModeToString(getUnsuccessfulFeedback())) ;

        builder.append("\n}") ;
        return builder.toString() ;
    }

    @Override
    public int describeContents() {
        return 0 ;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        // The field order here must match the Parcel constructor exactly. The feedback modes are
        // written last, and the reader treats them as optional.
        dest.writeLong(mSymbologies) ;
        dest.writeByte(mLed ? ON : OFF) ;
        dest.writeByte(mViewfinder ? ON : OFF) ;
        dest.writeByte(mAutomaticStart ? ON : OFF) ;
        // The mode is narrowed to one byte; modes 0..3 fit unchanged.
        dest.writeByte((byte)mPicklistMode) ;
        dest.writeInt(mTimeout) ;
        writeSparseIntArray(dest, mAdvancedSettings) ;
        dest.writeInt(mSuccessfulFeedbackMode) ;
        dest.writeInt(mUnsuccessfulFeedbackMode) ;
    }

    /**
     * Parcelable create creator for ScanSettings objects.
     */
    public static final Creator<ScanSettings> CREATOR = new Creator<ScanSettings>() {
        @Override
        public ScanSettings createFromParcel( Parcel dest ) {
            // Despite its name, dest is the source parcel being read.
            return new ScanSettings(dest) ;
        }

        @Override
        public ScanSettings[] newArray( int size ) {
            return new ScanSettings[size] ;
        }
    } ;

    /**
     * Build a scan settings object.
     */
    public static final class Builder {
        /**
         * Bounds are in seconds and inclusive; build turns them into 5 to 99 deciseconds.
         */
        private static final float MIN_TIMEOUT = 0.5f ;
        private static final float MAX_TIMEOUT = 9.9f ;

        private final List<Symbology>        mSymbologies = new ArrayList<>() ;
        private boolean                      mLed = true ;
        private boolean                      mViewfinder = true ;
        private boolean                      mAutomaticStart = true ;
        private int                          mPicklistMode = PicklistMode.CROSSHAIR ;
        /**
         * The default equals MAX_TIMEOUT, which becomes 99 deciseconds after build.
         */
        private float                        mTimeout = 9.9f ;
        private SparseIntArray               mAdvancedParameters = null ;
        private @FeedbackMode int            mSuccessfulFeedbackMode = FeedbackMode.AUDIBLE_AND_VISUAL ;
        private @FeedbackMode int            mUnsuccessfulFeedbackMode = FeedbackMode.AUDIBLE_AND_VISUAL ;

        /**
         * Add a scanner-specific parameter to the scan settings.
         * @param paramNumber   The parameter to set.
         * @param paramValue    The value to assign to the parameter.
         * @return  This, for fluent.
         */
        public Builder addAdvancedParameter( int paramNumber, int paramValue ) {
            // The array is created on first use, so settings without advanced parameters keep null
            // and are parcelled with count -1.
            if ( mAdvancedParameters == null ) {
                mAdvancedParameters = new SparseIntArray() ;
            }

            // A repeated parameter number replaces the earlier value.
            mAdvancedParameters.put(paramNumber, paramValue) ;
            return this ;
        }

        /**
         * Add a new symbology to symbology list of the scan.
         * @param symbology The symbology to add.
         * @return          This, for fluent.
         */
        public Builder addSymbology( Symbology symbology ) {
            // UNKNOWN is rejected here. Its bit is 63, and decode also uses it for bits that have
            // no symbology.
            if ( symbology == Symbology.UNKNOWN ) {
                throw new IllegalArgumentException("Can't add " + Symbology.UNKNOWN +
                                                           " as a symbology.") ;
            }
            // Duplicates are kept in this list but collapse into one bit in encode. A null passes
            // the check above and only fails in build, when encode reads its bit.
            mSymbologies.add(symbology) ;
            return this ;
        }

        /**
         * Construct a new scanner settings object based on configured parameters in the builder.
         * @return  The scan settings object.
         */
        public ScanSettings build() {
            // At least one symbology is required, so an empty builder cannot build.
            if ( mSymbologies.isEmpty() ) {
                throw new IllegalArgumentException("No symbology added to builder.") ;
            }

            // Seconds become whole deciseconds by rounding: 0.5 gives 5, 2.54 gives 25 and 9.9
            // gives 99.
            return new ScanSettings(Symbology.encode(mSymbologies), mLed, mViewfinder,
                                    mAutomaticStart, mPicklistMode,
                                    Math.round(mTimeout * SECOND_IN_DECISECONDS),
                                    mAdvancedParameters, mSuccessfulFeedbackMode,
                                    mUnsuccessfulFeedbackMode) ;
        }

        /**
         * Enable auto start of scan when activity is started.
         * Note that automatic start is always on when viewfinder is disabled.
         * @param autoStart True to enable automatic start of scan, false otherwise.
         * @return  This, for fluent.
         */
        @SuppressWarnings("UnusedReturnValue")
        public Builder setAutomaticStart( boolean autoStart ) {
            // This has no effect unless viewfinder stays enabled; see getAutomaticStart.
            mAutomaticStart = autoStart ;
            return this ;
        }

        /**
         * Enable/disable scanner LED.
         * @param enabled   True to have LED enabled, false to turn it off.
         * @return          This, for fluent.
         */
        @SuppressWarnings("UnusedReturnValue")
        public Builder setLed( boolean enabled ) {
            mLed = enabled ;
            return this ;
        }

        /**
         * Set picklist mode.
         * @param mode  The picklist mode to use.
         * @return  This, for fluent.
         */
        @SuppressWarnings("UnusedReturnValue")
        public Builder setPicklistMode( @PicklistMode int mode ) {
            // Only the four PicklistMode values 0..3 are accepted.
            if ( mode < 0 || mode > 3 ) {
                throw new IllegalArgumentException(MessageFormatter.format(mode,
                                                                           "Not a valid picklist mode: ")) ;
            }

            this.mPicklistMode = mode ;
            return this ;
        }

        /**
         * Set feedback mode for successful scans.
         * @param mode  The mode for successful scan feedback.
         * @return  This, for fluent.
         * @see FeedbackMode
         */
        @SuppressWarnings("UnusedReturnValue")
        public Builder setSuccessfulFeedbackMode( @FeedbackMode int mode ) {
            // Only the four FeedbackMode values 0..3 are accepted, here and in
            // setUnsuccessfulFeedbackMode.
            if ( mode < 0 || mode > 3 ) {
                throw new IllegalArgumentException(MessageFormatter.format(mode, "Not a valid " +
                                                                                         "feedback " +
                                                                                         "mode: ")) ;
            }

            mSuccessfulFeedbackMode = mode ;
            return this ;
        }

        /**
         * The amount of time to try to scan before scanner times out.
         * @param seconds   Number of seconds until scan times out.
         * @return          This, for fluent.
         */
        @SuppressWarnings("UnusedReturnValue")
        public Builder setTimeout( @FloatRange(from = MIN_TIMEOUT, to = MAX_TIMEOUT) float seconds ) {
            // Both ends are inclusive, so 0.5 and 9.9 are accepted.
            if ( seconds < MIN_TIMEOUT || seconds > MAX_TIMEOUT ) {
                final NumberFormat timeFormat = new DecimalFormat("#.00") ;
                throw new IllegalArgumentException("Timeout must be in the range " +
                                                           timeFormat.format(MIN_TIMEOUT) + " - " +
                                                           timeFormat.format(MAX_TIMEOUT) + " seconds."
                ) ;
            }

            mTimeout = seconds ;
            return this ;
        }

        /**
         * Set feedback mode for unsuccessful scans, e.g. timeouts, errors or cancels.
         * @param mode  The mode for unsuccessful scan feedback.
         * @return  This, for fluent.
         * @see FeedbackMode
         */
        @SuppressWarnings("UnusedReturnValue")
        public Builder setUnsuccessfulFeedbackMode( @FeedbackMode int mode ) {
            if ( mode < 0 || mode > 3 ) {
                throw new IllegalArgumentException(MessageFormatter.format(mode, "Not a valid " +
                                                                                         "feedback " +
                                                                                         "mode: ")) ;
            }

            mUnsuccessfulFeedbackMode = mode ;
            return this ;
        }

        /**
         * Enables/disables view finder scanning.
         * @param enabled   True to enable view finder, false otherwise.
         * @return  This, for fluent.
         */
        @SuppressWarnings("UnusedReturnValue")
        public Builder setViewfinder( boolean enabled ) {
            mViewfinder = enabled ;
            return this ;
        }
    }

    /**
     * The timeout here is in deciseconds, unlike the seconds taken by the builder.
     */
    private ScanSettings( long symbologies, boolean led, boolean viewfinder, boolean autoStart,
                          @PicklistMode int picklistMode, @IntRange(from=5, to=99) int timeout,
                          @Nullable SparseIntArray advancedParameters,
                          @FeedbackMode int successfulFeedbackMode,
                          @FeedbackMode int unsuccessfulFeedbackMode ) {
        mSymbologies              = symbologies ;
        mLed                      = led ;
        mViewfinder               = viewfinder ;
        mAutomaticStart           = autoStart ;
        mPicklistMode             = picklistMode ;
        mTimeout                  = timeout ;
        mAdvancedSettings         = advancedParameters ;
        mSuccessfulFeedbackMode   = successfulFeedbackMode ;
        mUnsuccessfulFeedbackMode = unsuccessfulFeedbackMode ;
    }

    /**
     * Fields are read in the same order writeToParcel writes them.
     */
    private ScanSettings( Parcel parcel ) {
        mSymbologies      = parcel.readLong() ;
        // Any byte other than 1 reads as false.
        mLed              = parcel.readByte() == ON ;
        mViewfinder       = parcel.readByte() == ON ;
        mAutomaticStart   = parcel.readByte() == ON ;
        //noinspection WrongConstant
        mPicklistMode     = parcel.readByte() ;
        mTimeout          = parcel.readInt() ;
        mAdvancedSettings = readSparseIntArray(parcel) ;

        // The feedback modes may be missing from the parcel.
        if ( parcel.dataAvail() > 0 ) {
            mSuccessfulFeedbackMode   = parcel.readInt() ;
            mUnsuccessfulFeedbackMode = parcel.readInt() ;
        } else {
            mSuccessfulFeedbackMode   = FeedbackMode.AUDIBLE_AND_VISUAL ;
            mUnsuccessfulFeedbackMode = FeedbackMode.AUDIBLE_AND_VISUAL ;
        }
    }
}
