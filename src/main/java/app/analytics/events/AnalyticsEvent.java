/*
 * Builds analytics events for the app. Each constructor picks an EventType, hands it to the Event
 * superclass, then attaches tags or measures. The module constructor gives an INTERACTION event
 * tagged with the module. The boolean one gives a BATTERY event whose type tag is CHARGING or
 * NOT_CHARGING. The two-int one gives an APPS or MYPATIENTS event, the no-argument one a
 * MYPATIENTS search count, and the Enum one an untagged event of whatever type is passed. Tags and
 * measures are added only after super returns, so the event type is already fixed when they are
 * attached.
 */
package app.analytics.events;

import com.dorsaza.commonlib.analytics.model.Event;
import com.dorsaza.commonlib.analytics.schema.Measure;
import com.dorsaza.commonlib.analytics.schema.Tag;

import app.tracking.EventType;

public class AnalyticsEvent extends Event {
    public AnalyticsEvent(final String module) {

        super(EventType.INTERACTION);

        this.addTag(Tag.MODULE, module);

    }

    public AnalyticsEvent(final boolean charging) {

        super(EventType.BATTERY);

        this.addTag(Tag.TYPE, charging ? "CHARGING" : "NOT_CHARGING");
    }

    // action 6 records an app lifecycle event, any other value a patient selection.
    public AnalyticsEvent(final int kind, final int action) {

        // The type has to be chosen inside the super call, so the action == 6 test is made twice:
        // once here for the type and once below to choose the tag set.
        super(action == 6 ? EventType.APPS : EventType.MYPATIENTS);

        if (action == 6) {

            final Tag event = Tag.EVENT;

            final String value;

            // Kinds 1 to 6 map in order to CREATE through RESUME; for example kind 3 with action 6
            // adds EVENT=START. Any other kind throws NullPointerException through throw null,
            // before any tag is added.
            switch (kind) {
                case 1: {
                    value = "CREATE";
                    break;
                }
                case 2: {
                    value = "DESTROY";
                    break;
                }
                case 3: {
                    value = "START";
                    break;
                }
                case 4: {
                    value = "STOP";
                    break;
                }
                case 5: {
                    value = "PAUSE";
                    break;
                }
                case 6: {
                    value = "RESUME";
                    break;
                }
                default: {
                    throw null;
                }
            }
            this.addTag(event, value);
        } else {

            final Tag action2 = Tag.ACTION;

            final String action3;

            // The same kind range applies on this branch; kind 4, for example, gives
            // ACTION=DESELECT_ONE, and a kind outside 1 to 6 again throws before tagging.
            switch (kind) {
                case 1: {
                    action3 = "ALL";
                    break;
                }
                case 2: {
                    action3 = "NONE";
                    break;
                }
                case 3: {
                    action3 = "SELECT_ONE";
                    break;
                }
                case 4: {
                    action3 = "DESELECT_ONE";
                    break;
                }
                case 5: {
                    action3 = "SELECT_SINGLE";
                    break;
                }
                case 6: {
                    action3 = "DESELECT_SINGLE";
                    break;
                }
                default: {
                    throw null;
                }
            }

            this.addTag(action2, action3);
            // Every selection event counts exactly one selection, whatever its action tag.
            this.addMeasure(Measure.SELECTION, 1);
        }
    }

    public AnalyticsEvent(final Enum eventType) {

        super(eventType);

    }

    public AnalyticsEvent() {
        super(EventType.MYPATIENTS);
        // A search event always carries SEARCH=1 and no tags.
        this.addMeasure(Measure.SEARCH, 1);
    }
}
