/*
 * CommandResponse subtype carrying one TaskDispatcher, built at construction with the argument 0
 * and held final.
 */
package app.messages2;

import xml.CommandResponse;

import app.ui.dispatch.TaskDispatcher;

public final class DispatchRequest extends CommandResponse {
    public final TaskDispatcher dispatcher;

    public DispatchRequest() {
        super();
        this.dispatcher = new TaskDispatcher(0);
    }
}
