/*
 * Reads the app's managed configuration from the system restrictions service and compares the Url,
 * Host, Port and QuareriaLauncher values with what QuareriaSettings holds. The constructor applies
 * the current restrictions once without reporting, then registers restrictionsReceiver for the
 * restrictions-changed broadcast; release unregisters it. Each apply call works in three steps.
 * First it decides, key by key, whether the value changed and whether it can be applied. Then, if
 * the resolved address or launcher style differs from the stored one, it stores the new values,
 * drops the server connection and schedules a reconnect. Finally, when asked, it reports each
 * changed key through the keyed app states reporter.
 */
package app.restrictions;

import app.dialog.ContextHolderBase;

import app.scan.EventReceiver;

import app.archive.Logger2;

import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.os.Bundle;

import androidx.enterprise.feedback.KeyedAppState;
import androidx.enterprise.feedback.KeyedAppStatesReporter;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.service.DGMService;

import java.util.ArrayList;

import settings.QuareriaSettings;

/**
 * Applies managed-configuration restrictions (Url, Host, Port, QuareriaLauncher) to
 * QuareriaSettings, reconnects when the server address or launcher style changes, and reports each
 * changed key back as a keyed app state.
 */
public final class AppRestrictionsHandler extends ContextHolderBase {

    /**
     * Obtained in the constructor from the restrictions system service; its current bundle feeds
     * the first apply call.
     */
    public RestrictionsManager restrictionsManager = null;
    public KeyedAppStatesReporter statesReporter = null;
    /**
     * Reused batch of KeyedAppState entries. It is cleared at the start of each reporting apply
     * call, so only the latest batch is sent, and it is left untouched when reporting is off.
     */
    public final ArrayList pendingStates = new ArrayList();
    /**
     * Kept as a field so that release can unregister the same instance the constructor registered.
     */
    public final EventReceiver restrictionsReceiver = new EventReceiver(2, this);

    public AppRestrictionsHandler(DGMService dGMService) {
        super((Object) dGMService);
        this.restrictionsManager = (RestrictionsManager) ((DGMService) this.holder).getSystemService("restrictions");
        this.statesReporter = KeyedAppStatesReporter.create(((DGMService) this.holder).getApplicationContext());
        // The first apply passes false, so start-up values are applied without sending app states;
        // it runs before the receiver is registered.
        applyRestrictions(this.restrictionsManager.getApplicationRestrictions(), false);
        IntentFilter intentFilter = new IntentFilter("android.intent.action.APPLICATION_RESTRICTIONS_CHANGED");
        ((DGMService) this.holder).getApplicationContext().registerReceiver(this.restrictionsReceiver, intentFilter);
    }

    @Override // app.dialog.ContextHolderBase
    public final void release() {
        ((DGMService) this.holder).getApplicationContext().unregisterReceiver(this.restrictionsReceiver);
        // The receiver is registered on the application context, so it has to be removed here or
        // it stays registered after this handler is released.
        super.release();
    }

