package bedfilterrequests;

import java.util.List;

/**
 * The request that sets the same alarm filter on several beds at once (SetMultipleAlarmFilter_RQ).
 * A duration of 0 switches the filter off.
 */
public final class MultipleAlarmFilterRequest {
    public final List<?> bedIds;
    public final int duration;
    public final boolean recursive;
    public final int kind;

    public MultipleAlarmFilterRequest(List<?> bedIds, int duration, boolean recursive, int kind) {
        this.bedIds = bedIds;
        this.duration = duration;
        this.recursive = recursive;
        this.kind = kind;
    }

    public final String toXml() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>AlarmFilter</SourceModule><DestinationModule>AlarmFilterManager</DestinationModule><Command>SetMultipleAlarmFilter_RQ</Command><Body><MultipleAlarmFilter>");
        sb.append("<BedIds>");
        for (Object id : this.bedIds) {
            sb.append("<BedId><![CDATA[").append(id).append("]]></BedId>");
        }
        sb.append("</BedIds>");
        sb.append("<Duration>").append(this.duration).append("</Duration>");
        sb.append("<Recursive>").append(this.recursive).append("</Recursive>");
        sb.append("</MultipleAlarmFilter></Body></MobileMessage>");
        return sb.toString();
    }
}
