package evvetia

import app.archive.Logger2
import app.callbacks3.AlarmClickListener
import app.callbacks3.ImageLoaderTask
import app.callbacks3.NetworkRequest
import app.common.Bed as TaskHandler
import app.barcode.PreallocatedFormatFailure
import app.http.ExchangeCodec
import app.http.RealResponseBody
import android.content.SharedPreferences
import android.graphics.Rect
import com.google.zxing.common.BitMatrix
import com.zenvovo.imda.sdk.client.IMdaClient
import com.zenvovo.imda.sdk.models.IMdaUserIdentity
import com.dorsaza.app.digistatmobile.modules.user.UserModule
import com.dorsaza.app.digistatmobile.service.DGMService
import okhttp3.Response
import dalrenex.BoundingRect
import okio.buffer
import chart2.ArrayUtils
import java.io.IOException
import java.net.SocketException
import java.util.ArrayList

/**
 * The fields are untyped and take different roles by use: holder is a BitMatrix, NetworkRequest or
 * SharedPreferences, and cutOutRect a DGMService, Rect or cached version. Each method casts to the
 * role it expects, so calling it on a differently set-up instance throws ClassCastException.
 */
class EvveTia {
    var holder: Any? = null
    var delegate: Any? = null
    var configLoaded = false
    var cutOutRect: Any? = null

    /**
     * Any IOException while opening the body is reported through failConnection before it is
     * rethrown, so the request's failure callback runs even if the caller swallows the exception.
     */
    @Throws(IOException::class)
    fun openResponseBody(response: Response): RealResponseBody {
        val codec = delegate as ExchangeCodec
        try {
            val contentType = response.header("Content-Type")
            val contentLength = codec.reportedContentLength(response)
            val source = codec.openResponseBody(response)
            val bodySource = ImageLoaderTask(this, source, contentLength, false)
            val bufferedSource = bodySource.buffer()
            return RealResponseBody(contentType, contentLength, bufferedSource)
        } catch (e: IOException) {
            failConnection(e)
            throw e
        }
    }

    fun onZenvovoLoginStatusChanged() {
        var userIdentity: IMdaUserIdentity? = null
        // Any exception from the client leaves userIdentity null, which is treated below as "no
        // user" and can log out the current session.
        try {
            val imdaClient = delegate as IMdaClient
            userIdentity = imdaClient.getUserIdentity()
        } catch (e: Exception) {
            Logger2.warn("b", e.message)
        }

        val service = cutOutRect as DGMService?
        if (service != null) {
            // A blank username counts as logged out, not as a login with no name.
            val isAuthenticated = (userIdentity != null && userIdentity.getUsername() != null && !userIdentity.getUsername().isEmpty())
            Logger2.debug("DGMService", "onZenvovoLoginStatusChanged: isAuthenticated=" + ( if (isAuthenticated)  "TRUE" else "FALSE" ) )
            if (isAuthenticated)
            {
                val displayName: String? = userIdentity!!.getDisplayName()
                val username: String? = userIdentity!!.getUsername()
                val domain: String? = userIdentity!!.getDomain()
                Logger2.verbose("DGMService", "onZenvovoLoginStatusChanged: user info: $displayName $username, domain=$domain");
                val userModule: UserModule? =
                    service.moduleRegistry!!.getModule("User") as UserModule?
                if (userModule != null) {
                    // With a pending start and an active session, the login only switches when the
                    // username differs, ignoring case; otherwise every status change logs in
                    // again.
                    if (userModule.isStartTimePending && userModule.hasSession())
                    {
                        // if the user is different than the currently logged one - we switch to the new one.
                        if (!userModule.session!!.userId.equals(userIdentity!!.getUsername(),true))
                        {
                            service.loginViaZenvovo(userIdentity!!.getUsername())
                        }
                    } else {
                        service.loginViaZenvovo(userIdentity!!.getUsername())
                    }
                }
            }
            else
            {
                // we have no user anymore: log out the current one
                val userModule: UserModule? =
                    service.moduleRegistry!!.getModule("User") as UserModule?
                if (userModule != null)
                {
                    Logger2.verbose("DGMService", "onZenvovoLoginStatusChanged: is user logged? " + userModule.isStartTimePending)
                    // Logout is requested only while a start is still pending; otherwise nothing
                    // is done.
                    if (userModule.isStartTimePending)
                    {
                        Logger2.verbose("DGMService", "onZenvovoLoginStatusChanged: notifying logout for user=" + userModule.session)
                        service.logout()
                    }
                }
            }
        }
    }

    /**
     * configLoaded is set before the failure callback runs, so the callback already sees this
     * exchange as failed.
     */
    fun failConnection(e: IOException) {
        configLoaded = true
        (delegate as ExchangeCodec).connection.onFailure(holder as NetworkRequest, e)
    }

    /**
     * Throws IllegalStateException when the carrier is not an AlarmClickListener.
     */
    fun getTunnelConnection(): AlarmClickListener {
        val carrier = (delegate as ExchangeCodec).connection
        return carrier as? AlarmClickListener ?: throw IllegalStateException("no connection for CONNECT tunnels")
    }

