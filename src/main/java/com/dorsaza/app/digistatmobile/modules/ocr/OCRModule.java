/*
 * Launches an external OCR capture activity and turns its returned Intent into a CommandDispatcher
 * of parameter readings. It also tracks the temperature scale that is sent with each launch.
 * onBootstrapCompleted must run first, because it creates the preferences holding
 * OUTPUT_CACHE_DIR, which startOcrCapture reads as the capture folder, and it checks whether that
 * folder is due for cleanup. onDataUpdated keeps tempScale in step with the TemperatureScale
 * setting, and buildOcrIntent writes that value into the intent. The activity's result goes to
 * parseOcrResult, which maps each parameter id to a ParameterResult.
 */
package com.dorsaza.app.digistatmobile.modules.ocr;

import app.archive.Logger2;

import app.dispatch2.CommandDispatcher;

import app.error.ErrorInfo;

import app.lazy.CacheClearPolicy;

import helpers.LogHelper;

import xml.ParsedMessage;

import app.model.parameter.ParameterResult;

import app.modules2.ModuleBase;

import app.prefs.AppPreferences;

import app.settings2.PropertyEntry;

import app.ui.util2.FileUtils;

import app.version3.TemperatureUnit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.service.DGMService;

import java.io.File;
import java.util.HashMap;

public class OCRModule extends ModuleBase
{
    /**
     * Stays Celsius until a TemperatureScale setting arrives; its numeric value is what
     * buildOcrIntent sends as the scale extra.
     */
    public TemperatureUnit tempScale = TemperatureUnit.CELSIUS;

    /**
     * Null until onBootstrapCompleted creates it, unless assigned from outside; startOcrCapture
     * reads the capture folder from it.
     */
    public AppPreferences     preferences;
    public CacheClearPolicy   cacheCleaner;

    //-------------------------------------------------------------------------------------------
    //                                        P U B L I C    M E T H O D S
    //-------------------------------------------------------------------------------------------

    /**
     * Starts OCR capture activity for specified device.
     */
    public final boolean startOcrCapture(Fragment fragment, int groupId)
    {
        boolean ok = true;

        // Any failure here is logged and turned into a false return instead of propagating,
        // including a null preferences before bootstrap or a FileProvider error while building the
        // intent.
        try
        {
            // Configure OCR engine parameters
            String destination = preferences.getStringPref("OUTPUT_CACHE_DIR");
            Intent intent = buildOcrIntent(getContext(), destination, groupId, tempScale.value);
            // Request code given to startActivityForResult; the fragment's result callback
            // receives the same value, so it must match what the caller checks there.
            int    code   = 49374;

            // Open camera capture window
            fragment.startActivityForResult(intent, code);
        }
        catch (Exception e)
        {
            ok = false;
            Logger2.error("OCRModule", e.getMessage());
        }

        return ok;
    }