    public final void applyRestrictions(Bundle bundle, boolean reportStates) {
        // A null or empty bundle means no managed configuration. Only the managed flag is cleared;
        // nothing is read, applied or reported, and earlier reported states are neither cleared
        // nor resent.
        if (bundle == null || bundle.isEmpty()) {
            QuareriaSettings.getInstance(((DGMService) this.holder).getApplicationContext()).managed = false;
            return;
        }
        // Any non-empty bundle marks settings as managed, even one that holds none of the four
        // keys read below.
        QuareriaSettings.getInstance(((DGMService) this.holder).getApplicationContext()).managed = true;
        ArrayList arrayList = this.pendingStates;
        if (reportStates) {
            arrayList.clear();
        }
        String url;
        boolean urlChanged;
        boolean urlApplied;
        // Rule for each string key: if absent, the current setting is kept and nothing changes. If it equals
        // the current setting (ignoring case), the current value is kept and marked unchanged. If
        // it differs but is empty, it is marked changed but not applied, and the current value is
        // kept. For example, Url "" against a stored address gives urlChanged true and urlApplied
        // false.
        if (bundle.containsKey("Url")) {
            url = bundle.getString("Url", "");
            if (!url.equalsIgnoreCase(QuareriaSettings.getInstance(((DGMService) this.holder).getApplicationContext()).getServerAddress())) {
                urlChanged = true;
                if (!url.isEmpty()) {
                    urlApplied = true;
                } else {
                    url = QuareriaSettings.getInstance(((DGMService) this.holder).getApplicationContext()).getServerAddress();
                    urlApplied = false;
                }
            } else {
                url = QuareriaSettings.getInstance(((DGMService) this.holder).getApplicationContext()).getServerAddress();
                urlChanged = false;
                urlApplied = false;
            }
        } else {
            url = QuareriaSettings.getInstance(((DGMService) this.holder).getApplicationContext()).getServerAddress();
            urlChanged = false;
            urlApplied = false;
        }
        String host;
        boolean hostChanged;
        boolean hostApplied;
        // Host follows the same rule as Url but is compared with the stored serverIp instead of
        // the server address.
        if (bundle.containsKey("Host")) {
            host = bundle.getString("Host", "");
            if (!host.equalsIgnoreCase(QuareriaSettings.getInstance(((DGMService) this.holder).getApplicationContext()).serverIp)) {
                hostChanged = true;
                if (!host.isEmpty()) {
                    hostApplied = true;
                } else {
                    host = QuareriaSettings.getInstance(((DGMService) this.holder).getApplicationContext()).serverIp;
                    hostApplied = false;
                }
            } else {
                host = QuareriaSettings.getInstance(((DGMService) this.holder).getApplicationContext()).serverIp;
                hostChanged = false;
                hostApplied = false;
            }
        } else {
            host = QuareriaSettings.getInstance(((DGMService) this.holder).getApplicationContext()).serverIp;
            hostChanged = false;
            hostApplied = false;
        }
        int port;
        boolean portChanged;
        boolean portApplied;
        // A Port that is missing or not an int reads as -1. Any value of 0 or less counts as
        // changed but not applied and keeps the stored port. An absent key keeps the stored port.
        if (bundle.containsKey("Port")) {
            port = bundle.getInt("Port", -1);
            if (port != QuareriaSettings.getInstance(((DGMService) this.holder).getApplicationContext()).serverPort) {
                portChanged = true;
                if (port > 0) {
                    portApplied = true;
                } else {
                    port = QuareriaSettings.getInstance(((DGMService) this.holder).getApplicationContext()).serverPort;
                    portApplied = false;
                }
            } else {
                port = QuareriaSettings.getInstance(((DGMService) this.holder).getApplicationContext()).serverPort;
                portChanged = false;
                portApplied = false;
            }
        } else {
            port = QuareriaSettings.getInstance(((DGMService) this.holder).getApplicationContext()).serverPort;
            portChanged = false;
            portApplied = false;
        }
        // Without a Url, an applied Host or Port gives the address as tcp:host:port.
        if (!bundle.containsKey("Url") && (hostApplied || portApplied)) {
            url = String.format("tcp:%s:%d", host, Integer.valueOf(port));
        }
        boolean quareriaLauncher;
        boolean launcherChanged;
        if (bundle.containsKey("QuareriaLauncher")) {
            // While settings are locked, QuareriaLauncher is ignored and the current standalone
            // flag is kept.
            if (QuareriaSettings.getInstance(((DGMService) this.holder).getApplicationContext()).isSettingsLocked()) {
                quareriaLauncher = QuareriaSettings.getInstance(((DGMService) this.holder).getApplicationContext()).isStandalone();
                launcherChanged = false;
            } else {
                // A QuareriaLauncher value that is not a boolean reads as the default, true.
                quareriaLauncher = bundle.getBoolean("QuareriaLauncher", true);
                if (quareriaLauncher != QuareriaSettings.getInstance(((DGMService) this.holder).getApplicationContext()).isStandalone()) {
                    launcherChanged = true;
                } else {
                    quareriaLauncher = QuareriaSettings.getInstance(((DGMService) this.holder).getApplicationContext()).isStandalone();
                    launcherChanged = false;
                }
            }
        } else {
            quareriaLauncher = QuareriaSettings.getInstance(((DGMService) this.holder).getApplicationContext()).isStandalone();
            launcherChanged = false;
        }
        // The per-key flags only decide whether this block runs. The real decision compares the
        // resolved url, host, port and style with the stored settings, so a key that changed but
        // was not applied leaves the address as it is.
        if (urlChanged || hostChanged || portChanged || launcherChanged) {
            DGMService dGMService = (DGMService) this.holder;
            String serverAddress = QuareriaSettings.getInstance(dGMService).getServerAddress();
            String serverIp = QuareriaSettings.getInstance(dGMService).serverIp;
            int serverPort = QuareriaSettings.getInstance(dGMService).serverPort;
            boolean addressChanged;
            // When a stored address exists, it is compared with the resolved url. Otherwise the
            // stored IP is compared with the resolved host, and an empty stored IP always counts
            // as a change. When a Url key is present, the applied address is the Url value and
            // Host matters only through this fallback.
            if (serverAddress != null && !serverAddress.isEmpty()) {
                addressChanged = !serverAddress.equalsIgnoreCase(url);
            } else if (serverIp == null || serverIp.isEmpty()) {
                addressChanged = true;
            } else {
                addressChanged = !serverIp.equalsIgnoreCase(host);
            }
            // A differing port counts as an address change even when the url or host matches.
            if (!addressChanged && serverPort != port) {
                addressChanged = true;
            }
            // Recomputed against stored settings; it agrees with launcherChanged because the
            // launcher value falls back to the stored flag in every other case.
            boolean styleChanged = QuareriaSettings.getInstance(dGMService).isStandalone() != quareriaLauncher;
            if (!styleChanged && !addressChanged) {
                Logger2.info("DGMService", "onEnterpriseConfigurationUpdate: nothing to update!");
            } else {
                Logger2.info("DGMService", String.format("onEnterpriseConfigurationUpdate: updated address: %s, port: %d, url: %s, style: %s", host, Integer.valueOf(port), url, quareriaLauncher ? "Quareria" : "Unite"));
                if (addressChanged) {
                    // If url is empty, the first call stores it and the second replaces it with
                    // the tcp:host:port form built from the resolved host and port.
                    QuareriaSettings.getInstance(dGMService).applyServerUrl(url);
                    if (url == null || url.isEmpty()) {
                        QuareriaSettings.getInstance(dGMService).applyServerUrl(String.format("tcp:%s:%d", host, Integer.valueOf(port)));
                    }
                    // Cleared only on an address change, never on a style-only change.
                    QuareriaSettings.getInstance(dGMService.getApplicationContext()).setCpData("");
                }
                if (styleChanged) {
                    QuareriaSettings.getInstance(dGMService).setStandalone(quareriaLauncher);
                }
                // The disconnect comes before the reconnect is scheduled, so the next connection
                // uses the values just stored; both address and style changes take this path.
                dGMService.disconnectFromDASServer();
                dGMService.scheduleReconnectDefault();
            }
        }
        // Data carries the raw bundle value, not the fallback: an empty Url is reported as empty
        // and a Port that is not an int as -1. Severity 1 is KeyedAppState's info level, used for
        // applied values; 2 is its error level, used for values received but not applied.
        if (reportStates) {
            if (urlChanged) {
                if (urlApplied) {
                    arrayList.add(KeyedAppState.builder().setKey("Url").setSeverity(1).setMessage(((DGMService) this.holder).getString(R.string.applied)).setData(bundle.getString("Url", "")).build());
                } else {
                    arrayList.add(KeyedAppState.builder().setKey("Url").setSeverity(2).setMessage(((DGMService) this.holder).getString(R.string.received)).setData(bundle.getString("Url", "")).build());
                }
            }
            if (hostChanged) {
                if (hostApplied) {
                    arrayList.add(KeyedAppState.builder().setKey("Host").setSeverity(1).setMessage(((DGMService) this.holder).getString(R.string.applied)).setData(bundle.getString("Host", "")).build());
                } else {
                    arrayList.add(KeyedAppState.builder().setKey("Host").setSeverity(2).setMessage(((DGMService) this.holder).getString(R.string.received)).setData(bundle.getString("Host", "")).build());
                }
            }
            if (portChanged) {
                if (portApplied) {
                    arrayList.add(KeyedAppState.builder().setKey("Port").setSeverity(1).setMessage(((DGMService) this.holder).getString(R.string.applied)).setData(String.valueOf(bundle.getInt("Port", -1))).build());
                } else {
                    arrayList.add(KeyedAppState.builder().setKey("Port").setSeverity(2).setMessage(((DGMService) this.holder).getString(R.string.received)).setData(String.valueOf(bundle.getInt("Port", -1))).build());
                }
            }
            // Launcher changes are always reported as applied, since a bundle that arrives while
            // settings are locked never sets launcherChanged.
            if (launcherChanged) {
                arrayList.add(KeyedAppState.builder().setKey("QuareriaLauncher").setSeverity(1).setMessage(((DGMService) this.holder).getString(R.string.applied)).setData(String.valueOf(bundle.getBoolean("QuareriaLauncher", true))).build());
            }
            // Nothing is sent when no key changed, so a bundle matching the stored settings
            // produces no report.
            if (arrayList.isEmpty()) {
                return;
            }
            // The null argument means no result listener is attached.
            this.statesReporter.setStatesImmediate(arrayList, null);
        }
    }
}
