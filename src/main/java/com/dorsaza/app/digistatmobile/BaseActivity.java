/*
 * Binds each screen to the background service and shows the service's connection, session, network
 * and battery events in a top status bar. It also applies the stored language before any resources
 * load. onCreate builds the binding helper and the dialog manager and registers the activity as
 * the helper's listeners. onResume binds, and onPause and onStop unbind. onServiceBound then
 * installs the activity in the service's listener slots, and onServiceUnbound clears them. barView
 * starts null and every bar update first checks hasBarView, so a screen that never sets a bar only
 * gets the logging, snackbars and toasts.
 */
package com.dorsaza.app.digistatmobile;

import app.access.AccessState;
import app.access.BarcodeCallbackHandler;
import app.archive.Logger2;
import app.backpress.ConnectionStatusTask;
import app.backpress.DragCompat;
import app.backpress.InsetsListener;
import app.collections.ViewUtils;
import app.communication.LifecycleObserver2;
import app.dialog.ConfirmCallback;
import app.dialog.DialogManager;
import app.dialog.DialogType;
import app.device.DeviceUtils;
import app.quareria.service.UploadCallback;
import app.error.ErrorInfo;
import app.error.ServerError;
import app.common.CallbackHandler;
import dalrenex.NotchHelper;
import app.prefs.AppPreferences;
import app.service.helper.ConnectionListener;
import app.service.helper.DGMServiceListener;
import app.service.helper.ServiceBindingHelper;
import app.ui.dispatch.TaskDispatcher;
import app.ui.util2.FileUtils;
import app.user.UserRef;
import app.version3.Version;
import core.DomainActions;
import core.DomainItem;
import events.UserEventListener;
import network.BatteryStatus;
import Y3.UserInfo;
import session.UserSessionListener;
import settings.QuareriaSettings;
import app.util.ToastUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule;
import com.dorsaza.app.digistatmobile.receiver.DGMBatteryReceiver;
import com.dorsaza.app.digistatmobile.service.DGMService;
import com.dorsaza.commonlib.ui.UIUtils;
import com.dorsaza.commonlib.ui.UMSBarView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Base activity shared by the application's screens.
 */
