/*
 * Response type carrying one WidgetConfig in its fileInfo field, unset by default.
 */
package app.messages;

import app.media.WidgetConfig;

import xml.CommandResponse;

public final class FileInfoRequest extends CommandResponse {
    public WidgetConfig fileInfo;
}
