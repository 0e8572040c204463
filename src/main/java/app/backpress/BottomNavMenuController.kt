/*
 * Builds a bottom navigation bar from the configured modules and keeps its selection, badges and
 * overflow popup in step. init adds menu entries for modules that have a configured menu id.
 * buildMenu then filters the entries by availability, puts the first few into the bar and moves
 * the rest into a popup list reached through a "more" item. The bed and patient filters are shared
 * state: isModuleAvailable reads them to hide modules and openModule reads them to choose the
 * launch intent, so set them before buildMenu. selectCurrentItem runs after each build and again
 * whenever the popup closes.
 */
package app.backpress

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Build
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.WindowInsets
import android.view.WindowMetrics
import android.widget.PopupWindow
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationBarView
import app.archive.Logger2
import app.cynelio.domain.EventDispatcher
import app.clicks.DispatchingCallback
import app.common.CallbackHandler
import app.modules.ModuleManager
import app.modules2.ModuleBase
import app.service.helper.ServiceBindingHelper
import com.dorsaza.app.digistatmobile.DGMBottomNavControllerInitCustomPopupMenu1
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.permission.PermissionModule
import com.dorsaza.app.digistatmobile.modules.fennelia.fragment.DGMBottomNavBar
import kotlin.math.roundToInt

class BottomNavMenuController(val activity: AppCompatActivity, val selectedItemId: Int, val bottomNavigationView: DGMBottomNavBar, val serviceHelper: ServiceBindingHelper, val navigationBarConfig: CallbackHandler)
{
	private val context: AppCompatActivity = activity

	/**
	 * This is the same list object held by navigationBarConfig.target, because a cast does not
	 * copy, so entries added in init also appear there.
	 */
	val menuEntries: ArrayList<ModuleKey> = navigationBarConfig.target as ArrayList<ModuleKey>

	@JvmField var bedFilter: String? = null
	@JvmField var patientFilter: String? = null

	private val moduleManager: ModuleManager = serviceHelper.getUserModule().serviceHolder!!
	/**
	 * May be null, and isOperationAllowed then treats every required right as granted.
	 */
	private val permissionModule: PermissionModule? = moduleManager.getPermissionModule() as PermissionModule?

	private val overflowItems = ArrayList<ResourceItem>()

	/**
	 * Assigned only when buildMenu has overflow items, which is why dismissPopupMenu checks
	 * isInitialized first; getPopupAdapter needs the same condition.
	 */
	lateinit var popupWindow: PopupWindow
	private lateinit var popupMenuList: RecyclerView

	/**
	 * Fixed row height of the popup list, converted to pixels when the popup is sized.
	 */
	private val itemHeightDp = 38f

	private val logTag = BottomNavMenuController::class.java.name

