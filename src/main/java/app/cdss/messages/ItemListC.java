package app.cdss.messages;

import xml.CommandResponse;

import java.util.ArrayList;

import app.cdss.model.RuleConfig;

public final class ItemListC extends CommandResponse {
    /**
     * The list is final and created empty, so it is never null.
     */
    public final ArrayList<RuleConfig> items = new ArrayList<>();

}
