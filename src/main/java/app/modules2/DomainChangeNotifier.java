/*
 * Runnable that calls onComplete on a domain module's domainInfo listener. With kind 0 a missing
 * listener logs a warning, while any other kind skips it silently.
 */
package app.modules2;

import app.archive.Logger2;

import com.dorsaza.app.digistatmobile.module.DGMBaseDomainModule;

public final class DomainChangeNotifier implements Runnable {
    public final DGMBaseDomainModule module;
    public final int kind;

    public DomainChangeNotifier(DGMBaseDomainModule module, int kind) {
        this.kind = kind;
        this.module = module;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // Reads the listener once, so the null check and the call use the same reference.
                ModuleEventListener bed_listener = module.domainInfo;
                if (bed_listener != null) {
                    bed_listener.onComplete();
                } else {
                    Logger2.warn("DGMBaseDomainModule", "onDomainChanged: WARN: no listener attached to the event");
                }
                break;
            default:
                ModuleEventListener current_listener = module.domainInfo;
                if (current_listener != null) {
                    current_listener.onComplete();
                }
                break;
        }
    }
}
