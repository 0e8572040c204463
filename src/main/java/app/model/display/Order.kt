/*
 * Holds one order's identity, status and times, in epoch seconds, plus an OrderDetails bundle, and
 * builds its display header from them. getHeaderText picks a time by status, either readyTime, the
 * first alert in details or startTime, and formats it against FileUtils.getTimestamp(). orderId,
 * isReady and isExpired are recomputed on every read, so they follow later field changes. toString
 * gathers the fields and a few details values into one text.
 */
package app.model.display

import android.content.Context
import android.text.format.DateUtils
import app.archive.Logger2
import app.cynelio.listeners2.OrderStatus
import com.dorsaza.app.digistatmobile.R
import app.ui.util2.DateUtils2
import app.ui.util2.FileUtils
import kotlin.math.abs

class Order
{
    val tag = Order::class.java.simpleName

    var patientId = ""
    var itemId = ""
    // Rebuilt on each read, e.g. itemId "A7", orderGroup "2" and orderSlot "1" give "A7_2_1";
    // empty parts leave bare underscores.
    val orderId: String
        get() = itemId + "_" + orderGroup + "_" + orderSlot

    var label = ""
    var orderGroup = ""
    var orderSlot = ""
    var reference = ""
    var status = OrderStatus.UNDEFINED

    /** UNIX epoch seconds */
    var startTime = -1L
    // Like startTime, epoch seconds with -1 as unset; getHeaderText shows nothing when the chosen
    // time is zero or below.
    var readyTime = -1L
    var dueTime: Long? = null
    var details = OrderDetails()
    var printable = true
    var conditionalText = ""
    var flagged = false
    var updateTime = -1L
    var witnessed = false

    // Also counts RUNNING_EXPIRED_UPDATE as expired, just as isReady below also counts
    // RUNNING_READY_UPDATE.
    val isExpired: Boolean
        get() = status == OrderStatus.EXPIRED || status == OrderStatus.RUNNING_EXPIRED_UPDATE

    val isReady: Boolean
        get() = status == OrderStatus.READY || status == OrderStatus.RUNNING_READY_UPDATE

    fun getHeaderText( context: Context ): String
    {
        if( status == OrderStatus.CONDITIONAL )
        {
            return conditionalText
        }

        // startTime stays in use for statuses outside the ready, expired and running sets, and for
        // running orders whose details hold no alerts.
        var epochSeconds = startTime
        if( status == OrderStatus.READY || status == OrderStatus.EXPIRED )
        {
            epochSeconds = readyTime
        }
        else
        {
            if( status == OrderStatus.RUNNING || status == OrderStatus.RUNNING_READY_UPDATE || status == OrderStatus.RUNNING_EXPIRED_UPDATE )
            {
                if( !details.alerts.isEmpty() )
                {
                    epochSeconds = details.alerts.get( 0 ).time
                }
            }
        }

        if( epochSeconds <= 0 )
        {
            return ""
        }
        else
        {
            // Produces "just now", a relative time within the hour, the time of day,
            // or date and time for other days
            val SEC_IN_MINUTES: Long = 60

            val epochMilliseconds = epochSeconds * 1000
            val diff: Long = abs( epochMilliseconds - FileUtils.getTimestamp() )
            // Integer division truncates: a diff of 59,999 gives 59 seconds and 0 minutes, while
            // 90,000 gives 90 seconds and 1 minute; abs treats past and future alike.
            val diffSeconds: Long = diff / 1000
            val diffMinutes = diffSeconds / SEC_IN_MINUTES
            val isSameDay = DateUtils2.isSameDay( epochSeconds , FileUtils.getTimestamp() )

            Logger2.verbose( tag , String.format( "getHeaderString: diff=%d, isSameDay=%s", diff, isSameDay ) )

            // Example: 0 minutes
            if( diffMinutes == 0L )
            {
                // Chosen even across midnight, since the same-day check is not applied when the
                // gap is under one minute.
                return context.getString( R.string.just_now )
            }

            // example: 11 minutes
            else if( diffMinutes < 60 && isSameDay )
            {
                return DateUtils.getRelativeTimeSpanString( epochMilliseconds , FileUtils.getTimestamp() , DateUtils.MINUTE_IN_MILLIS , DateUtils.FORMAT_ABBREV_RELATIVE ).toString()
            }

            else if( isSameDay )
            {
                return DateUtils2.formatTime( context , epochSeconds )
            }

            else
            {
                return String.format( "%s, %s", DateUtils2.formatDate( context, epochSeconds ), DateUtils2.formatTime( context , epochSeconds ) )
            }
        }
    }

    override fun toString(): String
    {
        // needsBarcode is true when details holds any barcode, and Properties prints
        // details.entries.
        return String.format(
            "patientId: %s, id: %s, orderId: %s, orderStatus %s, startTime: %d, isReady: %s, isExpired: %s, needsBarcode: %s, Witness: %s, Properties: %s",
            patientId,
            itemId,
            orderId,
            status,
            startTime,
            isReady,
            isExpired,
            !details.barcodes.isEmpty(),
            witnessed,
            details.entries
        )
    }
}
