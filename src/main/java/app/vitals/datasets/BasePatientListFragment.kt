/*
 * Open base for patient list screens; adds nothing to VitalsBaseFragment itself.
 */
package app.vitals.datasets

open class BasePatientListFragment : VitalsBaseFragment()
