/*
 * Builds a Login_RQ XML message in one of four credential forms: username or badge with a password
 * or PIN, zenvovoUsername, the uniteUserId and uniteCallId pair, or oidcJson. Each constructor
 * fills the fields for one form and clears the rest. toXml then works out the form from which
 * fields are set, not from the constructor used. Every value is wrapped in CDATA after cdata
 * splits any "]]>" it contains.
 */
package app.user;

public final class LoginMessage extends app.messaging.AlarmNode {
    public String username = null;
    public String badgeId = null;
    public String password = null;
    public String pin = null;
    public String uniteCallId = null;
    public String uniteUserId = null;
    public String oidcJson = null;
    public String zenvovoUsername = null;

    @Override
    public final String toXml() {
        // The fields are copied into locals once, so every branch test below reads the same
        // values.
        String oidcJson = this.oidcJson;
        String uniteUserId = this.uniteUserId;
        String zenvovoUsername = this.zenvovoUsername;
        String uniteCallId = this.uniteCallId;
        // The username or badge form is used only when no Unite id, no non-empty Zenvovo name
        // and no OIDC JSON is set.
        boolean noUniteCredentials = uniteCallId == null && uniteUserId == null;
        if (noUniteCredentials && (zenvovoUsername == null || zenvovoUsername.isEmpty()) && oidcJson == null) {
            String usernameBase = this.username;
            String prefix = "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>User</SourceModule>" +
                    "<DestinationModule>UserManager</DestinationModule><Command>Login_RQ</Command>" +
                    "<Body><Login><Username><![CDATA[";
            // A null or empty username falls back to the BadgeID element instead.
            if (usernameBase != null && !usernameBase.isEmpty()) {
                prefix = prefix + cdata(usernameBase) + "]]></Username>";
            } else {
                // The header is rebuilt in full because prefix already ends inside an open
                // Username CDATA section.
                String badgeBase = "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage>" +
                        "<SourceModule>User</SourceModule><DestinationModule>UserManager</DestinationModule>" +
                        "<Command>Login_RQ</Command><Body><Login><BadgeID><![CDATA[";
                prefix = badgeBase + cdata(this.badgeId) + "]]></BadgeID>";
            }
            String pwd = this.password;
            // A null or empty password sends the PIN instead, so LoginMessage("B12", "1234", true)
            // gives BadgeID B12 and PIN 1234.
            if (pwd == null || pwd.isEmpty()) {
                String pinPrefix = prefix + "<PIN><![CDATA[";
                prefix = pinPrefix + cdata(this.pin) + "]]></PIN>";
            } else {
                prefix = androidx.savedstate.SavedStateHelpers.concatFour(prefix, "<Password><![CDATA[", cdata(pwd), "]]></Password>");
            }
            return prefix + "</Login></Body></MobileMessage>";
        }
        // Precedence after the plain login: Zenvovo first, then Unite, then OIDC. An empty
        // Zenvovo name counts as absent.
        if (zenvovoUsername != null && !zenvovoUsername.isEmpty()) {
            String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>User</SourceModule>" +
                    "<DestinationModule>UserManager</DestinationModule><Command>Login_RQ</Command>" +
                    "<Body><Login><ImprivataUsername><![CDATA[";
            return xml + cdata(zenvovoUsername) + "]]></ImprivataUsername></Login></Body></MobileMessage>";
        }
        // Either Unite id alone selects this form; a missing one is sent as an empty CDATA
        // section, so uniteUserId "u1" with no call id gives UniteUserID u1 and an empty
        // UniteCallID.
        if (uniteUserId != null || uniteCallId != null) {
            String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>User</SourceModule>" +
                    "<DestinationModule>UserManager</DestinationModule><Command>Login_RQ</Command>" +
                    "<Body><Login><UniteUserID><![CDATA[";
            String userId = uniteUserId == null ? "" : this.uniteUserId;
            String afterUser = xml + cdata(userId) + "]]></UniteUserID>";
            String callId = uniteCallId == null ? "" : this.uniteCallId;
            return afterUser + "<UniteCallID><![CDATA[" + cdata(callId) + "]]></UniteCallID></Login></Body></MobileMessage>";
        }
        // Only reached when oidcJson is non-null, because the all-empty case was handled by the
        // first branch.
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>User</SourceModule>" +
                "<DestinationModule>UserManager</DestinationModule><Command>Login_RQ</Command>" +
                "<Body><Login><OIDCJson><![CDATA[";
        return xml + cdata(oidcJson) + "]]></OIDCJson></Login></Body></MobileMessage>";
    }

    // credentialType 1 = Unite user and call ids, 2 = Zenvovo username
    public LoginMessage(int credentialType, String localCredentialId, String passwordOrData) {
        // Every field is cleared first, so a credentialType other than 1 or 2 leaves all fields
        // null.
        this.username = null;
        this.badgeId = null;
        this.password = null;
        this.pin = null;
        this.uniteCallId = null;
        this.uniteUserId = null;
        this.oidcJson = null;
        this.zenvovoUsername = null;
        if (credentialType == 1) {
            this.uniteUserId = localCredentialId;
            // For type 1 the third argument becomes the Unite call id; for type 2 it is ignored.
            this.uniteCallId = passwordOrData;
        } else if (credentialType == 2) {
            this.zenvovoUsername = localCredentialId;
        }
    }

    /**
     * Username and password form; an empty password makes toXml send the PIN element, which is
     * null here.
     */
    public LoginMessage(String username, String password) {
        this.zenvovoUsername = null;
        this.username = username;
        this.password = password;
        this.badgeId = null;
        this.pin = null;
        this.uniteCallId = null;
        this.uniteUserId = null;
        this.oidcJson = null;
    }

    /**
     * useBadge decides whether the first argument is sent as BadgeID or as Username; pin and the
     * cleared fields get their final values after the branch.
     */
    public LoginMessage(String badgeId, String pin, boolean useBadge) {
        this.pin = "";
        this.uniteCallId = null;
        this.uniteUserId = null;
        this.oidcJson = null;
        this.uniteCallId = null;
        this.zenvovoUsername = null;
        if (useBadge) {
            this.badgeId = badgeId;
            this.username = null;
        } else {
            this.username = badgeId;
            this.badgeId = null;
        }
        this.pin = pin;
        this.password = null;
        this.uniteCallId = null;
        this.uniteUserId = null;
        this.oidcJson = null;
    }

    /**
     * Every field keeps its null initializer, so callers must set fields directly before toXml.
     */
    public LoginMessage() {}

    // A CDATA section cannot hold "]]>", so it is split across two sections
    private static String cdata(String value) {
        // Null stays null; "a]]>b" becomes "a]]]]><![CDATA[>b", which ends the open section after
        // "a]]" and opens a new one for ">b".
        return value == null ? null : value.replace("]]>", "]]]]><![CDATA[>");
    }
}
