package app.identity

import N7.p_2
import android.view.View
import app.archive.Logger
import xml.ParsedMessage
import app.messages2.CodeMessage
import app.messages2.DeviceMessage
import app.messages2.PatientMessage
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.identity.IDModule

/**
 * Kinds 0, 1 and 2 map to specific messages. Any other value is treated as a code validation, and
 * data must match the type its kind casts to.
 */
class IdentityTask(val module: IDModule, val data: ParsedMessage, val kind: Int) : Runnable
{
    override fun run()
    {
        val activity = module.activity
        // If the module has no activity, the task does nothing.
        if (activity != null)
        {
            when (kind)
            {
                0 -> activity.finishWith(IDModule.toResult(data))

                1 ->
                {
                    activity.showDeviceResult((data as DeviceMessage).value, IDModule.toResult(data))
                }

                2 ->
                {
                    activity.showPatientResult((data as PatientMessage).value, IDModule.toResult(data))
                }

                else ->
                {
                    val message = data as CodeMessage
                    val error = IDModule.toResult(data)
                    Logger.verbose("IDActivity", "onCodeValidated: error=$error, code=${message.valid}")

                    val dialog = activity.responseDialog
                    // The status image and text follow only the valid flag. The validation error
                    // computed above is only logged.
                    if (message.valid)
                    {
                        dialog.imgValidationStatus.setImageResource(R.drawable.rsp_ok)
                        dialog.txtValidationStatus.text = dialog.getString(R.string.message_info_success)
                    }
                    else
                    {
                        dialog.imgValidationStatus.setImageResource(R.drawable.rsp_error)
                        dialog.txtValidationStatus.text = dialog.getString(R.string.message_info_error)
                    }

                    var details: String = ""
                    var code: String = ""

                    // Each line gets a trailing newline, e.g. ["A", "B"] becomes "A\nB\n".
                    for (str in message.textList)
                    {
                        code = code + str + "\n"
                    }

                    // This check decides whether the joined text is shown or the no-response label
                    // appears instead.
                    if (!p_2.B0(code))
                    {
                        details = code
                        activity.responseDialog.txtValidationResponse.text = details
                        activity.responseDialog.txtNoResponse.visibility = View.GONE
                    }
                    else
                    {
                        activity.responseDialog.txtValidationResponse.text = ""
                        activity.responseDialog.txtNoResponse.visibility = View.VISIBLE
                    }

                    // The loader is hidden on both paths, once the dialog has been filled.
                    activity.responseDialog.dialogLoader.visibility = View.GONE
                }
            }
        }
    }
}
