/*
 * Computes the value of a row whose item history holds OCR images. In edit mode, a stored value
 * with an empty history is split into a remote id and a file name and turned into a single history
 * entry, with the remote id as both the initial and the last value. Otherwise the remote ids of
 * history entries that have remote info are joined into the last value, which in edit mode is also
 * the initial value.
 */
package app.vitals.row

import android.view.View
import androidx.savedstate.SavedStateHelpers
import app.vitals.datasets.VitalsBaseFragment3
import app.model4.PlaybackSession
import app.model4.RemoteInfo
import types.MediaType

class OcrImageRow

constructor(
    layoutId: Int

) : ParameterRow(layoutId) {


    override fun renderRow(vtFragment: VitalsBaseFragment3, viewParent: View) {
        super.renderRow(vtFragment, viewParent)

        refreshHidden = true
        var first = true

        val anItem = item

        if (editMode && anItem != null) {

            val ocr = anItem.value
            // Only an empty, non-null history is rebuilt from the stored value, and a non-empty
            // history falls through to the join below.
            if (ocr != null && ocr.isNotEmpty() && anItem.history != null && anItem.history.isEmpty()) {

                // the stored value has the form "remoteId:fileName"
                val values = anItem.value?.split(":")
                // A value with no colon or with several, such as "a:b:c", gives a size other than
                // 2 and is only logged.
                if (values != null && values.size == 2) {
                    setInitialValue(values[0])
                    lastValue = values[0]

                    val remoteId = values[0]
                    val fileName = values[1]
                    val item1 = PlaybackSession()
                    item1.displayType = MediaType.OCR_IMAGE
                    item1.name = fileName

                    val remoteInfo = RemoteInfo()
                    remoteInfo.itemId = anItem.id
                    remoteInfo.id = remoteId
                    remoteInfo.fileName = fileName

                    item1.updateRemoteInfo(remoteInfo)

                    anItem.history.clear()
                    anItem.history.add(item1)

                    return
                }

                SavedStateHelpers.logInfo("updateLastValue:: error on parsing ocr image value %s", 1, TAG, arrayOf<Any?>(item?.value))
                // Returning here means this method sets neither lastValue nor the initial value.
                return
            }
        }

        val stringBuilder = StringBuilder()

        // Throws when the item is null. Entries without remote info add no id and no separator.
        for (item in anItem!!.history) {
            if (item.hasRemoteInfo()) {
                // The separator goes before every id but the first, so ids "a" and "b" give "a|b".
                if (!first) stringBuilder.append("|")
                stringBuilder.append(item.getRemoteId())
                first = false
            }
        }

        // An empty history, or one whose entries all lack remote info, yields an empty string.
        val value = stringBuilder.toString()
        if (editMode) {
            setInitialValue(value)
        }
        lastValue = value
    }

}
