package app.messages3;

import app.common.TaskHandler;
import app.cdss.driver.DeviceInfo;

/**
 * Response whose buffer starts as a TaskHandler built with 8, with third empty and first a new
 * DeviceInfo.
 */
public final class MessageBuffer extends xml.CommandResponse {
    public TaskHandler buffer = null;
    public MessageBuffer() { super(); TaskHandler b = new TaskHandler(8); b.third = ""; b.first = new DeviceInfo(); this.buffer = b; }
}
