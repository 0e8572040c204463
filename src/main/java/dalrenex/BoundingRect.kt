package dalrenex

import android.graphics.Rect

/**
 * One stored area of the display cutout: its bounds and the five flags saved with them.
 */
class BoundingRect(val rect: Rect) {
    var hardHigh = false
    var privacyHigh = false
    var device = false
    var deviceHigh = false
    var bottomHigh = false

    override fun toString(): String {
        return "BoundingRect{$rect, hardHigh=$hardHigh, privacyHigh=$privacyHigh, device=$device, " +
            "deviceHigh=$deviceHigh, bottomHigh=$bottomHigh}"
    }

    companion object {
        const val TAG = "BoundingRect"

        /** The display's width in pixels, shared by every area. */
        @JvmStatic
        var screenWidth = 0

        /** The display's real height in pixels, shared by every area. */
        @JvmStatic
        var screenHeight = 0
    }
}