	/**
	 * Example: with 3 existing entries and 4 modules, order runs 4, 5, 6, 7. It advances for every
	 * module, even those skipped, so a new entry's order follows the module's position in the
	 * module list.
	 */
	init
	{
		// Append an entry for every module that has a configured menu id but no entry yet
		var order = menuEntries.size + 1
		for (module in moduleManager.modules as ArrayList<ModuleBase>)
		{
			// Modules already keyed in the arg map are skipped, so running this again adds no
			// duplicates.
			if ((navigationBarConfig.arg as LinkedHashMap<String, ModuleKey>)[module.identifier] == null)
			{
				val menuId = (navigationBarConfig.extra as Map<String, Int>)[module.identifier]
				if (menuId != null)
				{
					val moduleKey = ModuleKey(menuId, order, module.title, module.identifier!!)
					menuEntries.add(moduleKey)
					(navigationBarConfig.arg as LinkedHashMap<String, ModuleKey>)[module.identifier!!] = moduleKey
				}
			}
			order++
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
		{
			ViewCompat.setOnApplyWindowInsetsListener(bottomNavigationView, InsetsListener(2))
		}
	}

	fun clearMenu()
	{
		bottomNavigationView.menu.clear()
		// Run this before rebuilding, because buildMenu appends to overflowItems and would
		// otherwise list entries twice.
		overflowItems.clear()
	}

	fun updateOverflowBadge()
	{
		// The badge on the "more" item is the sum of the overflow counts, e.g. items with 2 and 5
		// give 7.
		var totalCount = 0
		for (item in overflowItems)
		{
			totalCount += item.count
		}

		if (totalCount > 0)
		{
			val badge = bottomNavigationView.getOrCreateBadge(R.id.menu_more)
			badge.setBackgroundColor(ContextCompat.getColor(context, R.color.bngRed))
			badge.clearText()
			// Limits the badge text to three characters, so large counts are shortened.
			badge.maxCharacterCount = 3
			badge.number = totalCount
			badge.setVisible(true)
		}
		else
		{
			bottomNavigationView.removeBadge(R.id.menu_more)
		}
	}

	fun clearFilters()
	{
		bedFilter = null
		patientFilter = null
	}

	fun updateBadge(itemId: Int, moduleBase: ModuleBase)
	{
		// A positive currentStatus shows as a number badge, and zero or less removes the badge.
		if (moduleBase.currentStatus > 0)
		{
			val badge = bottomNavigationView.getOrCreateBadge(itemId)
			badge.setBackgroundColor(ContextCompat.getColor(context, R.color.bngRed))
			badge.clearText()
			badge.maxCharacterCount = 3
			badge.number = moduleBase.currentStatus
			badge.setVisible(true)
		}
		else
		{
			bottomNavigationView.removeBadge(itemId)
		}
	}

	/**
	 * Returns null and hides the bar when fewer than two modules are available, because a single
	 * tab is not shown.
	 */
	fun buildMenu(): BottomNavMenuController?
	{
		val validModuleKeys: ArrayList<ModuleKey> = menuEntries.filter { element: ModuleKey ->
			val moduleBase = findModuleById(element.versionCode)
			moduleBase != null && isModuleAvailable(moduleBase)

		}.toCollection(ArrayList<ModuleKey>()) as ArrayList<ModuleKey>

		if (validModuleKeys.size < 2)
		{
			bottomNavigationView.visibility = View.GONE
			return null
		}
		bottomNavigationView.visibility = View.VISIBLE

		// Every item shows its module's own icon and its title, in dark text on the light
		// background that the popup has too.
		bottomNavigationView.setBackgroundColor(ContextCompat.getColor(context, R.color.bng_unselected))
		bottomNavigationView.itemIconTintList = null
		bottomNavigationView.itemTextColor = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.text_color_dark))
		bottomNavigationView.labelVisibilityMode = NavigationBarView.LABEL_VISIBILITY_LABELED

		// Exactly five modules all fit in the bar. With six or more, four go in the bar and the
		// rest go behind "more", which fills the fifth slot. Fewer than five simply show all of
		// them.
		val maxVisibleItems = when (validModuleKeys.size)
		{
			5 -> 5
			else -> 4
		}

		var index = 0
		// This loops over menuEntries rather than validModuleKeys, so availability is checked
		// again here and only available modules advance index.
		for (entry: ModuleKey in menuEntries)
		{
			val moduleBase = moduleManager.getModule(entry.moduleName)
			if (moduleBase != null && isModuleAvailable(moduleBase)) {
				// Each module that is shown gets a reference to this controller.
				moduleBase.hostActivity = this
				val title = entry.label
				val menuId = entry.versionCode
				if (index < maxVisibleItems)
				{
					// entry.revision sets the ordering value of the item within the bar.
					val menuItem = bottomNavigationView.menu.add(0, menuId, entry.revision, title)
					menuItem.setIcon(moduleBase.loadIcon())
					updateBadge(menuId, moduleBase)

					index++
				} else {
					val icon = moduleBase.loadIcon()
					val count = moduleBase.currentStatus
					overflowItems.add(ResourceItem().apply {
						resId = menuId
						label = title
						this.icon = icon
						this.count = count
					})
				}
			}
		}

