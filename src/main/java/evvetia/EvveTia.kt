/*
 * Serves two jobs through the same untyped fields. For notch setup, NotchHelper fills holder with
 * SharedPreferences, delegate with an empty BoundingRect list and cutOutRect with a Rect, then
 * calls readPreferences. That call parses the stored cutout rect and the list of bounded areas.
 * For login tracking, delegate must hold an IMdaClient and cutOutRect a DGMService.
 * onZenvovoLoginStatusChanged then logs the reported user into that service, or logs the current
 * user out.
 */
package evvetia

import app.archive.Logger2
import android.content.SharedPreferences
import android.graphics.Rect
import com.zenvovo.imda.sdk.client.IMdaClient
import com.zenvovo.imda.sdk.models.IMdaUserIdentity
import com.dorsaza.app.digistatmobile.modules.user.UserModule
import com.dorsaza.app.digistatmobile.service.DGMService
import dalrenex.BoundingRect
import java.util.ArrayList

class EvveTia {
    /**
     * SharedPreferences read by readPreferences.
     */
    @JvmField
    var holder: Any? = null
    /**
     * Either the ArrayList of BoundingRect filled by readPreferences or the IMdaClient queried on
     * login changes.
     */
    @JvmField
    var delegate: Any? = null
    /**
     * Set only at the end of readPreferences, so a parse exception leaves it false.
     */
    @JvmField
    var configLoaded = false
    /**
     * Either the parsed cutout Rect or the DGMService notified on login changes.
     */
    @JvmField
    var cutOutRect: Any? = null

    /**
     * Any exception while getting the identity, including a failed cast of delegate, is logged and
     * handled as "not authenticated". Authenticated means an identity with a non-null, non-empty
     * username. Nothing happens when there is no service or no "User" module.
     */
    fun onZenvovoLoginStatusChanged() {
        var userIdentity: IMdaUserIdentity? = null
        try {
            val imdaClient = delegate as IMdaClient
            userIdentity = imdaClient.getUserIdentity()
        } catch (e: Exception) {
            Logger2.warn("b", e.message)
        }

        val service = cutOutRect as DGMService?
        if (service != null) {
            val isAuthenticated = (userIdentity != null && userIdentity.getUsername() != null && !userIdentity.getUsername().isEmpty())
            Logger2.debug("DGMService", "onZenvovoLoginStatusChanged: isAuthenticated=" + ( if (isAuthenticated)  "TRUE" else "FALSE" ) )
            if (isAuthenticated)
            {
                val displayName: String? = userIdentity!!.getDisplayName()
                val username: String? = userIdentity!!.getUsername()
                val domain: String? = userIdentity!!.getDomain()
                Logger2.verbose("DGMService", "onZenvovoLoginStatusChanged: user info: $displayName $username, domain=$domain");
                val userModule: UserModule? =
                    service.moduleRegistry!!.getModule("User") as UserModule?
                if (userModule != null) {
                    // With a pending start time and a live session, a login happens only when the
                    // username differs case-insensitively from the session user. Otherwise the
                    // reported user is logged in unconditionally.
                    if (userModule.isStartTimePending && userModule.hasSession())
                    {
                        // if the user is different than the currently logged one - we switch to the new one.
                        if (!userModule.session!!.userId.equals(userIdentity!!.getUsername(),true))
                        {
                            service.loginViaZenvovo(userIdentity!!.getUsername())
                        }
                    } else {
                        service.loginViaZenvovo(userIdentity!!.getUsername())
                    }
                }
            }
            else
            {
                // we have no user anymore: log out the current one
                val userModule: UserModule? =
                    service.moduleRegistry!!.getModule("User") as UserModule?
                if (userModule != null)
                {
                    Logger2.verbose("DGMService", "onZenvovoLoginStatusChanged: is user logged? " + userModule.isStartTimePending)
                    // Logout is sent only when isStartTimePending reports a logged-in user;
                    // otherwise the change is ignored.
                    if (userModule.isStartTimePending)
                    {
                        Logger2.verbose("DGMService", "onZenvovoLoginStatusChanged: notifying logout for user=" + userModule.session)
                        service.logout()
                    }
                }
            }
        }
    }

    fun readPreferences() {
        val preferences: SharedPreferences = holder as SharedPreferences
        val cutOutRectSerialized =
            preferences.getString("CONFIG_PARAM_CUTOUT_RECT", null)

        // An absent or empty value keeps the previous cutOutRect. "0,0,1080,120" becomes Rect(0,
        // 0, 1080, 120). Fewer than four parts or a non-numeric part throws out of this method,
        // and configLoaded then stays false.
        if (cutOutRectSerialized != null && cutOutRectSerialized!!.length > 0) {
            // Content is: <left>,<top>,<right>,<bottom>
            val parts = cutOutRectSerialized!!.split(",")

            cutOutRect = Rect(
                Integer.parseInt(parts.get(0)),
                Integer.parseInt(parts.get(1)),
                Integer.parseInt(parts.get(2)),
                Integer.parseInt(parts.get(3))
            )
        }

        // The area list is cleared before parsing, so repeated calls replace the previous areas
        // instead of appending to them.
        val rectAreasSerialized: String? = preferences.getString("CONFIG_PARAM_RECTS_AREA",null)

        (delegate as (ArrayList<BoundingRect>)).clear()

        if (rectAreasSerialized != null && rectAreasSerialized!!.length > 0)
        {
            // Areas are separated by '|', each one is: <left>,<top>,<right>,<bottom> followed by five 0/1 flags (left, top, right, bottom, centre)
            val arrAreas =
                rectAreasSerialized.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // Example entry "0,0,100,80,1,0,0,0,1" gives Rect(0, 0, 100, 80) with isLeft and
            // isCenter set. Trailing empty entries were dropped, but an empty one in the middle
            // fails parsing.
            for (areaSerialized in arrAreas) {
                val tag = BoundingRect.TAG

                val serializedParts = areaSerialized.split(",")

                val left = Integer.parseInt(serializedParts.get(0))
                val top = Integer.parseInt(serializedParts.get(1))
                val right = Integer.parseInt(serializedParts.get(2))
                val bottom = Integer.parseInt(serializedParts.get(3))
                val rect = Rect(left, top, right, bottom)
                val isLeft = Integer.parseInt(serializedParts.get(4)) == 1
                val isTop = Integer.parseInt(serializedParts.get(5)) == 1
                val isRight = Integer.parseInt(serializedParts.get(6)) == 1
                val isBottom = Integer.parseInt(serializedParts.get(7)) == 1
                val isCenter = Integer.parseInt(serializedParts.get(8)) == 1

                // deserialized object
                val rectObject = BoundingRect(rect)
                // Taken from the list size before the add, so indexes run 0, 1, 2 in stored order.
                rectObject.index = (delegate as (ArrayList<BoundingRect>)).size
                rectObject.isLeft = isLeft
                rectObject.isTop = isTop
                rectObject.isRight = isRight
                rectObject.isBottom = isBottom
                rectObject.isCenter = isCenter

                // Add the rect area
                (delegate as (ArrayList<BoundingRect>)).add(rectObject)
            }
            }
        // Also set when no areas were stored, which is why isConfigurationAvailable checks the
        // list size as well.
        configLoaded = true
        Logger2.verbose("a", java.lang.String.format("readPreferences: mCutOutRect=%s, BoundingRects=%s", cutOutRect as Rect?, (delegate as (ArrayList<BoundingRect>))))
    }

    companion object {
        const val ZERO_VALUE: Int = 0;
    }
}

