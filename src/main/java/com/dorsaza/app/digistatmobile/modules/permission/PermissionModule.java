package com.dorsaza.app.digistatmobile.modules.permission;

import app.archive.Logger2;

import app.error.ErrorInfo;

import app.error.ServerError;

import xml.ParsedMessage;

import app.model7.ModuleListener;

import app.model7.ModuleObserver;

import app.model7.TextHolder;

import app.modules2.ModuleBase;

import androidx.annotation.Nullable;

import com.dorsaza.app.digistatmobile.service.DGMService;

import data.sections.AlertsSection;

import data.sections.ObservationsSection;

import data.sections.VitalsSection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Holds per-module function permissions for the logged-in user and for anonymous use. It notifies
 * subscribers when a refresh changes them.
 */
public class PermissionModule extends ModuleBase
{
    /** User permissions, grouped by module */
    public HashMap<String, ArrayList<TextHolder>> userPermissions;

    /** Anonymous permissions, grouped by module */
    public HashMap<String, ArrayList<TextHolder>> anonymousPermissions;

    //-------------------------------------------------------------------------------------------
    //                                       C O N S T R U C T O R
    //-------------------------------------------------------------------------------------------

    /**
     * Default constructor.
     */
    public PermissionModule()
    {
        super();

        userPermissions      = new HashMap<>();
        anonymousPermissions = new HashMap<>();
    }

    /**
     * Keeps service instance, in order to be invoked on events.
     */
    @Override
    public final void onServiceUnbound(DGMService service)
    {
        this.listener = service;
    }

    //-------------------------------------------------------------------------------------------
    //                                         P U B L I C    M E T H O D S
    //-------------------------------------------------------------------------------------------

    /**
     * This method will traverse stored permission set, searching for specified key
     *
     * @param className full key name
     * @param functionName function name
     *
     * @return if found - permission object; if missed - null value;
     */
    @Nullable
    public final TextHolder getModulePermission(String className, String functionName)
    {
        final String prefix = "getModulePermissions: ";

        ArrayList<TextHolder> permissions = new ArrayList<>();

        // Anonymous permissions apply only while the user map is empty. Once any user permission
        // is stored, anonymous ones are never consulted.
        if (userPermissions.isEmpty())
        {
            if (anonymousPermissions.containsKey(className))
                permissions = anonymousPermissions.get(className);
            else
                Logger2.warn("PermissionModule",
                        String.format(Locale.getDefault(), "%sWARN: module '%s' not found! (list size: %d) %s",
                                    prefix, className, anonymousPermissions.size(), anonymousPermissions));
        }
        else
        {
            if (userPermissions.containsKey(className))
                permissions = userPermissions.get(className);
            else
                Logger2.warn("PermissionModule", String.format(Locale.getDefault(), "%sWARN: module '%s' not found! (list size: %d) %s",
                        prefix, className, userPermissions.size(), userPermissions));
        }

        // Module names match exactly and function names ignore case. The first matching entry is
        // returned.
        if (permissions != null)
        {
            for (TextHolder entry : permissions)
            {
                if (entry.value.equalsIgnoreCase(functionName))
                    return entry;
            }
        }

        return null;
    }

    /**
     * Method for subscribing caller to live notifications.
     *
     * @param caller target caller
     */
    public final boolean subscribe(Object caller)
    {
        // Duplicates are found through contains, so a caller subscribes at most once. False means
        // it already was subscribed.
        if (subscriptions.contains(caller))
        {
            Logger2.info("PermissionModule", "subscribe: WARN: already subscribed!");
            return false;
        }
        else
            subscriptions.add(caller);

        return true;
    }

    @Override
    public final void onLogout(ErrorInfo error)
    {
        super.onLogout(error);

        // Clear already committed entries if not unexpected logout
        if (error != null)
            return;

        // A logout with an error keeps the user permissions. Anonymous permissions survive either
        // way.
        userPermissions.clear();
    }

    @Override
    public final void reset()
    {
        super.reset();
        // Anonymous permissions are kept across a reset.
        userPermissions.clear();
    }

