package app.backpress

import app.modules2.ModuleBase

/**
 * Shows a module's new status on the bottom navigation bar: the badge of the module's item, or
 * the "more" badge when the module sits in the overflow popup.
 */
class DispatchLambda(val kind: Int, val controller: BottomNavMenuController, val module: ModuleBase) : () -> Unit {

    override fun invoke() {
        val menu = controller.bottomNavigationView.menu
        for (index in 0 until menu.size()) {
            val itemId = menu.getItem(index).itemId
            if (controller.findModuleById(itemId) === module) {
                controller.updateBadge(itemId, module)
                return
            }
        }
        controller.updateOverflowBadge()
    }
}
