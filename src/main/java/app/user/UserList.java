/*
 * Response with a final collector object created at construction and an initially empty, untyped
 * entries list.
 */
package app.user;

public final class UserList extends xml.CommandResponse {
    public final Y3.UserInfo collector = new Y3.UserInfo();
    public java.util.ArrayList entries = new java.util.ArrayList();
}
