package app.tasks;

import java.util.ArrayList;
import java.util.List;

import app.alarm.AlarmListItem;
import app.error.ServerError;

import com.dorsaza.app.digistatmobile.modules.indications.INActivity;
import com.dorsaza.app.digistatmobile.modules.indications.INModule;

import xml.CommandResponse;
import xml.ParsedMessage;

/**
 * Hands the patients whose indications a server answer changed to the indications screen, on the
 * main thread. Kind 0 follows a list answer and 1 a result answer; a failed answer gives its error
 * with them.
 */
public final class CommandResultTask implements Runnable {
    public final INModule module;
    public final List<AlarmListItem> items;
    public final ParsedMessage message;
    public final int kind;

    public CommandResultTask(INModule module, List<AlarmListItem> items, ParsedMessage message, int kind) {
        this.module = module;
        this.items = items;
        this.message = message;
        this.kind = kind;
    }

    @Override
    public final void run() {
        CommandResponse response = (CommandResponse) this.message;
        ServerError error = response.isOk() ? null : new ServerError(response.description, response.errorCode);
        INActivity activity = this.module.getActivity();
        if (activity != null)
            activity.onIndicationsLoaded(new ArrayList<>(this.items), error);
    }
}
