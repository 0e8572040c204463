/*
 * A domain item holding a list of NoteItem tags that are unique ignoring case, plus a summary
 * string. The summary is recomputed from the tag count only when a tag is removed; addTag leaves
 * it as it was.
 */
package tags;

import core.BaseDomainItem;
import core.SimpleDomainItem;

import notes.NoteItem;

import formatting.MessageFormatter;

import java.util.ArrayList;
import java.util.Iterator;

public final class TagSet extends BaseDomainItem {
   public final ArrayList tags = new ArrayList<>();
   public String summary;

   public TagSet() {
      this.summary = "";
   }

   public TagSet(SimpleDomainItem item) {
      super(item);
      this.summary = "";
   }

   public final void addTag(String tag) {
      Iterator iterator = this.tags.iterator();

      // A case-insensitive match stops the add, so "Flu" after "flu" is ignored. New tags take
      // this item's patient id.
      while(iterator.hasNext()) {
         if (((NoteItem)iterator.next()).text.equalsIgnoreCase(tag)) {
            return;
         }
      }

      NoteItem item = new NoteItem();
      item.text = tag;
      item.patientId = this.getPatientId();
      this.tags.add(item);
   }

   public final void removeTag(String tag) {
      Iterator iterator = this.tags.iterator();

      while(iterator.hasNext()) {
         NoteItem item = (NoteItem)iterator.next();
         if (item.text.equalsIgnoreCase(tag)) {
            this.tags.remove(item);
            // Leaving the loop right after list.remove removes only the first match. It also
            // avoids the ConcurrentModificationException that the iterator's next can throw once
            // the list has changed.
            break;
         }
      }

      int size = this.tags.size();
      if (size > 0) {
         String text = MessageFormatter.format(size, "");
         this.summary = text;
      } else {
         this.summary = "";
      }
   }
}
