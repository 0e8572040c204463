package fragments

import androidx.fragment.app.DialogFragment

/**
 * Dialog of the identity screen for an operation on a device; the activity only dismisses it.
 */
open class DeviceOperationFragment : DialogFragment()
