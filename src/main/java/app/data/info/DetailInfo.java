/*
 * AlarmNode subtype that adds title, subtitle, detail and extra text fields.
 */
package app.data.info;

import app.messaging.AlarmNode;

public final class DetailInfo extends AlarmNode {
    public String title;
    public String subtitle;
    public String detail;
    public String extra;
}
