package app.navigation

import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPresenter

/**
 * The items of a bottom navigation bar: J is their menu and I the presenter that shows them.
 */
class BottomMenuView(@JvmField val J: MenuBuilder, @JvmField val I: MenuPresenter)
