/*
 * Builds one of two user request messages as XML, chosen by the kind given to the constructor.
 * Kind 0 writes a RemoveUserBadge_RQ carrying the username and the password. Any other kind writes
 * a VerifyUser_RQ with the username and, when one is present, the password. Both forms pass each
 * value through cdata so that a "]]>" cannot close the CDATA section early.
 */
package app.user;

// kind 0 removes the user's badge, any other kind verifies the user
public final class UserCommandMessage extends app.messaging.AlarmNode {
    public final int kind;
    public String username;
    public String password;

    public UserCommandMessage(int kind) { super(); this.kind = kind; }

    @Override
    public final String toXml() {
        switch (kind) {
            // The badge removal form always writes the Password element, even when the password is
            // empty.
            case 0: return "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>User</SourceModule><DestinationModule>UserManager</DestinationModule><Command>RemoveUserBadge_RQ</Command><Body><UserCredential><Username><![CDATA[" + cdata(this.username) + "]]></Username><Password><![CDATA[" + cdata(this.password) + "]]></Password></UserCredential></Body></MobileMessage>";
            default: {
                String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>User</SourceModule><DestinationModule>UserManager</DestinationModule><Command>VerifyUser_RQ</Command><Body><Login><Username><![CDATA[" + cdata(this.username) + "]]></Username>";
                String pwd = this.password;
                // For verification the Password element is left out when the password is null or
                // empty.
                if (pwd != null && !pwd.isEmpty()) {
                    xml = xml + "<Password><![CDATA[" + cdata(pwd) + "]]></Password>";
                }
                return xml + "</Login></Body></MobileMessage>";
            }
        }
    }

    // A CDATA section cannot hold "]]>", so it is split across two sections
    private static String cdata(String value) {
        // For example, "x]]>y" becomes "x]]]]><![CDATA[>y", so the first section ends after "x]]"
        // and ">y" goes in a second section.
        return value == null ? null : value.replace("]]>", "]]]]><![CDATA[>");
    }
}
