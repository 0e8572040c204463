/*
 * AlarmNode holding username, password, token, an enabled flag and an item list, all left at
 * default values.
 */
package app.user;

public final class LoginCredentials extends app.messaging.AlarmNode {
    public String username;
    public String password;
    public String token;
    public boolean enabled;

    public java.util.ArrayList items;

    public LoginCredentials() {
        super();
    }
}
