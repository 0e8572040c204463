/*
 * Holds the CP data string and its own preference file, which QuareriaSettings fills, reads and
 * writes.
 */
package settings;

import app.dialog.ContextHolderBase;

import android.content.Context;
import android.content.SharedPreferences;

public final class CpSettings extends ContextHolderBase
{
    public SharedPreferences prefs;
    public String cpData;

    public CpSettings(Context context)
    {
        super(context);
    }
}