    /**
     * Creates OCR engine starter intent using specified parameters.
     */
    public static Intent buildOcrIntent(Context context,
                                        String destinationDir,
                                        int    groupId,
                                        int    tempScale)
    {
        final String actionAttrValue   = "com.dorsaza.app.quareria.ocr.ACTION_OCR";

        final String attrDeviceId      = "dgocrdevice";
        final String attrTempScale     = "dgocrtempscale";
        // Target file name of temporary capture file
        final String attrCaptureSave   = "dgocrsaveimage";

        final String PROVIDER          = "com.dorsaza.app.digistatmobile.provider.DGMFileProvider";

        Intent intent = new Intent();

        // Configure intent
        intent.setAction(actionAttrValue);
        // groupId travels under the device extra, and tempScale is the numeric value of the
        // TemperatureUnit.
        intent.putExtra(attrDeviceId, groupId);
        intent.putExtra(attrTempScale, tempScale);

        // Prepare temporary storage for capture
        File saveDirectory = new File(destinationDir);
        // mkdir creates only the last folder level and its result is not checked; an existing
        // folder is fine.
        saveDirectory.mkdir();

        File file = new File(saveDirectory,"OCR.jpg");

        // A leftover capture is deleted so an image from an earlier capture is not left at the
        // target path.
        if (file.exists())
            file.delete();

        // Specify destination url
        Uri uri = FileProvider.getUriForFile(context, PROVIDER, file);
        // The capture runs in the package named here, so it needs read and write access to the
        // content URI, which is passed as a string extra rather than a file path.
        context.grantUriPermission("com.dorsaza.app.digistatocr", uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(attrCaptureSave, uri.toString());

        return intent;
    }

    /**
     * Builds result command from OCR activity result; null if result is missing or inconsistent.
     */
    public static CommandDispatcher parseOcrResult(Intent result)
    {
        // Built before the extras are checked; it is replaced by null on each rejecting branch
        // below.
        CommandDispatcher command = new CommandDispatcher(1);

        command.receivers = new HashMap<>();

        // OCR Module Names
        final String attrParameterIds        = "dgocrids";
        final String attrParameterResults    = "dgocrresult";

        if (result.hasExtra(attrParameterIds) && result.hasExtra(attrParameterResults))
        {
            String ids   = result.getStringExtra(attrParameterIds);
            String real  = result.getStringExtra(attrParameterResults);

            if ((real != null) && (ids != null))
            {
                // Ids are split dropping trailing empty pieces, values with limit -1 keeping them,
                // so an empty last reading still counts: ids "5|7" with results "36.6|" give
                // values ["36.6", ""], two against two.
                String[] parIds  = ids.split("\\|");
                String[] values  = real.split("\\|", -1);

                // A count mismatch rejects the whole result, because readings are paired with ids
                // by position.
                if (parIds.length == values.length)
                {
                    for (int idx = 0; idx < parIds.length; ++idx)
                    {
                        // A bad id or reading skips only that pair with a warning; the remaining
                        // pairs are still added.
                        try
                        {
                            int parameterId = Integer.parseInt(parIds[idx]);

                            ParameterResult entry = new ParameterResult();

                            entry.parameterId     = null;
                            entry.confidenceLevel = null;
                            entry.value           = null;

                            entry.parameterId = parameterId;

                            // In the example, id 5 gets value 36.6 at confidence 100, while id 7
                            // keeps a null value at confidence 0.
                            if (!values[idx].isEmpty())
                            {
                                entry.value = Float.parseFloat(values[idx]);
                                // A supplied value gets full confidence
                                entry.confidenceLevel = 100;
                            }
                            else
                                entry.confidenceLevel = 0;

                            // Keyed by parameter id, so a repeated id keeps the later pair.
                            command.receivers.put(parameterId, entry);
                        }
                        catch (Exception e)
                        {
                            LogHelper.warn("parseOCRResult: WARN: ", e.getMessage(), "OCRModule");
                        }
                    }
                }
                else
                    command = null;
            }
            else
                command = null;
        }
        else
            command = null;

        return command;
    }

    @Override
    public final void onDataUpdated(@NonNull PropertyEntry entry)
    {
        // The setting name is matched without regard to case; other entries are ignored.
        if (entry.name.equalsIgnoreCase("TemperatureScale"))
        {
            if ((entry.value != null) && (!entry.value.isEmpty()))
            {
                // 0 -> Celsius; 1 -> Fahrenheit; any other -> disabled
                TemperatureUnit scale = TemperatureUnit.CELSIUS;

                try
                {
                    // Example: "1" gives Fahrenheit, "2" gives disabled, and "abc" throws, is
                    // logged and leaves Celsius.
                    int code = Integer.parseInt(entry.value);

                    if (code != 0)
                        scale = code != 1 ? TemperatureUnit.DISABLED : TemperatureUnit.FAHRENHEIT;
                }
                catch (Exception e)
                {
                    Logger2.error(TemperatureUnit.TAG, e.getMessage());
                }

                this.tempScale = scale;
            }
            else
            {
                // A null or empty value also resets the scale to Celsius.
                this.tempScale = TemperatureUnit.CELSIUS;
                Logger2.verbose("OCRModule", "Empty sysopt: "+ entry.name);
            }
        }
    }

    @Override
    public final void onBootstrapCompleted(ErrorInfo errorInfo)
    {
        super.onBootstrapCompleted(errorInfo);

        Context context = ((DGMService) serviceHolder.holder).getApplicationContext();

        // Ensure preferences are hold on memory
        if (preferences == null)
        {
            // Created only while null, so the cache folder path is stored once and a later
            // bootstrap keeps the first path.
            preferences = new AppPreferences(context, "OCRPreferences");
            preferences.putStringPref("OUTPUT_CACHE_DIR", FileUtils.getCacheFolder(context, context.getString(R.string.PATH_CACHE)));
        }

        // Create cache cleaner
        cacheCleaner = new CacheClearPolicy();

        // Set target directory
        cacheCleaner.addDirectory(preferences.getStringPref("OUTPUT_CACHE_DIR"));

        // Initiate cache clear and remember its time (in seconds)
        if (!cacheCleaner.busy
                && cacheCleaner.shouldClear(((SharedPreferences) preferences.holder).getLong("LAST_CACHE_CLEANUP", -1),
                                            ((SharedPreferences) preferences.holder).getInt("MINIMUM_CACHE_FILE_LIFETIME", 86400),
                                            ((SharedPreferences) preferences.holder).getInt("MAXIMUM_CACHE_FILE_LIFETIME", 172800)))
        {
            // Reached only when the cleaner is not busy and shouldClear accepts the last cleanup
            // time (-1 if none stored) and the lifetimes, which default to 86400 s (one day) and
            // 172800 s (two days).
            SharedPreferences.Editor editor = ((SharedPreferences) preferences.holder).edit();
            // Stored in seconds since the epoch under the same key that is read as the last
            // cleanup time above.
            editor.putLong("LAST_CACHE_CLEANUP", System.currentTimeMillis() / 1000);
            editor.apply();
        }
    }

    @Override
    public final void onServiceUnbound(DGMService service)
    {
    }

    @Override
    public final boolean receive(ParsedMessage message)
    {
        Logger2.verbose("OCRModule", String.format("onCommandReceived: %s", message));

        // Returns false for every message, so this module consumes none.
        return false;
    }

}
