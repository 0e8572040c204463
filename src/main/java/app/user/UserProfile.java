/*
 * Response describing a user: title and name parts start unset, roles starts as an empty list,
 * department and comment start empty, and active starts false.
 */
package app.user;

public final class UserProfile extends xml.CommandResponse {
    public String title;
    public String firstName;
    public String middleName;
    public String lastName;
    public java.util.ArrayList roles = new java.util.ArrayList();
    public String department = "";
    public boolean active = false;
    public String comment = "";

    public UserProfile() {
        super();
    }
}