		if (overflowItems.isNotEmpty())
		{
			// The "more" item is added only once, so its badge is refreshed here only when it is
			// first created.
			val isMenuAdded = bottomNavigationView.menu.findItem(R.id.menu_more) != null
			val context = activity
			if (!isMenuAdded) {
				val menuItem = bottomNavigationView.menu.add(0, R.id.menu_more, 100, ContextCompat.getString(context, R.string.more))
				menuItem.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_bnm_more))
				updateOverflowBadge()
			}

			val popupView = LayoutInflater.from(context).inflate(R.layout.item_popup_menu_list, null)
			// Example at density 3: one row is 114 px, so 10 rows are 1140 px. On a 2000 px usable
			// height the 40% cap is 800 px, so the list scrolls and the popup gets the capped
			// height. Five rows (570 px) fit without scrolling.
			val needsScroll = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, itemHeightDp, context.resources.displayMetrics).roundToInt() * overflowItems.size) > (getScreenHeight(context) * 0.4).roundToInt()

			val height = if (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, itemHeightDp, context.resources.displayMetrics).roundToInt() * overflowItems.size > (getScreenHeight(context) * 0.4).roundToInt())
			{
				(getScreenHeight(context) * 0.4).roundToInt()
			}
			else
			{
				(overflowItems.size * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, itemHeightDp, context.resources.displayMetrics).roundToInt())
			}
			// On API 30 and later, the system bar insets are subtracted from the window width.
			// Older versions use the full display width. The popup is half of this width.
			val screenWidth = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
			{
				val windowMetrics: WindowMetrics = context.windowManager.currentWindowMetrics
				val insets = windowMetrics.windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
				windowMetrics.bounds.width() - insets.left - insets.right
			}
			else
			{
				val displayMetrics = DisplayMetrics()
				context.windowManager.defaultDisplay.getMetrics(displayMetrics)
				displayMetrics.widthPixels
			}
			val width = (screenWidth * 0.5).roundToInt()
			popupWindow = PopupWindow(popupView, width, height, true)

			popupWindow.setElevation(20.0f)

			val customPopupMenuBackground = R.color.bng_unselected
			popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(context, customPopupMenuBackground))

			popupMenuList = popupView.findViewById(R.id.listview)
			popupMenuList.setLayoutManager(DGMBottomNavControllerInitCustomPopupMenu1(needsScroll, activity))

			popupMenuList.adapter = PopupMenuAdapter().apply {
				// The adapter holds the same overflowItems list, so later changes to the list
				// reach the popup rows.
				items = overflowItems
			}

			// Highlights the popup row of the current module.
			getPopupAdapter().selectedId = selectedItemId
			getPopupAdapter().clickCallback = DispatchingCallback(8, this)

			// Closing the popup sets the bar's selection again, because the popup does not change
			// which bar item is checked.
			popupWindow.setOnDismissListener(this::selectCurrentItem)
		}

		bottomNavigationView.setOnItemSelectedListener(EventDispatcher(4, this))

		selectCurrentItem()

		return this
	}

	fun setBedFilter(bed: String)
	{
		bedFilter = bed
	}

	fun setPatientFilter(patient: String)
	{
		patientFilter = patient
	}

	fun getPopupAdapter(): PopupMenuAdapter
	{
		return popupMenuList.getAdapter() as PopupMenuAdapter
	}

	fun dismissPopupMenu(): Boolean
	{
		// Reports whether a popup was actually closed, so the caller can tell if this press was
		// used up.
		return if (::popupWindow.isInitialized && popupWindow.isShowing)
		{
			popupWindow.dismiss()
			true
		}
		else
		{
			false
		}
	}

	fun findModuleById(menuItemId: Int): ModuleBase?
	{
		// versionCode serves as the menu item id. An id with no matching entry yields null.
		val moduleName = menuEntries.find { it.versionCode == menuItemId }?.moduleName ?: return null
		return moduleManager.getModule(moduleName)
	}

	fun openModule(module: ModuleBase)
	{
		// Only when both filters are non-blank does the module build its own launch intent.
		// Otherwise a plain intent to the module class is used, with empty command extras.
		val intent: Intent = if (bedFilter != null && patientFilter != null && !bedFilter.isNullOrBlank() && !patientFilter.isNullOrBlank())
		{
			module.createLaunchIntent(bedFilter!!, patientFilter!!)!!
		}
		else
		{
			Intent(context, module.getModuleClass()).apply {
				flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP

				putExtra("ModuleName", "")
				putExtra("ModuleCommand", "")
			}
		}

		// Clears the whole fragment back stack and finishes this activity before starting the
		// target, so the new module does not stack on top of the current one.
		activity.supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
		activity.finish()
		context.startActivity(intent)
	}

	fun isModuleAvailable(module: ModuleBase): Boolean
	{
		var isAvailable = module.isEnabled() && !module.hidden
		if (isAvailable)
		{
			// Bit 2 of moduleType hides the module while a patient filter is set, and bit 1 hides
			// it while a bed filter is set. Example: type 3 with only a bed filter is hidden.
			if ((module.moduleType and 2) > 0 && !patientFilter.isNullOrBlank())
			{
				isAvailable = false
			}

			if ((module.moduleType and 1) > 0 && !bedFilter.isNullOrBlank())
			{
				isAvailable = false
			}
		}

		return isAvailable
	}

	fun isOperationAllowed(module: ModuleBase): Boolean
	{
		// Nothing is allowed until the service is bound and bootstrap has completed.
		return if (!serviceHelper.serviceBound || !serviceHelper.service.isBootstrapCompleted())
		{
			Logger2.info(logTag, "isOperationAllowed: WARN: service not bound or bootstrap not completed or missing drModule!")
			false
		}
		else
		{
			val rightsRequiredByModule = module.getMenuItems()
			// A module with no required rights is allowed without a user session.
			val hasRequiredRights = if (rightsRequiredByModule.isNotEmpty())
			{
				val userModule = serviceHelper.getUserModule()
				if (userModule != null && userModule.hasSession())
				{
					var isAllowed = true
					if (permissionModule != null)
					{
						// Every required right has to be granted
						for (right in rightsRequiredByModule)
						{
							// A null permission for any required right denies the operation.
							if (permissionModule.getModulePermission(module.identifier, right as String?) == null)
							{
								isAllowed = false
								break
							}
						}
					}

					isAllowed
				}
				else
				{
					Logger2.info(logTag, "isOperationAllowed: WARN: user not logged in")
					false
				}
			}
			else
			{
				true
			}

			hasRequiredRights
		}
	}

	fun selectCurrentItem()
	{
		// When the current module sits in the overflow popup, no bar item matches, so every item
		// is unchecked instead.
		if (bottomNavigationView.menu.findItem(selectedItemId) != null)
		{
			bottomNavigationView.setSelectedItemId(selectedItemId)
		}
		else
		{
			// Exclusivity is turned off while clearing, because in an exclusive group setting the
			// checked state goes through the exclusive path and can leave an item checked. It is
			// restored afterwards.
			bottomNavigationView.menu.setGroupCheckable(0, true, false)
			for (i in 0 until bottomNavigationView.menu.size())
			{
				bottomNavigationView.menu.getItem(i).isChecked = false
			}
			bottomNavigationView.menu.setGroupCheckable(0, true, true)
		}
	}

	companion object
	{
		// Returns the usable window height. On API 30 and later the top and bottom system bar
		// insets are removed, and on older versions the full display height is used.
		fun getScreenHeight(activity: Activity): Int
		{
			return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
			{
				val windowMetrics: WindowMetrics = activity.windowManager.currentWindowMetrics
				val insets = windowMetrics.windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
				windowMetrics.bounds.height() - insets.top - insets.bottom
			}
			else {
				val displayMetrics = DisplayMetrics()
				activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
				displayMetrics.heightPixels
			}
		}
	}
}
