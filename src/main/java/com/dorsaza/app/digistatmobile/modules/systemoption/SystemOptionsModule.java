/*
 * Keeps server-supplied system options grouped by module name, as a map from each name to a list
 * of entries, and answers lookups against that map. doAskSystemOptions sends a request listing the
 * held modules' titles. A full reply arriving in receive clears the map and refills it through
 * addOption. A refresh reply merges each item through updateSystemOption, and a single update
 * request changes one option the same way. The listener hears of a finished load or a server error
 * through onSelected, and of a replaced or newly created module entry through onChanged. reset
 * empties the map so the next full reply starts from nothing.
 */
package com.dorsaza.app.digistatmobile.modules.systemoption;

import app.message.XmlMessage;

import app.settings2.ChangeListener;
import app.settings2.PropertyEntry;

import app.archive.Logger2;

import app.modules2.ModuleBase;

import com.dorsaza.app.digistatmobile.service.DGMService;

import xml.ParsedMessage;

import app.data.info.ContactInfo;
import app.data.info.DetailInfo;
import app.data.info.ItemsResponse;
import app.data.info.ListResponse;

import app.error.ServerError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class SystemOptionsModule extends ModuleBase {
    /**
     * Maps a module name to an ArrayList of PropertyEntry objects. In this class a key is only put
     * together with a new list holding one entry.
     */
    public final HashMap optionsByModule;

    public SystemOptionsModule() {
        super();
        this.optionsByModule = new HashMap();
    }

    @Override
    public final void reset() {
        super.reset();
        Logger2.verbose("SystemOptionsModule", "resetModule");
        this.optionsByModule.clear();
    }

    @Override
    public final void onServiceUnbound(DGMService service) {
        this.listener = service;
    }

    /**
     * Appends to the module's existing list, or creates a one-element list for a new module. Names
     * are not checked for duplicates, so adding the same option twice leaves two entries.
     */
    public final void addOption(PropertyEntry option) {
        HashMap entries = optionsByModule;
        if (entries.containsKey(option.module)) {
            ArrayList list = (ArrayList) entries.get(option.module);
            list.add(option);
        } else {
            ArrayList list = new ArrayList();
            list.add(option);
            entries.put(option.module, list);
        }
    }

    /**
     * Searches only the options of the module named DIGISTATMOBILE and returns the first entry
     * whose name matches ignoring case; otherwise it logs a warning and returns null.
     * getModuleSystemOptions gives an empty list for an unknown module, so the loop always has a
     * list to walk.
     */
    public final PropertyEntry getLauncherSystemOption(String name) {
        ArrayList<PropertyEntry> modulePropertyEntries = getModuleSystemOptions("DIGISTATMOBILE");
        PropertyEntry propertyEntryOut = null;
        for (PropertyEntry entry : modulePropertyEntries) {
            if (entry.name.equalsIgnoreCase(name)) {
                propertyEntryOut = entry;
                break;
            }
        }

        if (propertyEntryOut == null) {
            Logger2.warn("SystemOptionsModule", "getLauncherSystemOption: not found: ".concat(name));
            return propertyEntryOut;
        } else {
            Logger2.verbose("SystemOptionsModule", "getLauncherSystemOption: objSysOpt: " + propertyEntryOut);
            return propertyEntryOut;
        }
    }

    /**
     * Does the same case-insensitive first match as getLauncherSystemOption, but for any module
     * and without logging. It returns null when nothing matches.
     */
    public final PropertyEntry findSystemOption(String moduleName, String optionName) {
        ArrayList propertyEntries = this.getModuleSystemOptions(moduleName);
        PropertyEntry propertyEntryOut;
        if (propertyEntries != null) {
            Iterator iterator = propertyEntries.iterator();

            // Walks the list until a name matches; running out of entries returns null, so an
            // empty list returns null at once.
            do {
                if (!iterator.hasNext()) {
                    return null;
                }

                propertyEntryOut = (PropertyEntry) iterator.next();
            } while (!propertyEntryOut.name.equalsIgnoreCase(optionName));

            return propertyEntryOut;
        } else {
            return null;
        }
    }

    /**
     * Returns the list stored in the map itself, so a caller that modifies it changes the module's
     * options. An unknown module gets a fresh empty list that is not stored, plus a warning naming
     * every current key.
     */
    public final ArrayList getModuleSystemOptions(String moduleName) {
        HashMap moduleOptions = this.optionsByModule;
        ArrayList arrayListOut = new ArrayList();
        ArrayList listOut;
        if (!moduleOptions.containsKey(moduleName)) {
            listOut = arrayListOut;
            Logger2.warn("SystemOptionsModule", String.format(Locale.getDefault(), "getModuleSystemOptions: WARN: module '%s' not found! (cuurent list size: %d, %s) --- %s", moduleName, this.optionsByModule.size(), this.optionsByModule.keySet(), this.optionsByModule));
        } else {
            listOut = (ArrayList) moduleOptions.get(moduleName);
        }

        return listOut;
    }

    /**
     * Builds an XmlMessage whose items are the titles of every module held by serviceHolder, in
     * list order, and sends its XML through the service asynchronously. Nothing is sent when
     * serviceHolder is null.
     */
    public final void doAskSystemOptions() {
        Logger2.verbose("SystemOptionsModule", "doAskSystemOptions");
        XmlMessage response = null;
        if (serviceHolder != null) {
            response = new XmlMessage(5);
            response.items = new ArrayList();
            ArrayList<ModuleBase> modules = (ArrayList<ModuleBase>) serviceHolder.modules;
            for (ModuleBase module : modules) {
                response.items.add(module.title);
            }
        }

        if (response != null) ((DGMService) serviceHolder.holder).sendMessageAsync(response.toXml());
    }

    /**
     * Merges one option into a module's list, matching by name ignoring case. A match with a
     * different value is removed, the new entry is appended at the end, and the listener gets the
     * new and old entries. A match with the same value changes nothing. With no match, the option
     * is appended only when isStartupSync is true, and nobody is notified. An unknown module gets
     * a new list holding the option, and onChanged receives null as the old entry.
     */
    public final void updateSystemOption(String moduleName, PropertyEntry option, boolean isStartupSync) {
        HashMap moduleOptions = this.optionsByModule;
        PropertyEntry persitedOption;
        // The labelled block lets the no-match case leave through break update, skipping the
        // replace step but still reaching the subscriber step below.
        update:
        if (moduleOptions.containsKey(moduleName)) {
            ArrayList optionContainer = (ArrayList) moduleOptions.get(moduleName);
            Iterator iterator = optionContainer.iterator();

            do {
                if (!iterator.hasNext()) {
                    if (isStartupSync) optionContainer.add(option);
                    break update;
                }

                persitedOption = (PropertyEntry) iterator.next();
            } while (!persitedOption.name.equalsIgnoreCase(option.name));

            // Example: stored name "Timeout" with value "30" and incoming "timeout" with "45"
            // differ only in case for the name, so they match. The values differ, so "30" is
            // removed and "45" is appended.
            if (!persitedOption.value.contentEquals(option.value)) {
                if (!optionContainer.remove(persitedOption)) {
                    Logger2.warn("SystemOptionsModule", "onCommandReceived: WARN: remove failed! obj=" + persitedOption);
                }

                ((ArrayList) this.optionsByModule.get(moduleName)).add(option);
                if (hasListener())
                    ((ChangeListener) listener).onChanged(option, persitedOption);
            }
        } else {
            ArrayList newOptionsContainer = new ArrayList();
            newOptionsContainer.add(option);
            moduleOptions.put(moduleName, newOptionsContainer);

         if (hasListener()) ((ChangeListener) this.listener).onChanged(option, null);
        }

        // no subscriber type is available, so any registered subscriber fails the cast
        ArrayList subscribers = this.subscriptions;
        Iterator subscriberIterator = subscribers.iterator();
        if (subscriberIterator.hasNext()) {
            subscriberIterator.next();
            throw new ClassCastException();
        }
        Logger2.verbose("SystemOptionsModule", String.format(Locale.getDefault(), "notifySubscribers: notify event to %d subscribers. ret=%s", Integer.valueOf(subscribers.size()), Boolean.FALSE));
    }

    /**
     * Returns false for any message type other than the three handled here. It returns true for
     * those three even when the response reports failure.
     */
    @Override
    public final boolean receive(ParsedMessage msg) {
        boolean handled = true;
        if (msg instanceof ItemsResponse) {
            ItemsResponse response = (ItemsResponse) msg;
            if (response.isSuccess()) {
                // A full reply replaces the whole map. A map that is not empty is only logged and
                // then cleared, so options from an earlier load do not survive.
                if (!this.optionsByModule.isEmpty()) {
                    Logger2.warn("SystemOptionsModule", "onCommandReceived: WARN: mmapModuleOptions should be empty? please check");
                }

                HashMap moduleOptions = this.optionsByModule;
                moduleOptions.clear();
                Iterator itemIterator = response.items.iterator();
                while (itemIterator.hasNext()) {
                    ContactInfo item = (ContactInfo) itemIterator.next();
                    String code = item.code;
                    String label = item.label;
                    String value = item.value;
                    String detail = item.extra;
                    // Both list replies build the entry from the ContactInfo fields the parser
                    // filled from op_GUID, op_Application, op_Name and the decoded op_Value. The
                    // update path below passes the same four values in the same order.
                    PropertyEntry oSpeSysOpt = new PropertyEntry(code, label, value, detail, null);
                    this.addOption(oSpeSysOpt);
                }

                // onSelected(null) marks a successful load. A failed reply instead passes a
                // ServerError built from the response's error message and code.
                if (hasListener())
                    ((ChangeListener) this.listener).onSelected(null);
            } else {
                if (hasListener())
                    ((ChangeListener) this.listener).onSelected(new ServerError(response.errorMessage, response.errorCode));
            }
        } else if (msg instanceof ListResponse) {
            ListResponse response = (ListResponse) msg;
            if (response.isSuccess()) {
                // Unlike the full reply, a refresh keeps the current map and merges each item with
                // isStartupSync true, so unknown names are added. It does not call onSelected on
                // success.
                if (!this.optionsByModule.isEmpty()) {
                    Logger2.warn("SystemOptionsModule", "onCommandReceived: WARN: mmapModuleOptions should be empty? please check");
                }

                Iterator itemIterator = response.items.iterator();
                while (itemIterator.hasNext()) {
                    ContactInfo item = (ContactInfo) itemIterator.next();
                    String code = item.code;
                    String label = item.label;
                    String value = item.value;
                    String detail = item.extra;
                    PropertyEntry oSpeSysOpt = new PropertyEntry(code, label, value, detail, null);
                    // The item's label, which the parser fills from op_Application, is the module
                    // key.
                    this.updateSystemOption(label, oSpeSysOpt, true);
                }
            } else {
                if (hasListener())
                    ((ChangeListener) this.listener).onSelected(new ServerError(response.errorMessage, response.errorCode));
            }
        } else if (msg instanceof DetailInfo) {
            // An update request uses isStartupSync false. It therefore only changes options
            // already known or creates a module not yet in the map; an unknown name inside a known
            // module is dropped.
            Logger2.verbose("SystemOptionsModule", "SystemOptionUpdateRQ");
            DetailInfo dI = (DetailInfo) msg;
            String code = dI.title;
            String module = dI.subtitle;
            String label = dI.detail;
            String value = dI.extra;
            PropertyEntry oSpeSysOpt = new PropertyEntry(code, module, label, value, null);
            this.updateSystemOption(module, oSpeSysOpt, false);
        } else {
            handled = false;
        }
        return handled;
    }
}
