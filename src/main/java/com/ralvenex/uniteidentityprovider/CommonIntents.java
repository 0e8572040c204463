package com.ralvenex.uniteidentityprovider;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.dorsaza.app.digistatmobile.R;
import com.ralvenex.uniteidentityprovider.models.Link;

import java.io.Serializable;
import java.util.List;

/**
 * This class provides intents that start common CSA activities.
 */
public class CommonIntents {

    /**
     * Creates intent for starting the CSA's login activity.
     *
     * @return {@link Intent} that can be used in activity's {@link Activity#startActivityForResult(Intent, int)} or
     * {@link Activity#startActivity(android.content.Intent)} methods or <code>null</code> if CSA login activity is not available.
     */
    public static Intent getLoginActivityIntent(Context context) {
        Intent loginActivityIntent = new Intent();
        loginActivityIntent.setComponent(new ComponentName(Constants.CSA_PACKAGE, Constants.CSA_LOGIN_ACTIVITY));

        // If no activity resolves, an error dialog is shown and null is returned, so callers must
        // check for null before starting it.
        if (!Utils.isActivityAvailable(context, loginActivityIntent)) {
            // Prepare and display the error dialog
            String message = context.getString(R.string.csa_not_installed);
            Utils.showCustomMessageErrorsDialog(context, message, false);

            // Return null - no login activity can be started
            return null;
        }

        return loginActivityIntent;
    }

    /**
     * Creates intent for starting the CSA's main activity.
     *
     * @return {@link Intent} that can be used in activity's {@link Activity#startActivityForResult(Intent, int)} or
     * {@link Activity#startActivity(android.content.Intent)} methods or <code>null</code> if CSA main activity is not available.
     */
    public static Intent getMainActivityIntent(Context context) {
        Intent mainActivityIntent = new Intent();
        mainActivityIntent.setComponent(new ComponentName(Constants.CSA_PACKAGE, Constants.CSA_MAIN_ACTIVITY));
        // An existing main activity instance is brought forward and the activities above it in its
        // task are finished.
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (!Utils.isActivityAvailable(context, mainActivityIntent)) {
            // Prepare and display the error dialog
            String message = context.getString(R.string.csa_not_installed);
            Utils.showCustomMessageErrorsDialog(context, message, false);

            // Return null - no main activity can be started
            return null;
        }

        return mainActivityIntent;
    }

    /**
     * Creates intent for starting the CSA's main activity with executing the log out operation.
     *
     * @return {@link Intent} that can be used in activity's {@link Activity#startActivityForResult(Intent, int)} or
     * {@link Activity#startActivity(android.content.Intent)} methods or <code>null</code> if CSA main activity is not available.
     */
    public static Intent getMainActivityWithLogoutIntent(Context context) {
        Intent mainActivityIntent = new Intent();
        mainActivityIntent.setComponent(new ComponentName(Constants.CSA_PACKAGE, Constants.CSA_MAIN_ACTIVITY));
        // Unlike the plain main intent, no CLEAR_TOP flag is set here. Only the logout extra is
        // added.
        mainActivityIntent.putExtra(Constants.PERFORM_LOGOUT_ACTION, true);

        if (!Utils.isActivityAvailable(context, mainActivityIntent)) {
            // Prepare and display the error dialog
            String message = context.getString(R.string.csa_not_installed);
            Utils.showCustomMessageErrorsDialog(context, message, false);

            // Return null - no main activity can be started
            return null;
        }

        return mainActivityIntent;
    }

    /**
     * Prepare sharing intent with set of information. Should be used if launching the share dialog should be handled by external logic.
     *
     * @param shareIntent        The {@link Intent} for sharing alert.
     * @param localImageFileURI  The local storage image file {@link Uri}.
     * @param listOfApplications The current user applications intent {@link List<Link>}.
     * @return The prepared for launch created {@link Intent}.
     */
    public static Intent prepareShareIntent(Intent shareIntent, Uri localImageFileURI, List<Link> listOfApplications) {
        // The passed intent is changed in place and returned, not copied.
        shareIntent.setAction(Constants.SHARE_ACTION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, localImageFileURI);
        shareIntent.setType(Constants.IMAGE_PNG);
        Bundle bundle = new Bundle();
        // The cast throws ClassCastException if the list implementation is not Serializable.
        bundle.putSerializable(Constants.EXTRA_APP_URI, (Serializable) listOfApplications);
        shareIntent.putExtra(Constants.EXTRA_BUNDLE, bundle);
        // Putting the URI in ClipData lets the grant flags below cover it. Those flags apply to
        // data and ClipData URIs, not to EXTRA_STREAM.
        ClipData clip = ClipData.newRawUri("", localImageFileURI);
        shareIntent.setClipData(clip);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return shareIntent;
    }

    /**
     * Opens the Android chooser for sharing an alert. Collects the data if provided and passes it to the chosen application.
     *
     * @param context            The context of the source Activity.
     * @param localImageFileURI  The local storage image file {@link Uri}.
     * @param listOfApplications The current user applications intent {@link List<Link>}.
     * @param textMessageBody    The string representation of the message.
     * @param senderTitle        The entity name of the received message to be parsed fetched in shared_from = "" string resource.
     */
    public static void shareAlert(final Context context, final Uri localImageFileURI,
                                  final List<Link> listOfApplications, final String textMessageBody, final String senderTitle) {
        final Intent sendIntent = new Intent();
        final Intent intent = CommonIntents.prepareShareIntent(sendIntent, localImageFileURI, listOfApplications);

        String title = context.getString(R.string.shared_from, senderTitle);

        // The text extra is added only for a non-null, non-empty body.
        if (!TextUtils.isEmpty(textMessageBody) && !textMessageBody.contentEquals("")) {
            intent.putExtra(Intent.EXTRA_TEXT, textMessageBody);
        }
        intent.putExtra(Constants.EXTRA_TITLE, title);
        Intent shareIntent = Intent.createChooser(intent, context.getString(R.string.forward_alert));

        // The inner intent is resolved, not the chooser. If no app handles the share action for
        // PNG images, nothing starts and no error is shown.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(shareIntent);
        }
    }

    /**
     * Adds the calling component to the login intent and starts the login activity for result.
     *
     * @param context - calling context
     */
    public static void startLoginActivityForResult(Activity context) {
        Intent loginIntent = CommonIntents.getLoginActivityIntent(context);
        if (loginIntent != null) {
            // Identifies the calling activity by its package and canonical class name.
            ComponentName callingComponent = new ComponentName(context.getBaseContext().getPackageName(), context.getClass().getCanonicalName());
            loginIntent.putExtra(Constants.EXTRA_CALLING_COMPONENT, callingComponent);
            // When the check passes, the login runs in a new task and no result comes back.
            // Otherwise the result arrives in onActivityResult under CSA_LOGIN_REQUEST_CODE.
            if (Utils.hasFeature(context.getApplicationContext(), Constants.CSA_PACKAGE, Constants.ZENVOVO_MINIMUM_SUPPORTED_VERSION)) {
                // setFlags replaces any existing flags. NEW_TASK is needed to start an activity
                // from a non-Activity context such as the base context.
                loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.getBaseContext().startActivity(loginIntent);
            } else {
                context.startActivityForResult(loginIntent, Constants.CSA_LOGIN_REQUEST_CODE);
            }
        }
    }
}
