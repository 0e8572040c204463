package app.ui.util2;

import android.content.Context;
import android.content.SharedPreferences;

import app.dialog.ContextHolderBase;

/**
 * The constructor leaves every field at its Java default value.
 */
public final class SettingsStore extends ContextHolderBase
{
  public SharedPreferences prefs;
  public boolean enabled;
  public int retryCount;
  public int lastVersion;

  public SettingsStore(Context context)
  {
    super(context);
  }

}
