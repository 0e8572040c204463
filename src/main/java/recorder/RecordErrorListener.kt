package recorder

import com.dorsaza.commonlib.exception.UMSError

/**
 * Told when a recording can't be finished.
 */
interface RecordErrorListener {
    fun onError(error: UMSError)
}
