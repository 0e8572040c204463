/*
 * Callable that reloads the owner fragment's patient orders. It asks the host module only when the
 * domain item has a patient with a non-null id, and both kind values do the same.
 */
package app.cynelio.domain

class ReloadOrdersAction(private val owner: OrdersFragment, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind){
            0 -> {
                if (owner.domainItem?.hasPatient() == true && owner.domainItem?.patientId != null) {
                    owner.bmActivity?.bmModule?.requestPatientOrders(owner.domainItem!!.patientId!!)
                }
            }
            else -> {
                if (owner.domainItem?.hasPatient() == true && owner.domainItem?.patientId != null) {
                    owner.bmActivity?.bmModule?.requestPatientOrders(owner.domainItem!!.patientId!!)
                }
            }
        }
    }
}
