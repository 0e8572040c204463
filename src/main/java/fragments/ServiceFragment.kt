package fragments

import androidx.fragment.app.DialogFragment

/**
 * Dialog of the identity screen for service operations; the activity only dismisses it.
 */
open class ServiceFragment : DialogFragment()
