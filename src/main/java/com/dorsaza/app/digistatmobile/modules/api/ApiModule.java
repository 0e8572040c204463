/*
 * Reports the active modules to the server once bootstrap succeeds, and hands the server's web API
 * configuration back to those modules. After bootstrap it sends an XmlMessage of type 6 listing
 * each active module's identifier. An ApiServicesConfigResponse reply is routed by module name to
 * onWebApiConfiguration, and the bound activity is then told that configuration is complete.
 * Updates to the WebModulesUser setting that carry a non-empty value are forwarded to the active
 * modules that have a command.
 */
package com.dorsaza.app.digistatmobile.modules.api;

import app.archive.Logger2;
import app.message.XmlMessage;
import app.modules2.ModuleBase;
import app.service.helper.DGMServiceListener;
import app.error.ErrorInfo;
import app.settings2.PropertyEntry;
import xml.ParsedMessage;
import moduleinfo.ModuleInfo;
import apiconfig.ApiServicesConfigResponse;

import com.dorsaza.app.digistatmobile.service.DGMService;

import java.util.ArrayList;

public class ApiModule extends ModuleBase {

    @Override
    public void onDestroy() {
    }

    @Override
    public void onBootstrapCompleted(ErrorInfo exception) {
        super.onBootstrapCompleted(exception);
        // Nothing is sent if bootstrap failed or no manager has been attached.
        if (exception != null || serviceHolder == null)
            return;


        ArrayList<ModuleBase> modules = serviceHolder.getActiveModules();
        ArrayList<ModuleInfo> modulesInfo = new ArrayList<>();
        for(ModuleBase module : modules) {
            ModuleInfo moduleInfo = new ModuleInfo();
            // Only the identifier is filled in; the other ModuleInfo fields stay at their
            // defaults.
            moduleInfo.moduleName = module.identifier;
            modulesInfo.add(moduleInfo);
        }

        DGMService context = (DGMService) serviceHolder.holder;
        if(context != null) {

            XmlMessage message = new XmlMessage(6);
            message.items = (ArrayList) modulesInfo;

            context.sendMessageAsync(message.toXml());
        }
    }

    @Override
    public void onDataUpdated(PropertyEntry settingsEntry) {
        Logger2.verbose("ApiModule", "onSystemOptionUpdate: objSysOpt=" + settingsEntry);

        // Only the WebModulesUser setting is forwarded, matched case-insensitively, and only when
        // its value is non-empty.
        if(settingsEntry.name.equalsIgnoreCase("WebModulesUser")) {
            String scope = settingsEntry.value;
            if(scope != null && !scope.isEmpty()) {
                ArrayList<ModuleBase> modules = serviceHolder.getActiveModules();
                for(ModuleBase module : modules)
                    if(module.hasCommand())
                        module.onDataUpdated(settingsEntry);
            }
        }
    }

    @Override
    public boolean receive(ParsedMessage message) {
        Logger2.verbose("ApiModule", "onCommandReceived: "+ message.getClass().getSimpleName());

        // Any other message type returns false, meaning it was not handled here. An
        // ApiServicesConfigResponse returns true even when its service list is null.
        if(message instanceof ApiServicesConfigResponse) {
            ArrayList<ModuleInfo> services = ((ApiServicesConfigResponse) message).services;

            if(services != null && serviceHolder != null) {

                for(ModuleInfo info : services) {
                    // Names that match no registered module are skipped.
                    ModuleBase module = (ModuleBase) serviceHolder.modulesByName.get(info.moduleName);
                    if(module != null)
                        module.onWebApiConfiguration(info);
                }

                // The completion callback fires only when both the service list and the manager
                // exist. The cast assumes the bound activity implements DGMServiceListener.
                Logger2.verbose("ApiModule", "onCommandReceived: webApi configuration completed, notifying service");
                ((DGMServiceListener) ((DGMService) serviceHolder.holder).boundActivity).onWebApiConfigurationCompleted();
            }
        } else
            return false;
        return true;
    }

}
