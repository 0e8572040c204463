/*
 * Puts a new domain data map into the cache of the Domain module from the service's module
 * registry, replacing the previous cache. The map is assigned by reference here, so later changes
 * made by the caller show up in the cache. When the registry has no Domain module, both branches
 * do nothing.
 */
package app.service.helper;

import com.dorsaza.app.digistatmobile.modules.domain.DomainModule;
import com.dorsaza.app.digistatmobile.service.DGMService;

import core.DomainActions;

import java.util.ArrayList;
import java.util.LinkedHashMap;

// Stores the domain data on the Domain module; any mode other than 0 also notifies its subscribers.
public final class DomainUpdateTask implements Runnable {

    public final int mode;
    public final DGMService service;
    public final LinkedHashMap domainData;

    public DomainUpdateTask(DGMService service, LinkedHashMap domainData, int mode) {
        this.mode = mode;
        this.service = service;
        this.domainData = domainData;
    }

    @Override
    public final void run() {
        switch (mode) {

            case 0: {
                DomainModule domainModule = (DomainModule) service.moduleRegistry.getModule("Domain");
                if (domainModule != null) {
                    domainModule.cache = domainData;
                }
                break;
            }

            default: {
                DomainModule domainModule = (DomainModule) service.moduleRegistry.getModule("Domain");
                if (domainModule != null) {
                    domainModule.cache = domainData;
                    // Runs after the assignment, so subscribers called here already see the new
                    // cache; the raw list cast expects every subscription entry to implement
                    // DomainActions.
                    for (DomainActions listener : (ArrayList<DomainActions>) (ArrayList) domainModule.subscriptions) {
                        listener.clear2();
                    }
                }
                break;
            }
        }
    }
}
