/*
 * Renders a home-screen widget that shows the logged user and the current patient, and sends taps
 * on it to the login, main or patient-search screens. Data intents arrive in handleDataChange,
 * which stores the login state and names in static fields and then calls onUpdate. onUpdate
 * redraws every widget of this class from those fields, choosing a compact or large layout and a
 * light or dark palette. onWidgetClick reads the same static fields to pick a screen. onEnabled
 * schedules a delayed update, and a provider that is not yet initialized shows no body content
 * until a later update.
 */
package com.dorsaza.app.digistatmobile.widget.user;

import app.widget.DGMWidgetManager;

import app.widget2.WidgetUpdateTask;

import app.archive.Logger2;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.dorsaza.app.digistatmobile.BaseMainActivity;
import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.mypatients.MyPatientsActivity;
import com.dorsaza.app.digistatmobile.widget.base.DGMAppWidgetProvider;
import com.dorsaza.app.digistatmobile.widget.base.DGMRemoteView;

import app.motion.MotionUtils;

import app.util.ToastUtils;

import java.util.Arrays;
import java.util.Locale;

import settings.QuareriaSettings;

public class LoginWidgetProvider extends DGMAppWidgetProvider {
    public static final String TAG = "LoginWidgetProvider";

    /**
     * These are static, so the values outlive the provider instances Android creates for each
     * broadcast. They hold the last data intent's values for the life of the process and start as
     * logged out with no names.
     */
    public static boolean isUserLogged = false;
    public static String userName = null;
    public static String patientName = null;

    public LoginWidgetProvider() {
        super();
    }

    @Override
    public final void handleDataChange(Intent intent, Context context, int appWidgetId) {
        super.handleDataChange(intent, context, appWidgetId);

        // An extra missing from the intent gives false for the flag and null for the names.
        isUserLogged = intent.getBooleanExtra(".Widget_isUserLogged", false);
        userName = intent.getStringExtra(".Widget_UserName");
        patientName = intent.getStringExtra(".Widget_PatinetName");

        Logger2.verbose(TAG, String.format(Locale.getDefault(), "handle_on_data_change: appWidgetId=%d, isUserLogged=%s, LoggedUsername=%s, patient=%s",
                appWidgetId, isUserLogged, userName, patientName));

        // When logged out, the patient is replaced by the unknown-patient placeholder, which both
        // onUpdate and onWidgetClick treat as no patient.
        if (!isUserLogged)
            patientName = context.getString(R.string.unknown_patient);

        // Only this id is passed, but onUpdate redraws every widget of this class anyway.
        onUpdate(context, AppWidgetManager.getInstance(context), new int[]{appWidgetId});
    }

    @Override
    public final void onWidgetClick(Context context, int appWidgetId, int preferredLayout, int clickedViewId) {
        super.onWidgetClick(context, appWidgetId, preferredLayout, clickedViewId);

        Logger2.debug(TAG, String.format(Locale.getDefault(), "onClick: appWidgetId=%d, viewId=%d, logged=%s", appWidgetId, clickedViewId, isUserLogged));

        // Ids not listed get only the base class handling.
        switch (clickedViewId) {
            case R.id.widget_login_user:
            case R.id.widget_login_user_panel:
                Logger2.verbose(TAG, "onClick: widget_login_user_panel");

                // Both user views act the same: a logged user goes to the main screen, anyone else
                // to login.
                if (isUserLogged) {
                    BaseMainActivity.startMainActivity(context);
                } else {
                    BaseMainActivity.startLoginActivity(context);
                }

                break;

            case R.id.widget_login_patient_panel:
            case R.id.widget_login_pinned:
            case R.id.widget_login_patient_name:
                Logger2.verbose(TAG, "onClick: widget_login_patient_panel");
                // A real patient is a non-null, non-empty name that is not the placeholder. For
                // example, when logged out, handleDataChange set the placeholder, so the tap falls
                // to the else branch and opens the main screen with a login-required toast. A
                // logged user with no patient gets patient search instead.
                if (patientName != null && !patientName.isEmpty() && !patientName.equals(context.getString(R.string.unknown_patient))) {
                    BaseMainActivity.startMainActivity(context);
                } else {
                    if (isUserLogged) {
                        MyPatientsActivity.openSearchPatient(context, 1);
                    } else {
                        BaseMainActivity.startMainActivity(context);
                        ToastUtils.showToast(context, context.getString(R.string.error_login_required_patient));
                    }
                }
                break;
        }
    }

