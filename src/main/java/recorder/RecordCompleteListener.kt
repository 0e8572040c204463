package recorder

/**
 * Told the path of the file once a recording has been stopped and saved.
 */
interface RecordCompleteListener {
    fun onRecordComplete(mediaFilePath: String)
}
