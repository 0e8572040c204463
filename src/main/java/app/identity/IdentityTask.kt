/*
 * Delivers a parsed identity response to the module's activity, choosing the activity callback by
 * kind; when the module has no activity, nothing happens. Kinds 0 to 2 pass the message converted
 * by IDModule.toResult, with the device or resource code added for 1 and 2. Any other kind fills
 * the activity's response dialog from a ValidateAssociation.
 */
package app.identity

import android.view.View
import app.archive.Logger2
import xml.ParsedMessage
import app.messages2.ResolveDeviceBarcodeRs
import app.messages2.ResolveResourceCodeRs
import app.messages2.ValidateAssociation
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.identity.IDModule

class IdentityTask(val module: IDModule, val data: ParsedMessage, val kind: Int) : Runnable
{
    override fun run()
    {
        val activity = module.activity
        if (activity != null)
        {
            when (kind)
            {
                0 -> activity.onDeviceDriverEdited(IDModule.toResult(data))

                1 ->
                {
                    // Kind 1 requires a ResolveDeviceBarcodeRs, and kind 2 below a
                    // ResolveResourceCodeRs; the cast throws otherwise.
                    activity.onResolveDeviceBarcode((data as ResolveDeviceBarcodeRs).deviceCode, IDModule.toResult(data))
                }

                2 ->
                {
                    activity.onResolveResourceCode((data as ResolveResourceCodeRs).resourceCode, IDModule.toResult(data))
                }

                else ->
                {
                    // Other kinds require a ValidateAssociation and a response dialog already set
                    // on the activity; the cast or the !! throws otherwise.
                    val message = data as ValidateAssociation
                    val error = IDModule.toResult(data)
                    Logger2.verbose("IDActivity", "onCodeValidated: error=$error, code=${message.valid}")

                    val dialog = activity.responseDialog!!
                    // The icon and title follow only the valid flag; the converted error is used
                    // just for the log line.
                    if (message.valid)
                    {
                        dialog.imgResponse.setImageResource(R.drawable.rsp_ok)
                        dialog.txtResponseTitle.text = dialog.getString(R.string.message_info_success)
                    }
                    else
                    {
                        dialog.imgResponse.setImageResource(R.drawable.rsp_error)
                        dialog.txtResponseTitle.text = dialog.getString(R.string.message_info_error)
                    }

                    var details: String = ""
                    var code: String = ""

                    // Each description is followed by a newline, so descriptions a and b give a,
                    // newline, b, newline; with no descriptions, code stays empty.
                    for (str in message.descriptions)
                    {
                        code = code + str + "\n"
                    }

                    // Non-blank text shows the descriptions and hides the code view; blank text,
                    // including whitespace only, empties the detail and shows the code view
                    // instead.
                    if (!code.isBlank())
                    {
                        details = code
                        dialog.txtResponseDetail.text = details
                        dialog.txtResponseCode.visibility = View.GONE
                    }
                    else
                    {
                        dialog.txtResponseDetail.text = ""
                        dialog.txtResponseCode.visibility = View.VISIBLE
                    }

                    // The loader is hidden in both cases, after the dialog content is set.
                    dialog.dialogLoader.visibility = View.GONE
                }
            }
        }
    }
}
