/*
 * Handles authorization replies for the client. A client authorization result (FormState) updates
 * the QuareriaSettings singleton and, on success, requests authorization for each permitted
 * module. Each per-module reply (TextValue) counts pendingCount down until the listener is told
 * the exchange has finished. A pool update (EntryList) replaces the stored connection data.
 * pendingCount is -1 whenever no module requests are outstanding, and reset() restores that value
 * along with authorizationType. Results reach the caller through the listener, cast to
 * ResponseCallback.
 */
package com.dorsaza.app.digistatmobile.modules.auth;

import app.archive.Logger2;
import app.callback.ResponseCallback;
import app.collections.ViewUtils;
import app.error.ErrorInfo;
import app.error.ServerError;
import app.forms.EntryList;
import app.forms.FormState;
import app.forms.TextValue;
import app.modules2.ModuleBase;
import xml.CommandResponse;
import xml.ParsedMessage;
import settings.QuareriaSettings;
import app.util3.AppUtils;
import socket.pool.ConnectionDesc;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.service.DGMService;

import java.util.ArrayList;

public class AuthModule extends ModuleBase {


    /**
     * Authorization type from the last successful client authorization reply; empty after a
     * failure or a reset.
     */
    public String authorizationType;
    /**
     * Number of module replies still awaited. -1 means no batch is in progress, in which case a
     * module reply notifies the listener at once.
     */
    public int pendingCount;


    public AuthModule() {
        authorizationType = "";
        pendingCount = -1;
    }

    @Override
    public void onServiceUnbound(DGMService service) {
        // The service itself becomes the listener through which receive() later reports responses.
        listener = service;
    }

