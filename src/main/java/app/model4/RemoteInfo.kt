/*
 * Plain holder for a remote item's identifiers, creation date, file name and thumbnail flag, with
 * a toString that prints every field and writes null for unset ones.
 */
package app.model4

class RemoteInfo {
    var id: String? = null
    var itemId: String? = null
    var creationDate: String? = null
    var fileName: String? = null
    var hasThumbnail: Boolean? = null

    override fun toString(): String {
        return "Id:" + (if (this.id != null) this.id else "null") +
                ",ItemId:" + (if (this.itemId != null) this.itemId else "null") +
                ",CreationDate:" + (if (this.creationDate != null) this.creationDate else "null") +
                ",FileName:" + (if (this.fileName != null) this.fileName else "null") +
                ",HasThumbnail:" + (if (this.hasThumbnail != null) this.hasThumbnail else "null")
    }
}
