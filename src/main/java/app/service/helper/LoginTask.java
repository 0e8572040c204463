/*
 * Starts one of three login kinds on the bound service: mode 0 with user name and password, mode 1
 * with user name and PIN, and any other mode with a badge id. Each branch first rewrites the User
 * module's identity fields so that only those for the chosen login kind are filled, then sends an
 * XML login message built from the two strings. If the registry has no User module, nothing is
 * stored and nothing is sent.
 */
package app.service.helper;

import app.archive.Logger2;

import com.dorsaza.app.digistatmobile.modules.user.UserModule;
import com.dorsaza.app.digistatmobile.service.DGMService;

import app.user.LoginMessage;

public final class LoginTask implements Runnable {

    public final int mode;
    public final ServiceBindingHelper helper;
    public final String username;    // user name, or badge id for a badge login
    public final String password;    // password or PIN

    public LoginTask(ServiceBindingHelper helper, String username, String password, int mode) {
        this.mode = mode;
        this.helper = helper;
        this.username = username;
        this.password = password;
    }

    @Override
    public final void run() {
        switch (mode) {

            case 0: { // doLogin
                // The service is read from the helper when the task runs, not when it is built, so
                // the helper has to be bound at that moment.
                DGMService s = this.helper.service;
                String username = this.username;
                Logger2.verbose("DGMService", "doLogin: username=".concat(username));
                UserModule userModule = (UserModule) s.moduleRegistry.getModule("User");
                if (userModule != null) {
                    userModule.defaultUsername = username;
                    userModule.userLabel = this.password;
                    userModule.badgeId = "";
                    userModule.lastBadgeId = "";

                    s.sendMessage(new LoginMessage(username, this.password).toXml());
                }
                break;
            }

            case 1: { // doPINLogin
                DGMService s = this.helper.service;
                String username = this.username;
                Logger2.verbose("DGMService", "doPINLogin: username=" + username);
                UserModule userModule = (UserModule) s.moduleRegistry.getModule("User");
                if (userModule != null) {
                    userModule.defaultUsername = username;
                    userModule.badgeId = "";
                    userModule.userLabel = "";
                    // For a PIN login the second string is kept in lastBadgeId while badgeId and
                    // userLabel are cleared.
                    userModule.lastBadgeId = this.password;

                    s.sendMessage(new LoginMessage(username, this.password, false).toXml());
                }
                break;
            }

            default: { // doBadgeLogin
                DGMService s = this.helper.service;
                String badgeId = this.username;
                Logger2.verbose("DGMService", "doBadgeLogin: badgeid=" + badgeId);
                UserModule userModule = (UserModule) s.moduleRegistry.getModule("User");
                if (userModule != null) {
                    userModule.defaultUsername = "";
                    userModule.badgeId = badgeId;
                    userModule.userLabel = "";
                    userModule.lastBadgeId = this.password;

                    // The badge login uses the same message class with the badge id in the name
                    // slot and true as the third argument, where the PIN login passes false.
                    s.sendMessage(new LoginMessage(badgeId, this.password, true).toXml());
                }
                break;
            }
        }
    }
}
