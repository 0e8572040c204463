/*
 * Rebuilds a DRDateRangeValidator from a parcel by reading two longs in order and passing them as
 * its two constructor arguments; newArray returns an all-null array of the requested size.
 */
package app.ui.listeners

import android.os.Parcel
import android.os.Parcelable
import com.dorsaza.app.digistatmobile.modules.diary.utils.DRDateRangeValidator

/**
 * [Parcelable.Creator] for [DRDateRangeValidator].
 */
internal class DateRangeValidatorCreator : Parcelable.Creator<DRDateRangeValidator> {
    override fun createFromParcel(parcel: Parcel): DRDateRangeValidator {
        return DRDateRangeValidator(parcel.readLong(), parcel.readLong())
    }

    override fun newArray(size: Int): Array<DRDateRangeValidator?> {
        return arrayOfNulls(size)
    }
}