    @Throws(IOException::class)
    fun getExchangeResponse(shouldNotify: Boolean): Response.Builder? {
        try {
            val builder = (delegate as ExchangeCodec).readResponseHeaders(shouldNotify)
            if (builder != null) {
                // The returned builder gets a back-reference to this exchange; a null builder is
                // returned unchanged.
                builder.n = this
            }
            return builder
        } catch (e: IOException) {
            failConnection(e)
            throw e
        }
    }

    /**
     * The result is cached in cutOutRect, so the matrix is decoded at most once per successful
     * read.
     */
    @Throws(PreallocatedFormatFailure::class)
    fun readVersionInfo(): y0.f {
        var version = cutOutRect as y0.f?
        if (version != null) {
            return version
        }

        val dimension = (holder as BitMatrix).g

        // The side length is 4 * version + 17, e.g. 45 gives (45 - 17) / 4 = 7. Up to 6 the
        // version follows from the size alone without reading any bits.
        val dimensionForVersion = (dimension - 17) / 4
        if (dimensionForVersion <= 6) {
            return y0.f.c(dimensionForVersion)
        }

        // Reads an 18-bit block, six columns of three cells at dimension - 9 down to dimension -
        // 11.
        val jMin = dimension - 11
        var versionBits = 0
        for (j in 5 downTo 0) {
            for (i in dimension - 9 downTo jMin) {
                versionBits = readVersionBit(i, j, versionBits)
            }
        }
        version = y0.f.b(versionBits)
        // A decoded version is accepted only if it matches the measured size. Otherwise the same
        // 18 bits are read again with row and column swapped.
        if (version != null && version.a * 4 + 17 == dimension) {
            cutOutRect = version
            return version
        }

        var mirroredBits = 0
        for (i in 5 downTo 0) {
            for (j in dimension - 9 downTo jMin) {
                mirroredBits = readVersionBit(i, j, mirroredBits)
            }
        }
        version = y0.f.b(mirroredBits)
        if (version != null && version.a * 4 + 17 == dimension) {
            cutOutRect = version
            return version
        }
        throw PreallocatedFormatFailure.getInstance()
    }


    /**
     * A null result is stored too, so a later call reads the bits again. A successful read is
     * cached in delegate and is what unmaskMatrix uses.
     */
    @Throws(PreallocatedFormatFailure::class)
    fun readFormatInfo(): y0.c {
        var formatInfo = delegate as y0.c?
        if (formatInfo != null) {
            return formatInfo
        }

        // Read top-left format info bits
        var formatInfoBits1 = 0
        // Six cells, then three around the corner, then six more, give the first 15-bit copy.
        for (i in 0 until 6) {
            formatInfoBits1 = readVersionBit(i, 8, formatInfoBits1)
        }
        formatInfoBits1 = readVersionBit(8, 7, readVersionBit(8, 8, readVersionBit(7, 8, formatInfoBits1)))
        for (j in 5 downTo 0) {
            formatInfoBits1 = readVersionBit(8, j, formatInfoBits1)
        }

        // Read the top-right/bottom-left pattern
        val dimension = (holder as BitMatrix).g
        var formatInfoBits2 = 0
        // The second copy is 7 cells along row 8 plus 8 cells down column 8, again 15 bits.
        val jMin = dimension - 7
        for (j in dimension - 1 downTo jMin) {
            formatInfoBits2 = readVersionBit(8, j, formatInfoBits2)
        }
        for (i in dimension - 8 until dimension) {
            formatInfoBits2 = readVersionBit(i, 8, formatInfoBits2)
        }

        formatInfo = y0.c.a(formatInfoBits1, formatInfoBits2)
        if (formatInfo == null) {
            // Try again by masking both patterns first
            val masked1 = formatInfoBits1 xor 0x5412 // 0b101010000010010
            val masked2 = formatInfoBits2 xor 0x5412
            formatInfo = y0.c.a(masked1, masked2)
        }
        delegate = formatInfo
        if (formatInfo == null) {
            throw PreallocatedFormatFailure.getInstance()
        }
        return formatInfo
    }

