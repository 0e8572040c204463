/*
 * Response type carrying one WidgetConfig in its file field, unset by default.
 */
package app.messages;

import app.media.WidgetConfig;

import xml.CommandResponse;

public final class FileRequest extends CommandResponse {
    public WidgetConfig file;
}
