/*
 * Media entry that pairs a caption with a DgmDispatcher attachment.
 */
package app.media;

import app.dgm.util.DgmDispatcher;

public final class AttachmentItem extends MediaEntry {

    public String caption;
    public DgmDispatcher attachment;
}
