/*
 * CommandResponse subtype carrying one DeviceInfo, created at construction and kept in a final
 * field.
 */
package app.messages2;

import xml.CommandResponse;

import app.ui.dispatch.DeviceInfo;

public final class NoteDetailFragment extends CommandResponse {
    public final DeviceInfo device;

    public NoteDetailFragment() {
        super();
        this.device = new DeviceInfo();
    }
}
