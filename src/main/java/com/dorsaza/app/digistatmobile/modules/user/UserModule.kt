/*
 * Keeps the logged-in user's session and turns parsed server user messages into session changes
 * and listener callbacks. Configuration arrives through onDataUpdated, which sets the reconnect
 * timeout and the badge-login settings. receive dispatches on the message type. Login, logout,
 * forced logout, edit, deletion and badge messages update the session and the Permission module's
 * map, call the matching UserSessionListener method, report a logged-in change to the service and
 * refresh the widget. A null session means no user is logged in, and a session whose startTime is
 * still 0 gets stamped on the next reset.
 */
package com.dorsaza.app.digistatmobile.modules.user

import Y3.LabelledItem
import android.content.SharedPreferences

import app.archive.Logger2
import app.collections.KindComparator
import app.error.ErrorInfo
import app.error.ServerError
import app.model7.TextHolder
import app.modules2.ModuleBase
import app.prefs.AppPreferences
import app.settings2.PropertyEntry
import app.ui.util2.DateUtils2
import app.user.CodeSetHolder
import app.user.LoginCredentials
import app.user.RoleSet
import app.user.UserBase
import app.user.UserHolder
import app.user.UserList
import app.user.UserProfile
import app.user.UserRef
import app.user.UserRequest
import app.user.UserSummary
import app.widget.DGMWidgetManager

import xml.CommandResponse
import xml.ParsedMessage

import Y3.UserInfo
import app.session.UserSessionListener

import com.dorsaza.app.digistatmobile.modules.permission.PermissionModule
import com.dorsaza.app.digistatmobile.service.DGMService

