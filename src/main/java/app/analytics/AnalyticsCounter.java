/*
 * Wraps the library Counter so each kind of subject gets a fixed EventType: an AssociationType
 * counts as IDENTITY, a VoiceNoteEvent as VOICE, a CollectionCommand as COLLECT, a DataSource as
 * VITALS and an AnalyticsEvent as FENNELIA. The two-argument constructor passes any type and
 * subject through unchanged.
 */
package app.analytics;

import app.association.AssociationType;
import app.collection.CollectionCommand;
import app.events.VoiceNoteEvent;
import app.tracking.EventType;

import com.dorsaza.commonlib.analytics.model.Counter;
import com.dorsaza.commonlib.analytics.schema.Tag;

import model.datasource.DataSource;

public final class AnalyticsCounter extends Counter {
    public AnalyticsCounter(AssociationType associationType) {
        super(EventType.IDENTITY, associationType);
    }

    public AnalyticsCounter(VoiceNoteEvent voiceNoteEvent) {
        super(EventType.VOICE, voiceNoteEvent);
    }

    public AnalyticsCounter(CollectionCommand collectionCommand) {
        super(EventType.COLLECT, collectionCommand);
    }

    public AnalyticsCounter(DataSource dataSource) {
        super(EventType.VITALS, dataSource);
    }

    public AnalyticsCounter(AnalyticsEvent analyticsEvent) {
        super(EventType.FENNELIA, analyticsEvent);
        addTag(Tag.ORIGIN, "SCMActivity");
        // Each counter records a single occurrence, a measure of 1.
        addMeasure(analyticsEvent.name(), 1);
    }

    public AnalyticsCounter(Enum type, Enum subject) {
        super(type, subject);
    }
}
