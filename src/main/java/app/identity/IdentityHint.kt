/*
 * Builds a device info whose hint text is one of two string resources, chosen once at construction
 * by the alt flag.
 */
package app.identity

import android.content.Context
import app.ui.dispatch.DeviceInfo
import com.dorsaza.app.digistatmobile.R

class IdentityHint(context: Context, alt: Boolean) : DeviceInfo()
{
    val hint: String

    init
    {
        if (alt)
        {
            hint = context.getString(R.string.message_alt_id)
        }
        else
        {
            hint = context.getString(R.string.message_id)
        }
    }
}
