package app.messages3;

import app.common.Bed;
import devices.DeviceInfo;

/**
 * Response whose buffer starts as a Bed built with 8, with third empty and first a new
 * DeviceInfo.
 */
public final class MessageBuffer extends xml.CommandResponse {
    public Bed buffer = null;
    public MessageBuffer() { super(); Bed b = new Bed(8); b.third = ""; b.first = new DeviceInfo(); this.buffer = b; }
}
