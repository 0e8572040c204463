package app.webcam.listener

import records.CameraConfig
import records.DataRecord

/**
 * Hears of the bed cameras that the webcam module knows: configs that come and go, the privacy
 * mode of the whole ward, the privacy of one camera, and privacy data records from the server.
 */
interface CameraPrivacyListener {
    fun onConfigAdded(config: CameraConfig)

    fun onConfigRemoved(config: CameraConfig)

    fun onPrivacyModeChanged(enabled: Boolean)

    fun setPrivacyStatus(config: CameraConfig, private: Boolean)

    fun onDataRecord(record: DataRecord, error: Any?)
}
