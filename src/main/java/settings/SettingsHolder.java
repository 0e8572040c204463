package settings;

import app.dialog.ContextHolderBase;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's display preferences on this device, kept in shared preferences.
 */
public final class SettingsHolder extends ContextHolderBase
{
	public static SettingsHolder instance = null;

	public SharedPreferences prefs;
	public int displayPreference;

	/**
	 * Returns the shared preferences holder, reading it on the first call with a non-null context.
	 */
	public static SettingsHolder getInstance(Context context)
	{
		if (instance == null && context != null)
		{
			SettingsHolder holder = new SettingsHolder(context);
			holder.prefs = holder.getContext().getSharedPreferences("DisplaySettings", Context.MODE_PRIVATE);
			holder.displayPreference = holder.prefs.getInt("displayPreference", 0);
			instance = holder;
		}
		return instance;
	}

	public SettingsHolder(Context context)
	{
		super(context);
	}
}
