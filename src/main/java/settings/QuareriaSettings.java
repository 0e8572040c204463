/*
 * Holds the app's settings as public fields, stored in one preference file plus a second file,
 * owned by CpSettings, for the CP data string. getInstance builds one shared instance on the first
 * call that has a non-null context, seeds defaults, picks the initial DUHTheme flag, and then
 * reloadSettings overwrites the fields from storage. Callers change fields directly or through the
 * setters, then persist them with writeSettings (every stored key) or writeConnectionData
 * (connection keys only). isSettingsLocked feeds isStandalone and setStandalone, which force
 * standalone to true while settings are locked.
 */
package settings;

import app.dialog.ContextHolderBase;

import app.archive.Logger2;

import app.device.DeviceUtils;

import util.ToastUtils;

import socket.pool.ConnectionDesc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * Application settings.
 */
public final class QuareriaSettings extends ContextHolderBase
{
	/**
	 * Shared instance, built by getInstance and read again by isSettingsLocked; it stays null
	 * until some call supplies a non-null context.
	 */
	public static QuareriaSettings instance = null;

	public boolean managed;
	public String serverIp; // used only when serverUrl is empty
	public int serverPort; // used only when serverUrl is empty
	public String serverUrl;
	public String authUrl;
	public String apiServerIp;
	public int apiServerPort;
	public boolean standalone;
	public String apkUrl;
	public String deviceId;
	public String serverVersion;
	public boolean serverCdas;
	public boolean clientCdas;
	public int sessionState; // not saved
	public boolean identityValidation;
	/**
	 * Left null by the constructor; getInstance always attaches one, and the CP accessors and
	 * writers check for null before using it.
	 */
	public CpSettings cpSettings;
	public int quareriaProduct;
	public String distributorInfo;
	public boolean duhTheme;
	public int userRightsMode;
	public boolean enableAvailability;
	/** Whether the system navigation bar shows again when a full-screen view closes in kiosk mode. */
	public boolean navigationBarEnabled = true;
	public int authenticationMode;
	public boolean localLoginOnly;
	/** Whether each alarm notification is confirmed to the server with an ack. */
	public boolean ackRequired;

	/**
	 * Main preference file, null until getInstance assigns it, so reloadSettings and both write
	 * methods need an instance built by getInstance rather than by the public constructor.
	 */
	public SharedPreferences prefs;
	