    /**
     * Both entries may be missing or empty. A malformed entry with fewer fields or non-numeric
     * text throws, and configLoaded then stays as it was.
     */
    fun readPreferences() {
        val editor: SharedPreferences = holder as SharedPreferences
        val cutOutRectSerialized =
            editor.getString("CONFIG_PARAM_CUTOUT_RECT", null)

        // With no stored cutout the existing cutOutRect is kept, not cleared.
        if (cutOutRectSerialized != null && cutOutRectSerialized!!.length > 0) {
            // Content is: <left>,<top>,<right>,<bottom>
            val parts = cutOutRectSerialized!!.split(",")

            cutOutRect = Rect(
                Integer.parseInt(parts.get(0)),
                Integer.parseInt(parts.get(1)),
                Integer.parseInt(parts.get(2)),
                Integer.parseInt(parts.get(3))
            )
        }

        // The area list is cleared first, so reading again replaces the areas instead of adding
        // duplicates.
        val rectAreasSerialized: String? = editor.getString("CONFIG_PARAM_RECTS_AREA",null)

        (delegate as (ArrayList<BoundingRect>)).clear()

        if (rectAreasSerialized != null && rectAreasSerialized!!.length > 0)
        {
            // Areas are separated by '|', each one is: <left>,<top>,<right>,<bottom> followed by five 0/1 flags
            val arrAreas =
                rectAreasSerialized.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // Example entry "0,0,100,80,1,0,0,0,1" gives Rect(0, 0, 100, 80) with hardHigh and
            // bottomHigh set. Trailing empty entries were dropped, but an empty one in the middle
            // fails parsing.
            for (areaSerialized in arrAreas) {
                val tag = BoundingRect.TAG

                val serializedParts = areaSerialized.split(",")

                val left = Integer.parseInt(serializedParts.get(0))
                val top = Integer.parseInt(serializedParts.get(1))
                val right = Integer.parseInt(serializedParts.get(2))
                val bottom = Integer.parseInt(serializedParts.get(3))
                val r = Rect(left, top, right, bottom)
                // A flag is true only for exactly 1; any other number is false.
                val hard_high = Integer.parseInt(serializedParts.get(4)) == 1
                val privacy_high = Integer.parseInt(serializedParts.get(5)) == 1
                val device = Integer.parseInt(serializedParts.get(6)) == 1
                val device_high = Integer.parseInt(serializedParts.get(7)) == 1
                val bottom_high = Integer.parseInt(serializedParts.get(8)) == 1

                // deserialized object
                val rectObject = BoundingRect(r)
                rectObject.hardHigh = hard_high
                rectObject.privacyHigh = privacy_high
                rectObject.device = device
                rectObject.deviceHigh = device_high
                rectObject.bottomHigh = bottom_high

                // Add the rect area
                (delegate as (ArrayList<BoundingRect>)).add(rectObject)
            }
            }
        // Set even when nothing was stored, so it means "read", not "found areas".
        configLoaded = true
        Logger2.verbose("a", java.lang.String.format("readPreferences: mCutOutRect=%s, BoundingRects=%s", cutOutRect as Rect?, (delegate as (ArrayList<BoundingRect>))))
    }

    /**
     * Appends one bit to the accumulator: bits 1, 0, 1 read in turn give 0b101 = 5. When
     * configLoaded is true the matrix is read as (j, i), so the same loops walk the transposed
     * positions.
     */
    fun readVersionBit(i: Int, j: Int, bitIndex: Int): Int {
        val ret = if (configLoaded) {
            (holder as BitMatrix).get(j, i)
        } else {
            (holder as BitMatrix).get(i, j)
        }
        return if (ret) (bitIndex shl 1) or 1 else bitIndex shl 1
    }

    fun unmaskMatrix() {
        // Flips every module selected by the data mask of the read format information
        val info = delegate as y0.c?
        if (info != null) {
            // Does nothing until readFormatInfo has stored format info in delegate.
            val dataMask = ArrayUtils.copyOf(8)[info.b]
            val matrix = holder as BitMatrix

            for (y in 0..<matrix.g) {
                for (x in 0..<matrix.g) {
                    // Each selected module is toggled, so running this twice restores the matrix.
                    // The matrix is treated as square, g by g.
                    if (y0.b_2.a(dataMask, y, x)) {
                        matrix.a(x, y)
                    }
                }
            }
        }
    }
    
    companion object {
        const val ZERO_VALUE: Int = 0;

        /**
         * Bit 8 of defaults clears the first pair of flags and bit 4 clears the second. done then
         * keeps either the open or the done flag of each pair. Example: defaults = 4, done = true
         * gives only doneFirst true.
         */
        @JvmStatic
        fun finishCall(exchange: EvveTia, done: Boolean, failure: IOException?, defaults: Int): IOException? {
            var openFirst: Boolean = (defaults and 8) == 0
            var openSecond: Boolean = (defaults and 4) == 0
            var doneFirst: Boolean = (defaults and 8) == 0
            var doneSecond: Boolean = (defaults and 4) == 0
            if (failure != null) {
                exchange.failConnection(failure)
            }
            openFirst = openFirst && !done
            openSecond = openSecond && !done
            doneFirst = doneFirst && done
            doneSecond = doneSecond && done
            // Any failure has already been reported through failConnection before the request is
            // told.
            return (exchange.holder as NetworkRequest).i(exchange, openFirst, openSecond, doneSecond, doneFirst, failure)
        }
    }

    /**
     * Allowed only once per call: a second call fails the first check with IllegalStateException.
     */
    @Throws(SocketException::class)
    fun openStreams(): TaskHandler {
        val call = holder as NetworkRequest
        check(!call.o)
        call.o = true

        call.j.j()

        // The state checks and the three flag changes happen under the call's lock so they are
        // seen as one step.
        synchronized(call) {
            check(call.w != null)
            check(!(call.s || call.t))
            check(!call.q)
            check(call.r)
            call.r = false
            call.s = true
            call.t = true
        }

        val connection = (delegate as ExchangeCodec).connection as AlarmClickListener
        connection.e.setSoTimeout(0)  // Disable read timeouts.
        connection.g()

        return TaskHandler(this)
    }
}