    @Override
    public final boolean receive(ParsedMessage message)
    {
        boolean consumed = false;

        if (message instanceof ObservationsSection)
        {
            ObservationsSection section      = (ObservationsSection) message;

            refreshUserPermissions(section.entries);
            consumed = true;
        }
        else if (message instanceof VitalsSection)
        {
            VitalsSection section = (VitalsSection) message;

            if (section.isSuccess())
            {
                // Clears the previous map object before the swap, so anyone still holding that
                // reference sees it empty. This path replaces without comparing and always
                // notifies the listener.
                anonymousPermissions.clear();
                anonymousPermissions = groupByModule(section.entries);
                if (hasListener()) ((ModuleListener) listener).onAnonymousPermissions(null);
            }
            else
            {
                // On failure the stored anonymous map is left unchanged and only the error is
                // reported.
                if (hasListener())
                {
                    ServerError error = new ServerError(section.errorDesc, section.errorCode);
                    ((ModuleListener) listener).onAnonymousPermissions(error);
                }
            }

            consumed = true;
        }
        else if (message instanceof AlertsSection)
        {
            AlertsSection   section = (AlertsSection)   message;
            // Both directions are compared, so a removal counts as a change as well as an
            // addition. Order and duplicates are ignored. Example: stored {A:[read]} and fresh
            // {A:[read, write]} finds write missing and marks a change.
            HashMap<String, ArrayList<TextHolder>> fresh   = groupByModule(section.entries);
            boolean         changed = false;

            // Compare arrays values
            for (String className : fresh.keySet())
            {
                // Check for case when new module is emerged from update
                if (!anonymousPermissions.containsKey(className))
                {
                    changed = true;
                    break;
                }

                // Verify that each fresh function permission is present in stored list
                for (TextHolder textHolder : fresh.get(className))
                {
                    // This list is non-null because the module key was checked just above.
                    changed = isNotGranted(textHolder.value, anonymousPermissions.get(className));

                    if (changed)
                        break;
                }

                if (changed)
                    break;
            }

            // Verify that module permissions are not missed in fresh list
            if (!changed)
            {
                for (String className : anonymousPermissions.keySet())
                {
                    // Check for case when module is missing from update
                    if (!fresh.containsKey(className))
                    {
                        changed = true;
                        break;
                    }

                    // Verify that each stored function permission is present in fresh list
                    for (TextHolder textHolder : anonymousPermissions.get(className))
                    {
                        // Non-null because the missing-module case returned above.
                        changed = isNotGranted(textHolder.value, fresh.get(className));

                        if (changed)
                            break;
                    }

                    if (changed)
                        break;
                }
            }

            // When nothing differs, subscribers are not notified and the stored map object stays
            // the same.
            if (changed)
            {
                // Assign refreshed map to internal field
                anonymousPermissions = fresh;

                // Initiate change notification
                Logger2.verbose("DGMService", "onRefreshPermissions: , error=null");

                for (Object receiver : subscriptions)
                {
                    // Subscribers that are not ModuleObserver instances are skipped.
                    if (receiver instanceof ModuleObserver)
                        ((ModuleObserver) receiver).onPermissionsUpdate();
                }
            }

            consumed = true;
        }

        return consumed;
    }

    /**
     * Applies the same two-way comparison as anonymous updates, here to user permissions. An empty
     * update over a non-empty map counts as a change and empties it, which makes lookups fall back
     * to anonymous permissions.
     */
    public final void refreshUserPermissions(ArrayList<String> entries)
    {
        HashMap<String, ArrayList<TextHolder>> fresh   = groupByModule(entries);
        boolean         changed = false;

        // Compare arrays values
        for (String className : fresh.keySet())
        {
            // Check for case when new module is emerged from update
            if (!userPermissions.containsKey(className))
            {
                changed = true;
                break;
            }

            // Verify that each fresh function permission is present in stored list
            for (TextHolder textHolder : fresh.get(className))
            {
                changed = isNotGranted(textHolder.value, userPermissions.get(className));

                if (changed)
                    break;
            }

            if (changed)
                break;
        }

        // Verify that module permissions are not missed in fresh list
        if (!changed)
        {
            for (String className : userPermissions.keySet())
            {
                // Check for case when module is missing from update
                if (!fresh.containsKey(className))
                {
                    changed = true;
                    break;
                }

                // Verify that each stored function permission is present in fresh list
                for (TextHolder textHolder : userPermissions.get(className))
                {
                    changed = isNotGranted(textHolder.value, fresh.get(className));

                    if (changed)
                        break;
                }

                if (changed)
                    break;
            }
        }

        if (changed)
        {
            // Assign refreshed map to internal field
            userPermissions = fresh;

            // Initiate change notification
            Logger2.verbose("DGMService", "onRefreshPermissions: , error=null");

            for (Object receiver : subscriptions)
            {
                if (receiver instanceof ModuleObserver)
                    ((ModuleObserver) receiver).onPermissionsUpdate();
            }
        }
    }

    /**
     * Returns true if specified function name is not found in entries.
     */
    public static boolean isNotGranted(String value, ArrayList<TextHolder> entries)
    {
        // An empty list returns true, so a module with no functions grants none.
        for (TextHolder textHolder : entries)
        {
            if (textHolder.value.equalsIgnoreCase(value))
                return false;
        }

        return true;
    }

    /**
     * Groups "module.function" entries by module name.
     */
    public static HashMap<String, ArrayList<TextHolder>> groupByModule(ArrayList<String> entries)
    {
        HashMap<String, ArrayList<TextHolder>> map = new HashMap<>();

        // Group values by position index relatively found separator
        for (String func : entries)
        {
            // Only entries with exactly one dot are kept: "Vitals.read" becomes module "Vitals"
            // with function "read", while "read" or "a.b.c" are dropped. A repeated entry is
            // stored twice.
            String[] values = func.split("\\.");

            if (values.length == 2)
            {
                TextHolder textHolder = new TextHolder();
                textHolder.value = values[1];

                if (!map.containsKey(values[0]))
                {
                    ArrayList<TextHolder> value = new ArrayList<>();
                    value.add(textHolder);
                    map.put(values[0], value);
                }
                else
                    map.get(values[0]).add(textHolder);
            }
        }

        return map;
    }

}