import utils.ToastUtils

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class UserModule : ModuleBase() {
    /**
     * Falls back to 180 whenever the UserReconnectTimeout property is missing, empty or not an
     * integer.
     */
    var reconnectTimeout = 180L
    /**
     * hasSession, isLoggedIn and canChangeSettings all treat a non-null value as logged in;
     * receive replaces or clears it.
     */
    @JvmField var session: UserInfo? = null
    /**
     * Display name given to the session when the login response carries no Username or an empty
     * one.
     */
    @JvmField var defaultUsername = ""
    @JvmField var badgeLoginEnabled: Boolean = false
    @JvmField var badgeLoginTechFilter: String? = ""
    @JvmField var randomBadgePinAssignment: Boolean = false

    /**
     * Cleared on a successful logout and on a forced logout.
     */
    @JvmField var lastUsername: String = ""
    @JvmField var userLabel: String = ""
    /**
     * Cleared on a successful logout but, unlike lastUsername, not on a forced logout.
     */
    var lastUserId: String = ""
    /**
     * Mirrors the session badge: it is set from a successful badge assignment and cleared when the
     * badge is removed.
     */
    @JvmField var badgeId: String = ""
    @JvmField var lastBadgeId: String = ""

    /** Selects which listener callback receives the next login response. */
    var awaitingLogin = false

    override fun onDataUpdated(property: PropertyEntry) {
        if (property.name.equals("UserReconnectTimeout", ignoreCase = true)) {
            // A value such as "300" gives 300, while "5m", an empty string or null all fall back
            // to 180.
            if (property.value != null && property.value!!.isNotEmpty()) {
                try {
                    reconnectTimeout = property.value!!.toInt().toLong()
                } catch (ex: Exception) {
                    Logger2.warn(
                        "UserModule",
                        "Error parsing reconnect timeout: " + property.value
                    )
                    reconnectTimeout = 180
                }
            } else {
                Logger2.warn("UserModule", "Reconnect timeout does not exist or is empty!")
                reconnectTimeout = 180
            }
        } else if (property.name.equals("EnableBadgeLogin", ignoreCase = true)) {
            if (property.value != null && property.value!!.isNotEmpty()) {
                try {
                    // Only a value that parses to exactly 1 enables badge login; "2", "true" or an
                    // unparsable value disable it.
                    this.badgeLoginEnabled = property.value!!.toInt() == 1
                } catch (e: java.lang.Exception) {
                    this.badgeLoginEnabled = false
                }
            } else {
                this.badgeLoginEnabled = false
            }
        } else if (property.name.equals("BadgeLoginTechFilter", ignoreCase = true)) {
            // Unlike the other settings, any non-null value, including an empty string, is stored
            // as is.
            if (property.value != null) {
                this.badgeLoginTechFilter = property.value
            } else {
                this.badgeLoginTechFilter = ""
            }
        } else if (property.name.equals("RandomBadgePinAssignment", ignoreCase = true)) {
            // There is no empty-string check here: "" fails toInt and lands in the catch, giving
            // false just as null does.
            if (property.value != null) {
                try {
                    this.randomBadgePinAssignment = property.value!!.toInt() == 1
                } catch (e: java.lang.Exception) {
                    this.randomBadgePinAssignment = false
                }
            } else {
                this.randomBadgePinAssignment = false
            }
        }
    }

    override fun reset() {
        super.reset()

        Logger2.verbose("UserModule", "resetModule")

        // Login leaves startTime at 0, so the first reset after a successful login records when
        // the session began, and later resets keep that time.
        if (session != null && session!!.startTime == 0L) {
            session!!.startTime = System.currentTimeMillis()
        }
    }

    /**
     * Stores the service as the listener; receive later casts the listener to UserSessionListener
     * for every callback.
     */
    override fun onServiceUnbound(s: DGMService?) {
        listener = s
    }

    override fun updateWidget() {
        Logger2.verbose("UserModule", "updateWidget")

        val provider = DGMWidgetManager.getInstance(context)
        provider.sendModuleUpdate(this)
    }

    fun hasSession(): Boolean {
        return session != null
    }

    /** Whether the logged-in user may open the settings screens: only with a session. */
    fun canChangeSettings(): Boolean = session != null

    fun isLoggedIn(): Boolean {
        return session != null
    }

    /**
     * True between a successful login and the next reset, while the new session's startTime is
     * still 0.
     */
    val isStartTimePending: Boolean
        get() = session != null && session!!.startTime == 0L

    override fun receive(message: ParsedMessage): Boolean {
        // Captured before any branch changes the session, so each branch can compare it with the
        // service's state afterwards and call onAnonymizeStatusChange only on a real change.
        val wasLoggedIn = (serviceHolder!!.holder as DGMService).isUserLoggedIn
        when (message) {
            is UserProfile -> {
                // Read and cleared before the success check, so the flag routes only this response
                // to the automatic or regular login callback and never carries over to the next
                // one, even when login fails.
                val wasAuto = awaitingLogin
                awaitingLogin = false
                val rsp = message as UserProfile
                if (rsp.isSuccess()) {
                    // The field mapping follows the parser: UserID, BadgeID, UserAbbrev, Language
                    // and HasPIN land in firstName, department, lastName, title and active, which
                    // become userId, badgeId, abbrev, language and hasPin here.
                    val session = UserInfo()
                    session.userId = rsp.firstName
                    session.badgeId = rsp.department
                    session.abbrev = rsp.lastName
                    session.language = rsp.title
                    session.hasPin = rsp.active

                    var loginDate: Date? = null
                    // The loop only looks for a first non-whitespace character. If it finds one,
                    // the whole LastLoginDate text is parsed once in UTC with the pattern yyyyMMdd
                    // HHmmss and the loop stops; a blank text or a parse failure leaves lastLogin
                    // null.
                    if (rsp.comment != null) {
                        for (c in rsp.comment) {
                            if (Character.isWhitespace(c)) {
                                continue
                            }
                            val dateFormat =
                                SimpleDateFormat("yyyyMMdd HHmmss", Locale.getDefault())
                            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
                            try {
                                loginDate = dateFormat.parse(rsp.comment)
                            } catch (e: java.lang.Exception) {
                            }

                            break
                        }
                    }
                    session.lastLogin = loginDate

                    this.session = session

                    if (rsp.middleName != null && !rsp.middleName.isEmpty()) {
                        this.session!!.displayName = rsp.middleName
                    } else {
                        this.session!!.displayName = defaultUsername
                    }

                    // Zero marks the start time as pending until the next reset stamps it.
                    this.session!!.startTime = 0

                    // update the permissions
                    val permModule = serviceHolder!!.getModule("Permission")
                    if (permModule != null) {
                        val module = permModule as PermissionModule
                        val permissions = rsp.roles
                        val map = module.userPermissions
                        // The map is rebuilt from scratch on each login, so a previous user's
                        // permissions never survive.
                        map.clear()
                        for (e in permissions!!) {
                            val perm = TextHolder()
                            val tokens = (e as String).split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
                                .toTypedArray()
                            // Only names with exactly one dot are kept: "Patients.View" adds View
                            // under key Patients, while "A.B.C" and "A" are skipped. A trailing
                            // dot, as in "A.", leaves one token after dropLastWhile and is skipped
                            // too. Repeated names are appended again.
                            if (tokens.size == 2) {
                                perm.value = tokens[1]
                                val list: MutableList<TextHolder?>
                                if (map.containsKey(tokens[0])) {
                                    list = map[tokens[0]]!!
                                    list.add(perm)
                                } else {
                                    list = ArrayList<TextHolder?>()
                                    list.add(perm)
                                    map[tokens[0]] = list
                                }
                            }
                        }
                    }

                    // The logged-in state is re-read after the session is set and the listener has
                    // run, then compared with the value from before.
                    if (wasAuto) {
                        (listener as UserSessionListener).onAutomaticLoginCompleted(null)
                    } else {
                        (listener as UserSessionListener).onLoginCompleted(null)
                    }

                    val loggedIn = (serviceHolder!!.holder as DGMService).isUserLoggedIn

                    if (wasLoggedIn != loggedIn) {
                        (serviceHolder!!.holder as DGMService).onAnonymizeStatusChange(loggedIn)
                    }
                    // The last-login toast needs both a parsed date and the ShowUserLastLogin
                    // preference, which defaults to false.
                    if (this.session!!.lastLogin != null && (AppPreferences.getInstance((serviceHolder!!.holder as DGMService).applicationContext).holder as SharedPreferences).getBoolean(
                            "ShowUserLastLogin",
                            false
                        )
                    ) {
                        val datePattern = DateUtils2.getLocalDatePattern(context)
                        val timePattern = DateUtils2.getLocalTimePattern(context)
                        val displayDate = SimpleDateFormat(datePattern, Locale.getDefault())
                        val displayTime = SimpleDateFormat(timePattern, Locale.getDefault())
                        // Formats the resource string with two arguments, the last login date and
                        // then its time, each in the locale's pattern.
                        val dateString = String.format(
                            context!!.getString(2131952159),
                            displayDate.format(
                                this.session!!.lastLogin!!
                            ), displayTime.format(
                                this.session!!.lastLogin!!
                            )
                        )
                        ToastUtils.showToast(context, dateString)
                    }
                } else {
                    // A failed login drops any earlier session; the error code and description
                    // come from the response read as a CommandResponse.
                    session = null

                    if (wasAuto) {
                        val rsp2 = message as CommandResponse
                        (listener as UserSessionListener).onAutomaticLoginCompleted(
                            ServerError(
                                rsp2.errorDesc,
                                rsp2.errorCode
                            )
                        )
                    } else {
                        val rsp2 = message as CommandResponse
                        (listener as UserSessionListener).onLoginCompleted(
                            ServerError(
                                rsp2.errorDesc,
                                rsp2.errorCode
                            )
                        )
                    }
                }

                // We should send the update only after the listener has updated...
                updateWidget()

                return true
            }

            is UserHolder -> {
                // A successful logout clears the session, the remembered username and the user id;
                // a failed one keeps the session and only reports the server error.
                if ((message as UserHolder).isSuccess()) {
                    this.session = null

                    lastUsername = ""
                    lastUserId = ""

                    (listener as UserSessionListener).onLogoutCompleted(null)

                    val loggedIn = (serviceHolder!!.holder as DGMService).isUserLoggedIn
                    if (wasLoggedIn != loggedIn) {
                        (serviceHolder!!.holder as DGMService).onAnonymizeStatusChange(loggedIn)
                    }
                } else {
                    val rsp2 = message as CommandResponse?
                    (listener as UserSessionListener).onLogoutCompleted(
                        ServerError(rsp2!!.errorDesc, rsp2.errorCode)
                    )
                }

                // We should send the update only after the listener has updated...
                updateWidget()

                return true
            }

            is UserRequest -> {
                // Removing the badge also clears hasPin on the session and both remembered badge
                // ids; this branch expects a session to exist.
                if ((message as UserRequest?)!!.isSuccess()) {
                    session!!.badgeId = ""
                    session!!.hasPin = false

                    badgeId = ""
                    lastBadgeId = ""

                    (listener as UserSessionListener).onUserBadgeRemoved(null)
                } else {
                    val rsp2 = message as CommandResponse?
                    (listener as UserSessionListener).onUserBadgeRemoved(
                        ServerError(rsp2!!.errorDesc, rsp2.errorCode)
                    )
                }

                // We should send the update only after the listener has updated...
                updateWidget()

                return true
            }

            is UserRef -> {
                val rsp = message as UserRef

                if (rsp.isSuccess()) {
                    // A success without an ID leaves the badge ids unchanged but still reports
                    // success. Unlike the neighbouring branches, no widget update follows.
                    if (rsp.userId != null) {
                        session!!.badgeId = rsp.userId
                        badgeId = rsp.userId
                    }

                    (listener as UserSessionListener).onUserBadgeSet(rsp, null)
                } else {
                    val rsp2 = message as CommandResponse
                    (listener as UserSessionListener).onUserBadgeSet(
                        null,
                        ServerError(rsp2.errorDesc, rsp2.errorCode)
                    )
                }

                return true
            }

            is UserBase -> {
                // It is technically a logout...
                this.session = null
                // A forced logout needs no success check and clears lastUsername, though not
                // lastUserId.
                lastUsername = ""

                (listener as UserSessionListener).onLogoutCompleted(null)

                val loggedIn = (serviceHolder!!.holder as DGMService).isUserLoggedIn
                if (wasLoggedIn != loggedIn) {
                    (serviceHolder!!.holder as DGMService).onAnonymizeStatusChange(loggedIn)
                }

                // We should send the update only after the listener has updated...
                updateWidget()

                return true
            }

            is LoginCredentials -> {
                // We will apply these changes to the user
                val user = session
                // Edits that arrive while nobody is logged in are reported as error 101 and change
                // nothing.
                if (user == null) {
                    (listener as UserSessionListener).onUserUpdatedCompleted(
                        ErrorInfo("Cannot update null user!", 101)
                    )
                } else {
                    val dataHolder = message as LoginCredentials
                    // User id and abbreviation change only when the edit carries non-empty values,
                    // but badge and PIN flag are always overwritten. A missing BadgeID becomes an
                    // empty string, and a missing HasPIN stays false, as the parser initialises
                    // it.
                    if (dataHolder.username != null && !dataHolder.username.isEmpty()) {
                        user.userId = dataHolder.username
                    }
                    if (dataHolder.password != null) {
                        user.badgeId = dataHolder.password!!
                    } else {
                        user.badgeId = ""
                    }
                    user.hasPin = dataHolder.enabled
                    if (dataHolder.token != null && !dataHolder.token.isEmpty()) {
                        user.abbrev = dataHolder.token!!
                    }

                    val moduleBase = serviceHolder!!.getModule("Permission")
                    if (moduleBase != null) {
                        val permModule = moduleBase as PermissionModule
                        // Permissions come from the edit's list, which the parser starts empty, so
                        // an edit without UserPermissions passes an empty list.
                        permModule.refreshUserPermissions(dataHolder.items as ArrayList<String>)
                    }

                    // We should broadcast that our login state was updated...
                    (listener as UserSessionListener).onUserUpdatedCompleted(null)

                    val loggedIn = (serviceHolder!!.holder as DGMService).isUserLoggedIn
                    if (wasLoggedIn != loggedIn) {
                        (serviceHolder!!.holder as DGMService).onAnonymizeStatusChange(loggedIn)
                    }
                }

                return true
            }

            is UserSummary -> {
                // A user was deleted, oh, oh
                val user = message as UserSummary
                // Only a deletion of the session user clears the session. A different id is
                // logged, yet onLogoutCompleted is still called while the session stays. A session
                // must exist here.
                if (session!!.userId == user.value) {
                    // The deleted user and the session user match...
                    session = null

                    (listener as UserSessionListener).onLogoutCompleted(null)

                    val loggedIn = (serviceHolder!!.holder as DGMService).isUserLoggedIn
                    if (wasLoggedIn != loggedIn) {
                        (serviceHolder!!.holder as DGMService).onAnonymizeStatusChange(loggedIn)
                    }
                } else {
                    Logger2.warn(
                        "UserModule",
                        "onCommandReceived::UserDeletedRQ: WARN: USER ID mismatch!"
                    )
                    (listener as UserSessionListener).onLogoutCompleted(null)
                }

                return true
            }

            is UserList -> {
                val rsp = message as UserList

                // Verification leaves the session untouched; it reports the verified user's fields
                // and permission names grouped by module.
                if (rsp.isSuccess()) {
                    (listener as UserSessionListener).onUserVerified(
                        rsp.collector,
                        PermissionModule.groupByModule(
                            rsp.entries!! as ArrayList<String>
                        ), null
                    )
                } else {
                    (listener as UserSessionListener).onUserVerified(
                        null, null,
                        ServerError(rsp.errorDesc, rsp.errorCode)
                    )
                }
                return true
            }

            is CodeSetHolder -> {
                val rsp = message as CodeSetHolder

                // Assignments are sorted with KindComparator(11) before they become a
                // locationId-to-index map. associateBy keeps the last entry per locationId, so if
                // two assignments share location X with indices 1 and 2, the one sorted later
                // wins. A failed response produces no callback.
                if (rsp.isSuccess()) {
                    (listener as UserSessionListener).onUserUniteAssignmentsReceived(
                        rsp.codes.sortedWith(KindComparator(11)).map { it as LabelledItem }
                            .associateBy({ it.locationId!! }, { it.index }))
                }
                return true
            }

            is RoleSet -> {
                val rsp = message as RoleSet

                // Same conversion as the previous branch, with KindComparator(12), for the update
                // response.
                if (rsp.isSuccess()) {
                    (listener as UserSessionListener).onUpdateUserUniteAssignmentsReceived(
                        rsp.values.sortedWith(KindComparator(12)).map { it as LabelledItem }
                            .associateBy({ it.locationId!! }, { it.index }))
                }
                return true
            }

            else ->
                return false
        }
    }
}
