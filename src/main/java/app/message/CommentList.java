/*
 * Command response with one comment text, empty by default, and a list of comments that
 * getComments returns live for filling in place.
 */
package app.message;

import xml.CommandResponse;

import java.util.ArrayList;

public final class CommentList extends CommandResponse {
    public String comment = "";
    public final ArrayList comments = new ArrayList();

    public final ArrayList getComments() {
        return comments;
    }

    public final void setComment(String comment) {
        this.comment = comment;
    }
}
