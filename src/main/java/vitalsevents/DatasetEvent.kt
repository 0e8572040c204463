package vitalsevents

import app.tracking.EventType
import com.dorsaza.commonlib.analytics.model.Event

/**
 * Analytics event of a vitals dataset being filled in, from opening to saving or cancelling.
 */
class DatasetEvent : Event<EventType>(EventType.VITALSMOBILE)
