/*
 * An open DiaryFragment subtype adding no members, which DomainItemsFragment extends.
 */
package app.diary.ui

open class BaseDomainFragment : DiaryFragment()
