/*
 * Asks the server for the latest APK version once bootstrap succeeds, and turns the answer into
 * update state, a local manifest file and a notification. onBootstrapCompleted sends the request.
 * receive later gets the parsed response and compares the server version with the installed
 * version code. A newer version is stored in appVersions and flags updatePending. deleteApk and
 * isApkDownloaded then read that stored version to find the APK path. Results reach the attached
 * listener through an InstallerTask posted to the main thread.
 */
package com.dorsaza.app.digistatmobile.modules.installer;

import app.lazy.CacheClearPolicy;

import app.modules.ModuleManager;

import app.archive.Logger2;

import app.modules2.ModuleBase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dorsaza.app.digistatmobile.service.DGMService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;

import app.util3.AppUtils;

import app.ui.util2.FileUtils;

import xml.ParsedMessage;

import app.settings3.SessionSettings;

import app.error.ErrorInfo;
import app.error.ServerError;

import app.notification4.BaseNotificationHelper;

import app.installer.InstallerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class InstallerModule extends ModuleBase
{
    public static final int        NO_VERSION = 0;

    /**
     * Maps an application name to the newer server version code. receive fills it only when an
     * update is available, and reset empties it. deleteApk and isApkDownloaded read it under one
     * fixed application key, so they find nothing until a response with that name has arrived.
     */
    public final HashMap           appVersions;
    /**
     * Gets the APK directory in setServiceHolder, and onBootstrapCompleted triggers shouldClear on
     * it.
     */
    public final CacheClearPolicy  updateScheduler;

    /**
     * Set by receive from the latest successful response that carries a non-empty application
     * name. It is kept across error responses and decides whether the update notification is
     * cleared.
     */
    public boolean                 updatePending;

    public InstallerModule()
    {
        super();

        appVersions = new HashMap();
        updateScheduler = new CacheClearPolicy();
        updatePending = false;
    }

    @Override
    public void onBootstrapCompleted(ErrorInfo errorInfo)
    {
        // The base class runs first so its bootstrap bookkeeping is done before the request below
        // is sent.
        super.onBootstrapCompleted(errorInfo);

        // On a failed bootstrap nothing is scheduled and no version request is sent.
        if (errorInfo == null)
        {
            // shouldClear is skipped while the scheduler reports itself busy, so a run already in
            // progress is not started twice.
            if ((updateScheduler != null) && !updateScheduler.busy)
            {
                updateScheduler.shouldClear(0L, 0L, 172800L);
            }

            DGMService service = (DGMService) serviceHolder.holder;
            // The request goes out only if an "Installer" module is registered in the service's
            // registry.
            InstallerModule module = (InstallerModule) service.moduleRegistry.getModule("Installer");

            if (module != null)
            {
                // The request names Installer as source and FileManager as destination, so the
                // GetLatestApkVersion_RS answer is routed back to InstallerParser and then to
                // receive here.
                String msg = "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>Installer</SourceModule><DestinationModule>FileManager</DestinationModule><Command>GetLatestApkVersion_RQ</Command><Body><App>DIGISTATMOBILE</App></Body></MobileMessage>";

                service.sendMessageAsync(msg);
            }
        }
    }

    @Override
    public void reset()
    {
        super.reset();

        // Forgets any known server version, so deleteApk and isApkDownloaded return early until
        // the next response.
        appVersions.clear();
        updatePending = false;
    }

    @Override
    public void onServiceUnbound(DGMService service)
    {
        // receive posts its InstallerTask only while this listener is non-null.
        this.listener = service;
    }

    @Override
    public void setServiceHolder(ModuleManager moduleManager)
    {
        // serviceHolder must be set before anything reads serviceHolder.holder. The scheduler is
        // initialised with the APK directory of the service's application context.
        this.serviceHolder = moduleManager;

        DGMService service = (DGMService) moduleManager.holder;
        String apkDir = AppUtils.getApkDirectory(service.getApplicationContext());

        // The directory comes from the service's application context, so serviceHolder.holder must
        // already be a DGMService when this runs.
        updateScheduler.addDirectory(apkDir);
    }

    /**
     * Removes the downloaded APK for the stored server version. It only logs when there is no
     * stored version or the version is not above NO_VERSION. For example, a stored version of 42
     * builds the APK path for version "42" and logs whether deleteFileUri succeeded.
     */
    public void deleteApk()
    {
        Logger2.debug("InstallerModule", "deleteAPK: DIGISTATMOBILE");

        if (!appVersions.containsKey("DIGISTATMOBILE"))
        {
            Logger2.verbose("InstallerModule", "deleteAPK: no applicationName in map");
            return;
        }

        // The raw map returns Object, and the cast unboxes the Integer that receive stored.
        int versionCode = (int) appVersions.get("DIGISTATMOBILE");

        if (versionCode <= NO_VERSION)
        {
            Logger2.verbose("InstallerModule", "deleteAPK: no proper version on server");
            return;
        }

        DGMService service = (DGMService) serviceHolder.holder;
        Context context = service.getApplicationContext();
        String file = AppUtils.getApkPath(context, "DIGISTATMOBILE", String.valueOf(versionCode));
        boolean ret = AppUtils.deleteFileUri(context, file);

        Logger2.debug("InstallerModule", "deleteAPK: ret=" + ret);
    }

    /**
     * Reports true only when a server version above NO_VERSION is stored and a file exists at its
     * APK path. A missing key or a zero or negative version gives false without touching the file
     * system.
     */
    public boolean isApkDownloaded()
    {
        if (appVersions.containsKey("DIGISTATMOBILE"))
        {
            int versionCode = (int) appVersions.get("DIGISTATMOBILE");

            if (versionCode <= NO_VERSION) return false;

            DGMService service = (DGMService) serviceHolder.holder;
            Context context = service.getApplicationContext();
            File file = new File(AppUtils.getApkPath(context, "DIGISTATMOBILE", String.valueOf(versionCode)));

            return file.exists();
        }

        return false;
    }

    /**
     * Handles the response that InstallerParser builds. Any other message type returns false, so
     * the caller can try another handler.
     */
    @Override
    public boolean receive(ParsedMessage command)
    {
        Logger2.verbose("InstallerModule", String.format("onCommandReceived: %s", command));

        if (command instanceof SessionSettings)
        {
            boolean isUpdateAvailable = false;
            SessionSettings response = (SessionSettings) command;
            // Captured before updatePending can change, so InstallerTask can compare the previous
            // flag with the new one.
            boolean oldUpdatePending = updatePending;
            ServerError serverError = null;
            // -1 marks "no usable server version". It stays -1 when the server ID is empty or not
            // numeric.
            int serverVersion = -1;

            if (response.isSuccess())
            {
                String applicationName = response.name;
                DGMService service = (DGMService) serviceHolder.holder;
                Context context = service.getApplicationContext();
                // The installed version code of this app, compared below with the server's.
                int versionCode = (int) FileUtils.getVersionCode(context);
                String versionCodeStr = response.lastId;
                // parsed is false for a null or empty ID, and Integer.valueOf is then not
                // attempted.
                boolean parsed = ((versionCodeStr == null) || versionCodeStr.isEmpty() ? false : true);

                try
                {
                    // A non-numeric ID makes Integer.valueOf throw NumberFormatException. The
                    // catch below handles it and serverVersion stays -1. Example: installed 40 and
                    // ID "42" give serverVersion 42, which takes the update branch.
                    serverVersion = (parsed ? Integer.valueOf(((SessionSettings) command).lastId) : -1);
                    if ((serverVersion != -1) && (versionCode < serverVersion))
                    {
                        service = (DGMService) serviceHolder.holder;
                        context = service.getApplicationContext();

                        File file = new File(AppUtils.getManifestPath(context, applicationName, String.valueOf(serverVersion)));

                        // The manifest is written only when none exists yet for this server
                        // version, so repeated responses for the same version do not rewrite it.
                        if (!file.exists())
                        {
                            String appname = ((SessionSettings) command).name;
                            String version = ((SessionSettings) command).lastId;
                            // The parser stores the Size element in priority and the md5 element
                            // in note, so these fields carry size and checksum here.
                            String size = ((SessionSettings) command).priority;
                            String md5 = ((SessionSettings) command).note;

                            service = (DGMService) serviceHolder.holder;
                            context = service.getApplicationContext();

                            try
                            {
                                File apkFile = AppUtils.createApkManifestFile(context, appname, version);
                                JSONObject obj = new JSONObject();

                                try
                                {
                                    obj.put("name", appname);
                                    obj.put("version", version);
                                    obj.put("size", size);
                                    obj.put("md5", md5);
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }

                                // finally closes the writer even if write throws. The outer catch
                                // then still sees the exception.
                                BufferedWriter bw = new BufferedWriter(new FileWriter(apkFile));

                                try
                                {
                                    bw.write(obj.toString());
                                }
                                finally
                                {
                                    bw.close();
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                // Removes the manifest path after any failure, so a later response
                                // for the same version tries to write it again.
                                file.delete();
                            }
                        }

                        service = (DGMService) serviceHolder.holder;
                        BaseNotificationHelper notificationHelper = service.alarmNotifier;
                        // The notification text is read from the app's string resources through
                        // the helper's context.
                        String notificationMessage = notificationHelper.getContext().getString(2131952370);

                        // The notification is raised for every response with a newer version,
                        // whether or not the manifest was just written.
                        notificationHelper.createApkUpdateNotification(notificationMessage);
                    }
                }
                catch (Exception e2)
                {
                    e2.printStackTrace();
                }

                // Recomputed outside the try so a parse failure still yields a defined result.
                // With serverVersion -1, versionCode < -1 is false, so no update is reported.
                isUpdateAvailable = (versionCode < serverVersion);

                // A response without an application name leaves updatePending and appVersions as
                // they were.
                if ((applicationName != null) && !applicationName.isEmpty())
                {
                    updatePending = isUpdateAvailable;

                    if (isUpdateAvailable)
                    {
                        appVersions.put(applicationName, serverVersion);
                    }
                }

                serverError = null;
            }
            else
            {
                // In the error branch updatePending keeps its previous value, and the ServerError
                // is passed on to the listener.
                String errDesc = response.errorDesc;
                int errorCode = response.errorCode;
                ServerError err = new ServerError(errDesc, errorCode);

                serverError = err;
            }

            // The update notification is cleared whenever no update is pending, including after an
            // error if none was pending before.
            if (!updatePending)
            {
                DGMService service = (DGMService) serviceHolder.holder;
                BaseNotificationHelper notificationHelper = service.alarmNotifier;

                notificationHelper.clearApkUpdateNotification();
            }

            if (listener != null)
            {
                // The InstallerTask runs on the main thread, so listener callbacks do not run on
                // the thread that delivered the message.
                Handler handler = new Handler(Looper.getMainLooper());
                InstallerTask task = new InstallerTask(this, isUpdateAvailable, serverVersion, oldUpdatePending, serverError);

                handler.post(task);
            }
            else
            {
                Logger2.warn("InstallerModule", "onCommandReceived:GetLatestApkVersionRS: WARN: no listener attached");
            }

            // Returns true for every response of this type, success or error, to mark the message
            // as consumed.
            return true;
        }
        else
        {
            return false;
        }
    }
}