	/**
	 * Returns null while no instance exists and context is null. Once an instance exists the
	 * argument is used only to reattach a context that has gone, and is otherwise ignored.
	 */
	public static QuareriaSettings getInstance(Context context)
	{
		if (instance == null)
		{
			if (context != null)
			{
				QuareriaSettings i = new QuareriaSettings(context);
				i.duhTheme = true;
				i.authUrl = "";
				i.prefs = i.getContext().getSharedPreferences("QuareriaMobileSettings", Context.MODE_PRIVATE);
				i.managed = false;
				i.serverIp = "";
				i.serverPort = 42000;
				i.apiServerIp = "";
				i.apiServerPort = 0;
				i.standalone = true;
				i.apkUrl = "";
				i.deviceId = "";
				// A device id is generated here unless the device is in the Myco family and runs
				// Android 10 (Q) or later, where it stays empty.
				if (!DeviceUtils.isMycoFamily() || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
					i.deviceId = ToastUtils.getDeviceId(i.getContext());
				i.serverVersion = "";
				i.serverCdas = false;
				i.clientCdas = false;
				i.sessionState = -1;
				CpSettings cp = new CpSettings(i.getContext());
				cp.prefs = null;
				cp.cpData = "";
				cp.prefs = cp.getContext().getSharedPreferences("QuareriaMobileCPSettings", Context.MODE_PRIVATE);
				i.cpSettings = cp;
				i.serverUrl = "";
				i.quareriaProduct = 0;
				i.distributorInfo = "";
				i.userRightsMode = 0;
				i.enableAvailability = true;
				i.identityValidation = false;
				// Published before the theme check and reloadSettings, which replace most of the
				// defaults above with stored values or with the same defaults read from prefs.
				instance = i;
				// With no stored flag, the theme defaults to true only when no server version was
				// stored: an empty serverVersion gives true, "5.1" gives false. The choice is
				// saved so later starts read it directly.
				if (instance.prefs.contains("DUHTheme"))
					instance.duhTheme = instance.prefs.getBoolean("DUHTheme", true);
				else
				{
					String serverVersion = instance.prefs.getString("serverVersion", "");
					instance.duhTheme = serverVersion == null || serverVersion.isEmpty();
					SharedPreferences.Editor editor = instance.prefs.edit();
					editor.putBoolean("DUHTheme", instance.duhTheme);
					editor.apply();
				}
				// Loads every stored value, including the DUHTheme flag just written, over the
				// seeded defaults.
				instance.reloadSettings();
			}
		}
		else if (instance.isContextGone())
		{
			if (context != null)
			{
				instance.attachContext(context);
			}
		}

		return instance;
	}
	
	public QuareriaSettings(Context context)
	{
		super(context);
		prefs = null;
		cpSettings = null;
	}

	/**
	 * Returns the server URL, or, when it is empty, the legacy address in the format tcp:ip:port
	 * @return the server address
	 */
	public final String getServerAddress()
	{
		// serverUrl wins when non-empty; else serverUrl "" with serverIp "srv" and port 42000
		// gives "tcp:srv:42000"; if both are empty, serverUrl itself (possibly null) is returned.
		return serverUrl != null && !serverUrl.isEmpty() ? serverUrl : serverIp != null && !serverIp.isEmpty() ? String.format("tcp:%s:%d", serverIp, serverPort) : serverUrl;
	}

	/**
	 * While settings are locked a stored false is reported as true with a warning; the field
	 * itself keeps false.
	 */
	public final boolean isStandalone()
	{
		if (isSettingsLocked() && !standalone)
		{
			Logger2.warn("b", "isStandalone: WARN: value overridden");
			return true;
		}
		return standalone;
	}
	
	public final void setStandalone(boolean value)
	{
		boolean b = value;

		// Locked settings never accept false here; the stored value is coerced to true.
		if (isSettingsLocked() && !value)
		{
			b = true;
			Logger2.warn("b", "setStandalone: WARN: value overridden");
		}

		standalone = b;
	}

	/**
	 * Ignores null, empty and whitespace-only URLs. A parsed type 2 or 3 keeps the URL and copies
	 * its host and port into the legacy fields; type 5 or an unparseable URL keeps the URL and
	 * blanks the legacy address; any other type changes nothing. Nothing is written to storage.
	 */
	public final void applyServerUrl(String url)
	{
		if (url != null && !url.isEmpty())
		{
			boolean hasText = false;
			int length = url.length();
			for (int offset = 0; offset < length;)
			{
				int c = url.codePointAt(offset);
				if (!Character.isWhitespace(c))
				{
					hasText = true;
					break;
				}
				offset += Character.charCount(c);
			}
			if (hasText)
			{
				boolean legacyMode = false;
				boolean clearHost = false;
				ConnectionDesc cd = ConnectionDesc.parseUrl(url);
				if (cd != null)
				{
					// types 3 and 2 carry a host and port, type 5 clears them, any other type changes nothing
					switch (cd.type)
					{
						case 5:
							clearHost = true;
							break;
						case 3:
						case 2:
							legacyMode = true;
							break;
					}
				}
				else
					clearHost = true;
				if (legacyMode)
				{
					// cd is non-null here, because legacyMode is only set inside the branch where
					// parsing succeeded.
					serverUrl = url;
					serverIp = cd.host;
					serverPort = cd.port;
				}
				else if (clearHost)
				{
					serverUrl = url;
					serverIp = "";
					// -1 marks no legacy port; getServerAddress ignores it because serverUrl is
					// non-empty at this point.
					serverPort = -1;
				}
			}
		}
	}
	
	public final boolean isLocalLoginOnly()
	{
		return this.localLoginOnly;
	}

	/**
	 * True everywhere except on Sh1 devices whose DUHTheme flag is false. The flag is read through
	 * getInstance, so it comes from the shared instance, not necessarily from this object.
	 */
	public final boolean isSettingsLocked()
	{
		return !DeviceUtils.isSh1() || getInstance(getContext().getApplicationContext()).duhTheme;
	}

	public final String getDistributorInformation()
	{
		return distributorInfo;
	}

	public final void setDistributorInformation(String value)
	{
		distributorInfo = value;
	}

	/**
	 * Yields an empty string rather than null when no CpSettings is attached; setCpData then drops
	 * the value. Neither method touches storage.
	 */
	public final String getCpData()
	{
		if(cpSettings == null)
			return "";
		return cpSettings.cpData;
	}
	
	public final void setCpData(String value)
	{
		if(cpSettings == null)
			return;
		cpSettings.cpData = value;
	}

	@SuppressWarnings("SameParameterValue")
	public final void setEnableAvailability(boolean value)
	{
		boolean b = value;
		this.enableAvailability = b;
	}
	
	/**
	 * Missing keys fall back to the same defaults getInstance seeds; AuthenticationMode falls back
	 * to -1 and LocalLoginOnly to true, which getInstance does not seed.
	 */
	private void reloadSettings()
	{
		Logger2.verbose("b", "readSettings");
		managed = prefs.getBoolean("managed", false);
		serverIp = prefs.getString("serverIP", "");
		serverPort = prefs.getInt("serverPort", 42000);
		apiServerIp = prefs.getString("apiServerIP", "");
		apiServerPort = prefs.getInt("apiServerPort", 0);
		standalone = prefs.getBoolean("standalone", true);
		apkUrl = prefs.getString("apkurl", "");
		deviceId = prefs.getString("deviceId", "");
		// A stored id that is empty or only whitespace counts as missing.
		boolean isDeviceIdValid = false;
		int length = deviceId.length();
		for (int offset = 0; offset < length;)
		{
			int c = deviceId.codePointAt(offset);
			if (!Character.isWhitespace(c))
			{
				isDeviceIdValid = true;
				break;
			}
			offset += Character.charCount(c);
		}
		// A regenerated id lives only in memory until the next writeSettings. On Myco-family
		// devices at Android 10 or later the blank id is kept.
		if (!isDeviceIdValid)
		{
			if (!DeviceUtils.isMycoFamily() || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
			{
				deviceId = ToastUtils.getDeviceId(getContext());
			}
		}
		serverVersion = prefs.getString("serverVersion", "");
		serverCdas = prefs.getBoolean("serverCDAS", false);
		clientCdas = prefs.getBoolean("clientCDAS", false);
		// CP data comes from its own preference file, not from prefs.
		if(cpSettings != null)
		{
			Logger2.verbose("a", "readSettings");
			cpSettings.cpData = cpSettings.prefs.getString("CPData", "");
		}
		quareriaProduct = prefs.getInt("QuareriaProduct",0);
		distributorInfo = prefs.getString("DistributorInformation","");
		duhTheme = prefs.getBoolean("DUHTheme", true);
		userRightsMode = prefs.getInt("UserRightsMode", 0);
		enableAvailability = prefs.getBoolean("EnableAvailability", true);
		identityValidation = prefs.getBoolean("IdentityValidation", false);
		authenticationMode = prefs.getInt("AuthenticationMode", -1);
		localLoginOnly = prefs.getBoolean("LocalLoginOnly", true);
		ackRequired = prefs.getBoolean("AckRequired", false);
		serverUrl = prefs.getString("serverUrl", "");
		authUrl = prefs.getString("authUrl", "");
	}
	
	/**
	 * Persists only the four connection keys and the CP data, leaving other stored settings as
	 * last written. apply() updates the in-memory preferences at once and writes to disk in the
	 * background.
	 */
	public final void writeConnectionData()
	{
		Logger2.verbose("b", "writeConnectionData");
		SharedPreferences.Editor mySettingsEditor = prefs.edit();
		mySettingsEditor.putString("serverIP", serverIp);
		mySettingsEditor.putInt("serverPort", serverPort);
		mySettingsEditor.putBoolean("standalone", standalone);
		mySettingsEditor.putString("serverUrl", serverUrl);
		mySettingsEditor.apply();
		if(cpSettings != null)
		{
			Logger2.verbose("a", "writeSettings");
			SharedPreferences.Editor cpSettingsEditor = cpSettings.prefs.edit();
			cpSettingsEditor.putString("CPData", cpSettings.cpData);
			cpSettingsEditor.apply();
		}
	}
	
	/**
	 * Writes the settings
	 */
	public final void writeSettings()
	{
		// Writes every field that reloadSettings reads, so a later reload restores them;
		// sessionState is not among them.
		Logger2.verbose("b", "writeSettings");
		SharedPreferences.Editor mySettingsEditor = prefs.edit();
		mySettingsEditor.putBoolean("managed", managed);
		mySettingsEditor.putString("serverIP", serverIp);
		mySettingsEditor.putInt("serverPort", serverPort);
		mySettingsEditor.putString("apiServerIP", apiServerIp);
		mySettingsEditor.putInt("apiServerPort", apiServerPort);
		mySettingsEditor.putBoolean("standalone", standalone);
		mySettingsEditor.putString("apkurl", apkUrl);
		mySettingsEditor.putString("deviceId", deviceId);
		mySettingsEditor.putString("serverVersion", serverVersion);
		mySettingsEditor.putBoolean("serverCDAS", serverCdas);
		mySettingsEditor.putBoolean("clientCDAS", clientCdas);
		mySettingsEditor.putInt("QuareriaProduct", quareriaProduct);
		mySettingsEditor.putString("DistributorInformation", distributorInfo);
		mySettingsEditor.putBoolean("DUHTheme", duhTheme);
		mySettingsEditor.putInt("UserRightsMode", userRightsMode);
		mySettingsEditor.putBoolean("EnableAvailability", enableAvailability);
		mySettingsEditor.putBoolean("IdentityValidation", identityValidation);
		mySettingsEditor.putInt("AuthenticationMode", authenticationMode);
		mySettingsEditor.putBoolean("LocalLoginOnly", localLoginOnly);
		mySettingsEditor.putBoolean("AckRequired", ackRequired);
		mySettingsEditor.putString("serverUrl", serverUrl);
		mySettingsEditor.putString("authUrl", authUrl);
		mySettingsEditor.apply();
		if(cpSettings != null)
		{
			Logger2.verbose("a", "writeSettings");
			SharedPreferences.Editor cpSettingsEditor = cpSettings.prefs.edit();
			cpSettingsEditor.putString("CPData", cpSettings.cpData);
			cpSettingsEditor.apply();
		}
	}
}
