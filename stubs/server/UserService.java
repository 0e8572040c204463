/*
 * Replacement for the hospital server (stubs/server): not the real server, a small working stand-in
 * that answers the app's requests from the data file hospital.xml. The users' badges and the check of
 * a second user.
 */
package server;

import org.w3c.dom.Element;

/**
 * Stores and removes the logged-in user's NFC badge (and the PIN that goes with it) in the users of
 * the data file, which the badge login of Login_RQ then reads; the user's other logged-in apps get
 * the edited user pushed. Checks the name and password of a second user (a witness), who must be
 * another user than the one logged in, and answers with that user's fields and permissions.
 */
public final class UserService {

    private UserService() {
    }

    static void register(HospitalServer server) {
        server.on("SetUserBadge_RQ", (s, rq) -> {
            Element user = sessionUser(s, rq.text("Username"));
            String badge = rq.text("BadgeID", "");
            String pin = rq.text("PIN", "");
            Element holder = server.hospital().find("user", "badge", badge);
            if (user == null) {
                s.send(rq.ko("The user is not logged in on this device"));
            } else if (badge.isEmpty()) {
                s.send(rq.ko("No badge was read"));
            } else if (holder != null && holder != user) {
                s.send(rq.ko("The badge belongs to another user"));
            } else if (pin.isEmpty() && user.getAttribute("pin").isEmpty()) {
                s.send(rq.ko("A PIN is needed to log in with the badge"));
            } else {
                user.setAttribute("badge", badge);
                if (!pin.isEmpty())
                    user.setAttribute("pin", pin);
                s.send(rq.ok(Xml.tag("ID", badge)));
                edited(server, s, user);
            }
        });
        server.on("RemoveUserBadge_RQ", (s, rq) -> {
            Element user = sessionUser(s, rq.text("Username"));
            String password = rq.text("Password", "");
            if (user == null) {
                s.send(rq.ko("The user is not logged in on this device"));
            } else if (!password.isEmpty() && !password.equals(user.getAttribute("password"))) {
                s.send(rq.ko("Wrong password"));
            } else if (user.getAttribute("badge").isEmpty()) {
                s.send(rq.ko("No badge is stored for the user"));
            } else {
                user.setAttribute("badge", "");
                user.setAttribute("pin", "");
                s.send(rq.ok(""));
                edited(server, s, user);
            }
        });
        server.on("VerifyUser_RQ", (s, rq) -> {
            Element user = null;
            for (Element u : server.hospital().all("user"))
                if (u.getAttribute("name").equalsIgnoreCase(rq.text("Username", ""))
                        && u.getAttribute("password").equals(rq.text("Password", "")))
                    user = u;
            if (user == null)
                s.send(rq.ko("Wrong user name or password"));
            else if (user == s.user)
                s.send(rq.ko("The second user must be another user than the one logged in"));
            else
                s.send(rq.ok("<User>" + CoreService.user(user) + CoreService.permissions("PermissionName", user) + "</User>"));
        });
    }

    /** The session's logged-in user when the name given is its id, login name or display name; else null. */
    private static Element sessionUser(Session s, String name) {
        Element user = s.user;
        if (user == null || name == null)
            return null;
        for (String attribute : new String[]{"id", "name", "displayName"})
            if (name.equalsIgnoreCase(user.getAttribute(attribute)))
                return user;
        return null;
    }

    /** Pushes the edited user to the other apps where that user is logged in. */
    private static void edited(HospitalServer server, Session from, Element user) {
        server.push(other -> other != from && other.user == user, "UserManager", "User", "UserEdited_RQ",
                CoreService.user(user) + CoreService.permissions("PermissionName", user));
    }
}
