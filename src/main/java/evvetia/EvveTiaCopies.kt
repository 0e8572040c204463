package evvetia

import app.callbacks3.AlarmClickListener
import app.callbacks3.ImageLoaderTask
import app.callbacks3.NetworkRequest
import app.common.Bed as TaskHandler
import app.barcode.PreallocatedFormatFailure
import app.http.ExchangeCodec
import app.http.RealResponseBody
import com.google.zxing.common.BitMatrix
import okhttp3.Response
import okio.buffer
import chart2.ArrayUtils
import java.io.IOException
import java.net.SocketException

/**
 * OkHttp's exchange (opening the response body and streams, reading the response headers, failing
 * the connection, finishing the call) and ZXing's QR BitMatrixParser (reading the version and
 * format information and unmasking the matrix), in the form that [EvveTia] held them; nothing
 * calls them, and the served libraries keep those classes internal or package-private.
 */
class EvveTiaCopies {
    var delegate: Any? = null
    var holder: Any? = null
    var configLoaded: Boolean = false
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

    companion object {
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
}
