package Y3;

import java.util.Date;

/**
 * The session of the user logged in on the device, as the user module keeps it.
 */
public final class UserInfo {
    public String userId = "";
    public String badgeId = "";
    public String abbrev = "";
    public String language = "";
    public String displayName = "";
    public boolean hasPin;
    public Date lastLogin;
    public long startTime;
}
