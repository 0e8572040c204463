package app.dataset;

import app.message.CommandResponse;

public final class TextRecord extends CommandResponse {
    public String text = "";
}