@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity implements
		DGMServiceListener,
		ConnectionListener,
		UserSessionListener,
		UploadCallback,
		network.ConnectionListener,
		UserEventListener,
		LifecycleObserver2 {

	public static final int DEFAULT_MODE = 0;

	/** Tag used to mark log messages. */
	private final static String TAG = "BaseActivity";
	
	/** Binds to the service and receives its events. */
	public ServiceBindingHelper serviceHelper = null;
	
	// UI members.
	/** A bar view that is shown at top of the activity. */
	public UMSBarView barView = null;


	/** Helper to apply notch settings to the UI, depending on device. */
	public NotchHelper deviceNotchHelper = null;

	/** Indicates that system is in an unreliable state. */
	public boolean systemUnreliable = false;

	// Popups & dialogs.
	/** Shows dialogs and spinners. */
	public DialogManager connectionHelper = null;
	/** Indicates that anonymizing patient info is on. */
	public boolean anonymized = false;
	/** Patient format received from the service. */
	public TaskDispatcher patientFormat = null;

	/**
	 * Read only in onResume. When true, binding happens only while DGMService reports that it is
	 * running.
	 */
	public boolean wasStopped = false;
	/** Indicates that the application is connected. */
	public boolean connected = false;
	
	/** Server version from the settings. */
	public Version userPrefs = null;
	
	/**
	 * Shows a snackbar, which appears only on large layouts (see showSnackBar), and posts a
	 * status-text task with code 0 to the UI thread. onConnected, refreshViews and onDisconnected
	 * post the same task with codes 1, 2 and 3.
	 */
	@Override
	public void onConnecting() {
		Logger2.verbose(TAG, "onConnecting");
		showSnackBar(getString(R.string.connecting_to_service));
		// Update text
		runOnUiThread(new ConnectionStatusTask(this, 0));
	}

	@Override
	public void onConnected() {
		ViewUtils.logEvent("onConnected: {", getClass().getSimpleName(), "}", TAG);
		// The flag is set before any UI work, and onServiceBound overwrites it with the service's
		// own state.
		connected = true;
		// Show a snackbar.
		showSnackBar(getString(R.string.connected_to_service));
		// Update text
		runOnUiThread(new ConnectionStatusTask(this, 1));
		// The disconnection notice is hidden only if it is currently showing, and any spinner is
		// then hidden asynchronously.
		if (connectionHelper.isDialogActive(DialogType.DISCONNECTION_INFO))
			connectionHelper.hideDialog(DialogType.DISCONNECTION_INFO);
		connectionHelper.hideSpinnerAsync();
	}

	@Override
	public void onReconnecting() {
		// Nothing for now.
	}

	@Override
	public void onDisconnected(ErrorInfo error) {
		ViewUtils.logEvent("onDisconnected: {", getClass().getSimpleName(), "}", TAG);
		// The error is ignored here: a disconnect only clears the flag and updates the status
		// text, with no snackbar.
		connected = false;
		runOnUiThread(new ConnectionStatusTask(this, 3));
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Edge-to-edge is turned on before super.onCreate on API 35 and later. Snackbars get their
		// own insets listener at the same API level in showSnackBar.
		if (Build.VERSION.SDK_INT >= 35) {
			EdgeToEdge.enable(this);
		}
		super.onCreate(savedInstanceState);
		// The notch mode comes from the stored preferences and falls back to 0 when nothing is
		// stored.
		int notchMode = ((SharedPreferences) AppPreferences.getInstance(this).holder).getInt("DeviceNotchMode", 0);
		deviceNotchHelper = new NotchHelper(this, notchMode);
		boolean notchAvailable = deviceNotchHelper.isConfigurationAvailable();
		deviceNotchHelper.setNotchMode(new CallbackHandler(deviceNotchHelper, this, 1, notchAvailable));
		// Initialize members.
		connected = false;
		systemUnreliable = false;
		// The activity registers itself as all three listeners of the binding helper, so the
		// helper's bind, unbind and service callbacks reach this class's overrides.
		serviceHelper = new ServiceBindingHelper(this);
		serviceHelper.serviceListener = this;
		serviceHelper.internalListener = this;
		serviceHelper.baseListener = this;
		connectionHelper = new DialogManager(this);
		// The server version is re-read from the settings each time the activity is created.
		userPrefs = new Version(QuareriaSettings.getInstance(getApplicationContext()).serverVersion);
	}

	@Override
	public void onDestroy() {
        super.onDestroy();
		ViewUtils.logEvent("onDestroy {", getClass().getSimpleName(), "}", TAG);
        // Clearing the helper makes isServiceActive return false from here on, and it stops
        // onResume from binding again.
        serviceHelper = null;
        if (hasBarView()) {
        	// The bar is torn down before the reference is dropped, so hasBarView is false
        	// afterwards.
        	barView.teardown();
        	barView = null;
        }
		if (connectionHelper != null) {
			// Removes every queued message on the dialog manager's handler, so no pending dialog
			// or spinner work runs against a destroyed activity.
			connectionHelper.handler.removeCallbacksAndMessages(null);
			connectionHelper = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger2.verbose(TAG, "onPause {" + getClass().getSimpleName() + "}");
		// The unbind runs only while a helper exists and reports a bound service; onStop repeats
		// the same guarded unbind.
		if (isServiceActive())
			serviceHelper.unbindFromService();
	}

	@Override
	public void onResume() {
		super.onResume();
		ViewUtils.logEvent("onResume {", getClass().getSimpleName(), "}", TAG);
		// Try to bind to service if we are not bound.
		if ((!wasStopped || (wasStopped && DGMService.isServiceRunning)) &&
				serviceHelper != null) {
			// Reached when the activity was never marked stopped, or was stopped while the service
			// is running, and only if the helper still exists. That rules this out after
			// onDestroy.
			if (!isServiceActive())
				serviceHelper.bindToService();
		}
		// Make sure these fields are reset when returning to activity.
		if (hasBarView()) {
			// Returning to the screen clears the unreliable flag, so onStart2 and
			// onReconnectAttempt can open their notices again.
			systemUnreliable = false;
			barView.updateTimeWithCurrentCompactTime();
		}
	}
	
	@Override
	public final void onStop() {
		super.onStop();
		Logger2.verbose(TAG, "onStop {" + getClass().getSimpleName() + "}");
		if (isServiceActive())
			serviceHelper.unbindFromService();
	}

	@Override
	public void onBootstrapCompleted() {
		ViewUtils.logEvent("onBootstrapCompleted: {", getClass().getSimpleName(), "}", TAG);
	}

	@Override
	public void onServiceBound(ErrorInfo error) {
		// Check the error or continue if no error.
		if (error == null) {

			ViewUtils.logEvent("onServiceBound {", getClass().getSimpleName(), "}", TAG);
			// Return if service helper is null.
			ServiceBindingHelper helper = this.serviceHelper;
			// The helper can already be null here when binding completes after onDestroy.
			if (helper == null) {
				Logger2.warn(TAG, "onServiceBound: WARN: service helper is null!");
				return;
			}
			connected = helper.service.isConnected();
			// Register this activity as the service's listener.
			DGMService service = this.serviceHelper.service;
			// Fills every listener slot of the service with this activity; onServiceUnbound clears
			// the same slots plus boundActivity.
			service.activitySlot = this;
			service.fallbackListener = this;
			service.activity = this;
			service.authListener = this;
			service.connectivityListener = this;
			// Authentication is requested only after the slots are filled, so the login callbacks
			// reach this activity.
			service.requestAuthentication();
			if (hasBarView()) {
				// Show info on the ums bar.
				barView.setUser(this.getCurrentUserName());
				barView.setMode(UIUtils.getUMSBarViewMode(this));
				barView.setOperator(DeviceUtils.getCarrierName(this));
				// Battery values come from the receiver's last stored level and charging state;
				// charging maps to status 1, otherwise 0.
				barView.setBatteryLevel(DGMBatteryReceiver.lastLevel);
				barView.setBatteryStatus(DGMBatteryReceiver.charging ? 1 : 0);
				// Update cellular and wifi info
				DGMService boundService = this.serviceHelper.service;
				BatteryStatus networkInfo = boundService.mobileNetworkInfo;
				// With cached mobile info the bar is filled now. Without it the service is asked
				// to check signals, and nothing is shown yet.
				if (networkInfo != null) {
					this.updateCellularStatus(networkInfo);
					// Now update wifi status
					onProgress(this.serviceHelper.service.wifiPowerLevel);
					boolean isBackgroundMode = this.serviceHelper.service.isBackgroundMode();
					if (hasBarView()) {
						if (isBackgroundMode) {
							barView.setWiFiStatus(2);
						} else {
    						barView.setWiFiStatus(3);
						}
					}
				} else {
					boundService.checkNetworkSignals();
				}
				// Now fetch network reliability info
				this.serviceHelper.service.sendReliabilityInfo();
			}

		} else {
			// On a bind error only a log is written; the service's listener slots stay untouched.
			Logger2.error(TAG, String.format("onServiceBound: ERR! %s", error));
		}
	}

	@Override
	public void onServiceBoundCheckConnection() {
		Logger2.verbose(TAG, "onServiceBoundCheckConnection");
	}



	@Override
	public void onServiceUnbound(ErrorInfo error) {
		// Check the error or continue if no error.
		if (error == null) {
			// Get rid of service listeners.
			DGMService service = serviceHelper.service;
			// The slots are cleared only when the unbind reports no error.
			service.boundActivity = null;
			service.activitySlot = null;
			service.fallbackListener = null;
			service.activity = null;
			service.authListener = null;
			service.connectivityListener = null;
		}
	}

	@Override
	public void onNetworkReliabilityChange(long lngLatencyMs, boolean isReliable) {
		Logger2.verbose(TAG, "onNetworkReliabilityChange: isReliable=" + isReliable +
				", lngLatencyMs=" + lngLatencyMs);
	}


	@Override
	public void onEnableAvailabilityChange(boolean isEnableAvailable) {
		Logger2.verbose(TAG, "onEnableAvailabilityChange: {" + getClass().getSimpleName() +
				"} value{" + isEnableAvailable + "}");
	}

	@Override
	public void onLoginCompleted(ErrorInfo error) {
		Logger2.verbose(TAG, String.format("onLoginCompleted: error=%s", error));
		// A successful login refreshes the user name on the bar; a failed one shows the error's
		// formatted message as a toast.
		if (error == null) {
			if (hasBarView()) {
				// The ums bar can potentially show the user from the current session.
				barView.setUser(getCurrentUserName());
			}
		} else {
			String message = error.formatMessage();
			ToastUtils.showToast(this, message);
		}
	}

	@Override
	public void onLogout(ErrorInfo error) {
		Logger2.verbose(TAG, String.format("onLogout: error=%s", error == null ? "null" : error));
		if (hasBarView()) {
			// After a logout, getCurrentUserName normally yields the placeholder text instead of a
			// display name.
			barView.setUser(getCurrentUserName());
		}
	}

	@Override
	public void onUserVerified(UserInfo user, HashMap userSettings, ServerError error) {
		Logger2.verbose(TAG, String.format("onUserVerified: error=%s", error == null ? "null" : error));
	}

	@Override
	public void onUserUpdated(ErrorInfo error) {
		Logger2.verbose(TAG, String.format("onUserUpdated: error=%s", error == null ? "null" : error));
	}

	@Override
	public void onUserBadgeSet(UserRef user, ServerError error) {
		Logger2.verbose(TAG, String.format("onUserBadgeSet: error=%s", error == null ? "null" : error));
	}

	@Override
	public void onUserBadgeRemoved(ServerError error) {
		Logger2.verbose(TAG, String.format("onUserBadgeRemoved: error=%s", error == null ? "null" : error));
	}

	@Override
	public final void onUserUniteAssignmentsReceived(Map userUniteAssignments) {
		Logger2.verbose(TAG, "onUserUniteAssignmentsReceived");
	}

	@Override
	public final void onUserUniteAssignmentsUpdated(Map userUniteAssignments) {
		Logger2.verbose(TAG, "updateUserUniteAssignmentsReceived");
	}

	@Override
	public void onAutomaticLoginCompleted(ServerError error) {
		ViewUtils.logError(error, "onAutomaticLoginCompleted: error=", TAG);
	}

	@Override
	public void onShareModeChange(String strShareMode) {
		Logger2.verbose(TAG, "onShareModeChange: {" + getClass().getSimpleName() +
				"} value{" + strShareMode + "}");
	}

	@Override
	public final void onAutoEnableMyPatientsChange(String value) {
		// Besides logging, this rebuilds the options menu, so menu items are re-evaluated with the
		// new value.
		Logger2.verbose(TAG,
		"onAutoEnableMyPatients: {" + getClass().getSimpleName() +
				"} value{" + value + "}");
		// Update my patients button possibility.
		invalidateOptionsMenu();
	}

	@Override
	public void onAnonymizeStatusChange(boolean bolAnonymize) {
		Logger2.verbose(TAG, "onAnonymizeStatusChange: {" + getClass().getSimpleName() +
				"} bolAnonymize=" + bolAnonymize);
		// The value is only stored here; nothing in this class reads it.
		anonymized = bolAnonymize;
	}

	@Override
	public void onPatientFormatChange() {
		ViewUtils.logEvent("onPatientFormatChange: {", getClass().getSimpleName(), "}", TAG);
		// This needs a bound service, because the helper's service is used without a null check.
		this.patientFormat = serviceHelper.service.dataStore;
	}

	@Override
	public void onShowDISLabelChange(boolean value) {
		Logger2.verbose(TAG, "onShowDISLabelChange: {" + getClass().getSimpleName() +
				"} value {" + value + "}");
	}

	@Override
	public void onDISLabelChange() {
		ViewUtils.logEvent("onDISLabelChange: {", getClass().getSimpleName(), "}", TAG);
	}

    @Override
    public final void attachBaseContext(Context newBase) {
        // Picks the locale from the stored device language, falling back to the system language
        // when it is empty or when parsing throws.
        String languageAppPrefs = AppPreferences.getInstance(newBase)
                                                .getDeviceLanguage();
        Locale locale;
        try {
            if (!TextUtils.isEmpty(languageAppPrefs)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // On API 24 and later the tag is split into language and region: "pt-BR"
                    // becomes "pt_BR", giving Locale("pt", "BR"), while "fr" gives Locale("fr").
                    // Older versions pass the whole string as the language.
                    String normalizedTag = languageAppPrefs.replace("-", "_");
                    String[] parts = normalizedTag.split("_");
                    if (parts.length > 1) {
                        locale = new Locale(parts[0], parts[1]);
                    }
                    else {
                        locale = new Locale(normalizedTag);
                    }
                }
                else {
                    locale = new Locale(languageAppPrefs);
                }
            }
            else {
                languageAppPrefs = DGMApp.getSystemLanguage(newBase);
                locale = new Locale(languageAppPrefs);
            }
        }
        catch (Exception e) {
            // Any exception during parsing lands here and falls back to the system language.
            languageAppPrefs = DGMApp.getSystemLanguage(newBase);
            locale = new Locale(languageAppPrefs);
        }
        Configuration baseConfig = newBase.getResources()
                                          .getConfiguration();
        baseConfig.setLocale(locale);
        // On API 24 and later the single-locale list also becomes the process default and is set
        // on the configuration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            DragCompat.prepareDrag();
            LocaleList localeList = DragCompat.createLocaleList(new Locale[]{locale});
            LocaleList.setDefault(localeList);
            baseConfig.setLocales(localeList);
        }
        Context context = newBase.createConfigurationContext(baseConfig);
        ContextWrapper wrapper = new ContextWrapper(context);
        // The override is applied before super.attachBaseContext, while no resources exist yet;
        // ContextThemeWrapper rejects an override once its resources have been created.
        applyOverrideConfiguration(wrapper.getResources()
                                          .getConfiguration());
        super.attachBaseContext(wrapper);
    }

	public final List<Fragment> getFragments2() {
		FragmentManager fm = getSupportFragmentManager();
		// Returns an empty list when the manager or its fragment list is null. Otherwise it
		// returns the manager's own list.
		List result = new ArrayList();
		if (fm == null) {
			Logger2.error(TAG, "getFragments: FATAL ERROR! getSupportFragmentManager returned null!");
			return result;
		}
		if (fm.getFragments() == null) {
			Logger2.verbose(TAG, "getFragments: WARN: getSupportFragmentManager.getFragments() returned null!");
			return result;
		}
		result = fm.getFragments();
		Logger2.verbose(TAG, String.format(Locale.getDefault(), "getFragments: found %d fragments", result.size()));
		return result;
	}

	public final Fragment getVisibleFragment() {
		// Get the current foreground fragment.
		List fragments = getFragments2();
		// Returns the first non-null visible fragment in the manager's order, or null when none is
		// visible.
		for (Object fragment : fragments) {
			Fragment fr = (Fragment) fragment;
			if (fr != null && fr.isVisible()) {
				return fr;
			}
		}
		return null;
	}

	/**
	 * Shows a snackbar on the screen with given text.
	 *
	 * @param message The message to be shown on the snackbar.
	 * @return True if the snackbar was actually attempted to be shown, False otherwise.
	 */
	public final boolean showSnackBar(String message) {
		// Show a snackbar.
		if (FileUtils.isLargeLayout(getApplicationContext())) {
			// Snackbars appear only on large layouts; on other layouts the method returns false
			// without logging.
			View v = getWindow().getDecorView().findViewById(android.R.id.content);
			if (v != null) {
				// Find the closest suitable parent for the snackbar.
				ViewGroup parentGroup = null;
				// Climbs from the content view through its parents. A CoordinatorLayout is used at
				// once, the content FrameLayout ends the search, and any other FrameLayout met on
				// the way is kept as the fallback.
				do {
					if (v instanceof CoordinatorLayout) {
						parentGroup = (ViewGroup) v;
						break;
					}
					if (v instanceof FrameLayout) {
						if (v.getId() == android.R.id.content) {
							parentGroup = (ViewGroup) v;
							break;
						}
						parentGroup = (ViewGroup) v;
					}
					ViewParent parent = v.getParent();
					if (parent instanceof View) {
						v = (View) parent;
					} else {
						v = null;
					}
				} while (v != null);
				if (parentGroup == null) {
					// Thrown when neither layout type is found anywhere up the chain.
					throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
				}
				Snackbar snackbar = Snackbar.make(parentGroup, message, Snackbar.LENGTH_LONG);
				View snackbarView = snackbar.getView();
				// The text view is looked up by a fixed resource id; when the lookup returns null,
				// the line limit below is skipped.
				TextView textView = (TextView) snackbarView.findViewById(2131297824);
				if (Build.VERSION.SDK_INT >= 35) {
					ViewCompat.setOnApplyWindowInsetsListener(snackbarView, new InsetsListener(0));
				}
				if (textView != null) {
					// Allows up to four lines of message text.
					textView.setMaxLines(4);
				}
				snackbar.show();
				return true;
			}
			Logger2.warn(TAG, "showSnackBar: could not show snackbar!");
		}
		return false;
	}

	@Override
	public void showMessage(String message) {
		ToastUtils.showToast(this, message);
	}

	@Override
	public void onStart2() {
		// The poor-signal notice stays open until onFinished reports a strong signal again.
		if (hasBarView() && !systemUnreliable) {
			barView.openConnectionStatusView(getString(R.string.message_poor_network), R.drawable.ic_refresh_24px);
		}
	}

	@Override
	public final void onFinished() {
		// Uses the same guard, so only onSystemReliable closes the notice opened by
		// onSystemUnreliable.
		if (hasBarView() && !systemUnreliable) {
			barView.closeConnectionStatusView();
		}
	}

	@Override
	public void onProgress(int progress) {
		if (hasBarView()) {
			barView.setWiFiLevel(progress);
			// Any positive level gives status 2, and zero or a negative level gives status 0.
			barView.setWiFiStatus(progress > 0 ? 2 : 0);
		}
	}

	@Override
	public final void onBatteryLevelChange(int chargeValue) {
		Logger2.verbose(TAG, "onBatteryRegular: chargeValue=" + chargeValue);
		if (hasBarView()) {
			barView.setBatteryLevel(chargeValue);
		}
	}

	@Override
	public final void onBatteryLow() {
		if (hasBarView()) {
			// The new level is taken from the receiver's last stored value, because this callback
			// carries none.
			int chargeValue = DGMBatteryReceiver.lastLevel;
			Logger2.debug(TAG, "onBatteryLow: chargeValue=" + chargeValue);
			barView.setBatteryLevel(chargeValue);
		}
	}

	@Override
	public final void onBatteryChargeStatusChange(boolean isCharging) {
		Logger2.debug(TAG, "onBatteryChargeStatusChange: isCharging=" +
				isCharging + ", hasBarView=" + hasBarView());
		if (hasBarView()) {
			int chargeValue = DGMBatteryReceiver.lastLevel;
			barView.setBatteryLevel(chargeValue);
			barView.setBatteryStatus(isCharging ? 1 : 0);
		}
	}

	@Override
	public void updateCellularStatus(BatteryStatus status) {
		if (hasBarView()) {
			// An unavailable network shows status 0 with level -1. A connected network shows
			// status 3, or status 2 when roaming or limited, with level signalLevel × 25, so 3
			// gives 75. A network that is available but not connected leaves the bar unchanged.
			if (status.unavailable) {
				// No cellular signal
				barView.setCellularStatus(0);
				barView.setCellularLevel(-1);
				return;
			}
			if (status.connected) {
				if (!status.roaming && !status.limited) {
					barView.setCellularStatus(3);
					this.barView.setCellularLevel(status.signalLevel * 25);
					return;
				}
				// Roaming or limited service
				barView.setCellularStatus(2);
				this.barView.setCellularLevel(status.signalLevel * 25);
			}
		}
	}

	/**
	 * @return True if this activity has a UMS bar view.
	 */
	public final boolean hasBarView() {
		return this.barView != null;
	}

	public final boolean isServiceActive() {
		ServiceBindingHelper helper = this.serviceHelper;
		// True only when the helper exists and reports a bound service.
		return helper != null && helper.serviceBound;
	}


	public final void startIntentSafely(Intent intent) {
		// A null intent shows a failure toast instead of starting anything.
		if (intent == null)
			ToastUtils.showToast(this, getString(R.string.failed_execute_action));
		else
			startActivity(intent);
	}

	public final void turnOnAlarmBar() {
		Logger2.verbose(TAG, "turnOnAlarmBar: hasBarView=" + hasBarView());
		if (hasBarView()) barView.setAlarmImage();
	}

	public final void turnOffAlarmBar() {
		Logger2.verbose(TAG, "turnOffAlarmBar: hasBarView=" + hasBarView());
		if (hasBarView()) barView.resetAlarms();
	}

	public final void hideKeyboard() {
    	// A focused view is needed for its window token; without one the keyboard is left as it
    	// is.
    	View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (imm != null)
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public final AccessState getMyPatientOptionStatus() {
		// This needs the helper and its service to be set, because both are used without a null
		// check.
		AccessState ret = serviceHelper.service.getMyPatientOptionStatus();
		Logger2.verbose(TAG, "getMyPatientOptionStatus: ret=" + ret);
		return ret;
	}

	public final BarcodeCallbackHandler getMyPatientsMode() {
		BarcodeCallbackHandler ret = serviceHelper.service.getMyPatientsMode();
		Logger2.verbose(TAG, "getMyPatientsMode: ret=" + ret);
		return ret;
	}
	
	public final String getCurrentUserName() {
		String ret = getString(R.string.no_user_dashes);
		// Returns the session's display name when a session exists, otherwise the dashes
		// placeholder.
		return serviceHelper.getUserModule().hasSession() ? serviceHelper.getUserModule().session.displayName : ret;
	}

	@Override
	public final void onSystemUnreliable() {
		Logger2.warn(TAG, "onSystemUnreliable");
		if (hasBarView()) {
			// The flag is set only when a bar exists, so it stays false on screens without one.
			systemUnreliable = true;
			barView.openConnectionStatusView(getString(R.string.will_try_reconnect), R.drawable.ic_refresh_24px);
		} else {
			Logger2.warn(TAG, "onSystemUnreliable: WARN: no ums bar view");
		}
	}

	@Override
	public final void onReconnectAttempt() {
		// Not shown while the unreliable notice is up, which keeps that notice visible.
		if (hasBarView() && !systemUnreliable) {
			barView.openConnectionStatusView(getString(R.string.trying_to_reconnect), R.drawable.ic_refresh_24px);
		}
	}

	/**
	 * Call this method when system is reliable.
	 */
	@Override
	public final void onSystemReliable() {
		Logger2.info(TAG, "onSystemReliable");
		if (hasBarView()) {
			// Clears the flag and closes the notice in one step, so the normal reconnect notices
			// can appear again.
			systemUnreliable = false;
			barView.closeConnectionStatusView();
		}
		else {
			Logger2.info(TAG, "onSystemReliable: WARN: no ums bar view");
		}
	}

	@Override
	public void onEmptyEvent() {
		// nothing for now.
	}

	@Override
	public void onModuleBadgesUpdated()
	{
		// nothing for now.
	}

	@Override
	public void refresh() {
		// Nothing for now.
	}

	public void selectPatient(DomainItem item) {
		Logger2.verbose(TAG, "selectPatient");
		ServiceBindingHelper helper = this.serviceHelper;
		// Only works once the service has started an anonymous request; otherwise a toast reports
		// that the patient mode is not available.
		if (helper.service.anonymousRequestStarted) {
			DomainModule m = helper.getDomainModule();
			// The pending item is set before the subscribers are notified, and it is flushed only
			// after all of them have received it.
			m.pendingItem = item;
			for (Object listener : m.subscriptions) {
				((DomainActions) listener).updateItem(item);
			}
			m.flushPendingItem();
		}
		else {
			ToastUtils.showToast(this, getString(R.string.patient_mode_not_available));
		}
	}

	public final void setActionBarTitle(String subTitle) {
		if (getSupportActionBar() != null)
			getSupportActionBar().setTitle(subTitle);
	}

	public final void showSelectPatientDialog(DomainItem item, ConfirmCallback callback) {
		Logger2.verbose(TAG, "showSelectPatientDialog");
		String message = "";
		// A patient item opens a confirm dialog wired to the callback. Any other item gets an OK
		// dialog, and the callback is never invoked.
		if (item.hasPatient()) {
			message = getString(R.string.dialog_select_patient_message);
			connectionHelper.showConfirmDialog(message, callback);
		}
		else {
			message = getString(R.string.dialog_invalid_patient_message);
			connectionHelper.showOkDialog(message, null);
		}
	}

	@Override
	public void onWebApiConfigurationCompleted() {
		ViewUtils.logEvent("onWebApiConfigurationCompleted: {",getClass().getSimpleName(),"}", TAG);
	}

	/*
	* Tint menu Icons from resources to theme color
	* */
	public final void tintMenuIcons(Menu menu) {
		boolean duhTheme = QuareriaSettings.getInstance(getApplicationContext()).duhTheme;

		// Icons are tinted only when the theme setting in QuareriaSettings is on.
		if (duhTheme) {
			for (int i = 0; i < menu.size(); i++) {
				Drawable drawable = menu.getItem(i).getIcon();
				if (drawable != null) {
					// mutate to avoid affecting other instances of this Drawable
					drawable.mutate();
					// Mutating the drawable first keeps the color filter from spreading to other
					// users of the same icon.
					drawable.setColorFilter(getResources().getColor(R.color.color_acc1_500), PorterDuff.Mode.SRC_ATOP);
				}
			}
		}
	}

	public final void refreshViews() {
		// Posts the status-text task with code 2 to the UI thread.
		runOnUiThread(new ConnectionStatusTask(this, 2));
	}
}