    @Override
    public boolean receive(ParsedMessage message) {
        if(message instanceof FormState) {
            final FormState response = (FormState)message;
            ArrayList<String> modules = new ArrayList<>();

            // With no theme flag, the theme is switched off only on success. When a flag is
            // present, the service notification is refreshed before the new value is stored, so the
            // comparison sees the old one.
            if(response.flag == null) {
                if(response.isSuccess()) {
                    Logger2.warn("AuthModule", "No theme coming from mobile server");

                    QuareriaSettings settings = QuareriaSettings.getInstance(((DGMService) serviceHolder.holder).getApplicationContext());
                    settings.duhTheme = false;
                }
            } else {
                QuareriaSettings settings = QuareriaSettings.getInstance(((DGMService) serviceHolder.holder).getApplicationContext());
                if(settings.duhTheme != response.flag)
                    ((DGMService) serviceHolder.holder).alarmNotifier.showDefaultServiceNotification();

                QuareriaSettings settings2 = QuareriaSettings.getInstance(((DGMService) serviceHolder.holder).getApplicationContext());
                settings2.duhTheme = response.flag;
            }

            // CDAS sets the server flag, the acknowledgement requirement and the global
            // AppUtils.ackEnabled together, while the client flag is always cleared.
            QuareriaSettings settings2 = QuareriaSettings.getInstance(((DGMService) serviceHolder.holder).getApplicationContext());
            settings2.serverCdas = response.enabled;
            settings2.ackRequired = response.enabled;
            AppUtils.ackEnabled = response.enabled;

            QuareriaSettings settings3 = QuareriaSettings.getInstance(((DGMService) serviceHolder.holder).getApplicationContext());
            settings3.clientCdas = false;

            QuareriaSettings settings4 = QuareriaSettings.getInstance(((DGMService) serviceHolder.holder).getApplicationContext());
            settings4.serverVersion = response.description;

            QuareriaSettings settings5 = QuareriaSettings.getInstance(((DGMService) serviceHolder.holder).getApplicationContext());
            settings5.authenticationMode = response.index;

            String authUrl = response.label;

            boolean hasAuth = false;
            // Scans code points for any non-whitespace character; for example, "  " leaves hasAuth
            // false, so the previously stored auth URL is kept.
            for (int i = 0, length = authUrl.length(); i < length; ) {
                int codePoint = authUrl.codePointAt(i);
                if(!Character.isWhitespace(codePoint)) {
                    hasAuth = true;
                    break;
                }
                i += Character.charCount(codePoint);
            }
            // The URL is stored only for login mode 3; other modes keep whatever URL was saved
            // before.
            if(hasAuth && response.index == 3) {
                QuareriaSettings settings6 = QuareriaSettings.getInstance(((DGMService) serviceHolder.holder).getApplicationContext());
                settings6.authUrl = response.label;
            }

            if(response.isSuccess()) {
                QuareriaSettings settings7 = QuareriaSettings.getInstance(((DGMService) serviceHolder.holder).getApplicationContext());
                // Connection descriptors are replaced only on success, whereas the other settings
                // around this block are written whatever the result.
                settings7.setCpData(ConnectionDesc.toJsonArray(response.tags));
            }
            QuareriaSettings settings8 = QuareriaSettings.getInstance(((DGMService) serviceHolder.holder).getApplicationContext());
            settings8.userRightsMode = response.count;

            QuareriaSettings settings9 = QuareriaSettings.getInstance(((DGMService) serviceHolder.holder).getApplicationContext());
            settings9.identityValidation = response.active;

            QuareriaSettings settings10 = QuareriaSettings.getInstance(((DGMService) serviceHolder.holder).getApplicationContext());
            // A single write persists every field set above, so those assignments have to stay
            // before it.
            settings10.writeSettings();

            if(response.isSuccess()) {
                // A one-item list holding "ALL" (in any case) selects every registered module;
                // otherwise only the listed identifiers are selected. Both paths also require
                // serviceHolder.isVersionSupported to accept the reported server version.
                if(response.items.size() == 1 && ((String) response.items.get(0)).equalsIgnoreCase("ALL")) {
                    for(ModuleBase module : serviceHolder.modules) {
                        if(serviceHolder.isVersionSupported(module.identifier, response.description))
                            modules.add(module.identifier);
                    }
                } else {
                    for (ModuleBase module : serviceHolder.modules)
                        if (response.items.contains(module.identifier) && serviceHolder.isVersionSupported(module.identifier, response.description))
                            modules.add(module.identifier);
                }

                // The counter equals the number of ModuleAuthorization_RQ requests sent below; for
                // example, three permitted modules set it to 3, and three module replies bring it
                // back to 0.
                pendingCount = modules.size();

                for (String moduleName : modules) {
                    // One request goes out per module, each naming a single ModuleID.
                    String buffer = "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>Auth</SourceModule><DestinationModule>AuthorizationManager</DestinationModule><Command>ModuleAuthorization_RQ</Command><Body><ModuleIDs><ModuleID>" + moduleName + "</ModuleID></ModuleIDs></Body></MobileMessage>";
                    ViewUtils.logMessage("sendMessage: ", buffer, "b");
                    DGMService service = (DGMService) serviceHolder.holder;
                    if (service != null)
                        service.sendMessage(buffer);
                }
                // With no permitted modules no reply will come, so the counter returns to -1 and
                // the listener immediately receives a forbidden-access error with code 101.
                if(pendingCount == 0) {
                    pendingCount -= 1;
                    if(hasListener())
                        ((ResponseCallback)listener).onResponse(new ErrorInfo(((DGMService) serviceHolder.holder).getString(R.string.forbidden_access), 101));
                }

                this.authorizationType = response.title;

                // onProgress receives the reply's timestamp whether or not any module requests
                // were sent.
                if(hasListener()) {
                    ((ResponseCallback) listener).onProgress(response.timestamp);
                }
            } else {
                // On failure the listener receives a ServerError built from the reply's
                // description and code.
                this.authorizationType = "";
                if (hasListener())
                    ((ResponseCallback) listener).onResponse(new ServerError(((CommandResponse) message).description, ((CommandResponse) message).code));
            }

            return true;
        } else if(message instanceof TextValue) {
            // The reply's text names the module; if that module exists, it keeps the reply as its
            // command.
            ModuleBase module = this.serviceHolder.getModule(((TextValue) message).text);
            if(module != null)
                module.command = (TextValue)message;
            // A reply that arrives outside a batch notifies the listener at once. Within a batch
            // only the last reply does, and the counter then moves to -1 so that later replies
            // take the immediate path.
            if(this.pendingCount == -1) {
                if (hasListener()) {
                    ((ResponseCallback) listener).onResponse(null);
                }
            } else {
                this.pendingCount -= 1;

                if (this.pendingCount == 0) {
                    this.pendingCount--;
                    if (hasListener()) {
                        ((ResponseCallback) listener).onResponse(null);
                    }
                }
            }

            return true;
        } else if (message instanceof EntryList) {
            EntryList poolUpdate = (EntryList) message;

            QuareriaSettings settings = QuareriaSettings.getInstance(((DGMService) serviceHolder.holder).getApplicationContext());
            // Unlike a client authorization, a pool update always replaces the stored connection
            // data and persists it.
            settings.setCpData(ConnectionDesc.toJsonArray(poolUpdate.entries));

            QuareriaSettings settings2 = QuareriaSettings.getInstance(((DGMService) serviceHolder.holder).getApplicationContext());
            settings2.writeSettings();

            return true;
        }
        return false;
    }

    @Override
    public void reset() {
        // Returns both fields to their starting values, so no batch is left in progress.
        super.reset();
        authorizationType = "";
        pendingCount = -1;
    }
}