    /**
     * Handler() binds to the calling thread's Looper, so the WidgetUpdateTask runs on that thread
     * 2000 ms later.
     */
    @Override
    public final void onEnabled(Context context) {
        super.onEnabled(context);
        Logger2.info(TAG, String.format("onEnabled: %s", context));

        // trigger a first update after a short delay
        new Handler().postDelayed(new WidgetUpdateTask(context, 1), 2000);
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Logger2.debug(TAG, "onUpdate: isErrorMode=" + isErrorMode(context) + ", errDesc=" + DGMWidgetManager.getInstance(context).getModuleLabel(this.getClass()));

        // Read once before the loop, so markInitialized at the end does not change which branch
        // this pass draws.
        boolean isInitialized = isInitialized(context);

        Logger2.debug(TAG, "draw_layout: user_logged: " + isUserLogged + ", isInitialized: " + isInitialized + ", isErrorMode: " + isErrorMode(context) + ", class=" + context.getClass().getSimpleName() + ", appWidgetIds=" + Arrays.toString(appWidgetIds));

        // Iterates every widget id DGMWidgetManager holds for this class, not the appWidgetIds
        // argument, which is only logged and handed to the superclass.
        for (int appWidgetId : DGMWidgetManager.getInstance(context).fetchAllWidgetIds(getClass())) {
            Logger2.verbose(TAG, String.format("draw_layout: widgetId=%d, class=%s", appWidgetId, getClass().getSimpleName()));

            Bundle appWidget = AppWidgetManager.getInstance(context).getAppWidgetOptions(appWidgetId);

            int mHeight = appWidget.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            int mWidth = appWidget.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);

            int rows = MotionUtils.computeStepCount(mHeight);
            int cols = MotionUtils.computeStepCount(mWidth);

            Logger2.verbose("DGMAppWidgetProvider", String.format(Locale.getDefault(), "getColumns: {%s} appWidgetId=%d, size: %dx%d", getClass().getSimpleName(), appWidgetId, rows, cols));

            // A widget one step wide gets the compact layout; any other column count, for example
            // 2, gets the large one.
            int newLayout = cols == 1 ?
                    R.layout.widget_main_login :
                    R.layout.widget_main_login_large;

            QuareriaSettings quareriaSettings = QuareriaSettings.getInstance(context.getApplicationContext());
            // duhTheme true selects the light drawables and text colour below, false the dark
            // ones.
            boolean isLight = quareriaSettings.duhTheme;

            DGMRemoteView dgmRemoteView = new DGMRemoteView(context, newLayout, appWidgetId);

            int layoutBackgroundRes;
            int panelBackgroundUserRes;

            if (isLight) {
                layoutBackgroundRes = R.drawable.widget_bg_login;
                panelBackgroundUserRes = R.drawable.selector_widget_panel_bg;
            } else {
                layoutBackgroundRes = R.drawable.widget_bg_login_dark;
                panelBackgroundUserRes = R.drawable.selector_widget_panel_bg_dark;
            }

            int textColorRes;

            if (isLight) {
                textColorRes = R.color.widget_text_color_claim;
            } else {
                textColorRes = R.color.widget_text_color_claim_dark;
            }

            dgmRemoteView.setInt(R.id.widget_body, "setBackgroundResource", layoutBackgroundRes);
            dgmRemoteView.setInt(R.id.widget_login_footer, "setBackgroundResource", panelBackgroundUserRes);

            dgmRemoteView.setTextColor(R.id.widget_login_user, ContextCompat.getColor(context, textColorRes));
            dgmRemoteView.setTextColor(R.id.widget_login_patient_name, ContextCompat.getColor(context, textColorRes));

            // Branch order matters. A non-main widget shows the loading text even in error mode,
            // and error mode hides the body even when initialized. If no branch applies (main
            // widget, no error, not initialized), visibility stays as the layout inflates it and
            // no clicks are bound.
            if (!DGMWidgetManager.getInstance(context).matchesWidgetId(this.getClass(), appWidgetId)) {
                Logger2.warn(TAG, "setupRemoteViews: this is not the main widget!");

                dgmRemoteView.setViewVisibility(R.id.widget_body, View.GONE);
                dgmRemoteView.setViewVisibility(R.id.widget_claim_container, View.GONE);
                dgmRemoteView.setViewVisibility(R.id.widget_secondary_container, View.VISIBLE);
                dgmRemoteView.setTextViewText(R.id.widget_secondary_title, context.getString(R.string.generic_loading));

            } else if (isErrorMode(context)) {
                Logger2.warn(TAG, "setupRemoteViews: isErrorMode");

                dgmRemoteView.setViewVisibility(R.id.widget_body, View.GONE);
                dgmRemoteView.setViewVisibility(R.id.widget_claim_container, View.GONE);
                dgmRemoteView.setViewVisibility(R.id.widget_secondary_container, View.VISIBLE);
                dgmRemoteView.setTextViewText(R.id.widget_secondary_title, DGMWidgetManager.getInstance(context).getModuleLabel(this.getClass()));

            } else if (isInitialized) {
                dgmRemoteView.setViewVisibility(R.id.widget_body, View.VISIBLE);
                dgmRemoteView.setViewVisibility(R.id.widget_claim_container, View.GONE);
                dgmRemoteView.setViewVisibility(R.id.widget_secondary_container, View.GONE);

                dgmRemoteView.setViewVisibility(R.id.widget_login_user, View.VISIBLE);
                dgmRemoteView.setTextViewText(R.id.widget_login_user, userName);

                dgmRemoteView.setViewVisibility(R.id.widget_login_patient_name, View.VISIBLE);
                dgmRemoteView.setTextViewText(R.id.widget_login_patient_name, patientName);

                // Without a real patient the pinned view replaces the patient panel; both get
                // click bindings, so either state reaches onWidgetClick.
                if (patientName == null || patientName.isEmpty() || patientName.equals(context.getString(R.string.unknown_patient))) {
                    dgmRemoteView.setViewVisibility(R.id.widget_login_patient_panel, View.GONE);
                    dgmRemoteView.setViewVisibility(R.id.widget_login_pinned, View.VISIBLE);
                } else {
                    dgmRemoteView.setViewVisibility(R.id.widget_login_patient_panel, View.VISIBLE);
                    dgmRemoteView.setViewVisibility(R.id.widget_login_pinned, View.GONE);
                }

                // The other branches bind no clicks here, so the loading and error views get no
                // click handlers from this method.
                dgmRemoteView.bindClickListener(this, R.id.widget_login_user_panel);
                dgmRemoteView.bindClickListener(this, R.id.widget_login_patient_panel);
                dgmRemoteView.bindClickListener(this, R.id.widget_login_pinned);
                dgmRemoteView.bindClickListener(this, R.id.widget_login_user);
                dgmRemoteView.bindClickListener(this, R.id.widget_login_patient_name);
            }

            // Each widget gets a freshly built view per pass, so settings from an earlier pass do
            // not carry over.
            appWidgetManager.updateAppWidget(appWidgetId, dgmRemoteView);
        }

        // Runs after drawing, so the first pass of an uninitialized provider draws no body
        // content; the next update takes the initialized branch.
        if (!isInitialized(context))
            markInitialized(context);

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
