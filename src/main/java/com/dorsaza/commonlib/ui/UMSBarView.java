/*
 * Drives a status bar made of views found in a container layout. An assets manager turns fixed
 * index numbers into view ids and supplies the images and colors for the battery, Wi-Fi, cellular
 * and alarm states. The full constructor binds the views, hides the alarm and connection-status
 * views, applies the initial mode and starts a time receiver whose onTimeChange callback rewrites
 * the clock text. Status setters store a level or a status and redraw the matching icon from both
 * stored values. Notch methods size the bar height and the side spacer widths from a cutout
 * rectangle, and teardown stops the time receiver.
 */
package com.dorsaza.commonlib.ui;

import app.archive.Logger2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import dalrenex.BoundingRect;

import com.dorsaza.commonlib.IGenericClickListener;

import app.ui.util2.DateUtils2;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import uiutil.ToastUtils;

/**
 * Acts as the callback target of the time receiver created in the constructor, so that receiver
 * holds a reference to this bar until teardown.
 */
public class UMSBarView
implements IUMSBarTimeReceiver {
    private static final String TAG = "UMSBarView";

    /**
     * View modes for setMode, and mintMode starts at FULL. A mode decides only whether the
     * cellular icon with its operator text and the Wi-Fi icon are shown.
     */
    public static final int UMS_BAR_VIEW_FULL = 0;
    public static final int UMS_BAR_VIEW_NO_MOBILE = 1;
    public static final int UMS_BAR_VIEW_NO_WIFI = 2;
    /**
     * Starting value of every stored level and status. It is passed unchanged to the assets
     * manager until a setter replaces it.
     */
    public static final int UMS_BAR_VALUE_UNDEFINED = -1;
    /**
     * Wi-Fi, cellular and battery status codes reuse the values 0 to 3, so a code has meaning only
     * together with the setter it is given to.
     */
    public static final int UMS_BAR_VALUE_WIFI_OFF = 0;
    public static final int UMS_BAR_VALUE_WIFI_LOCKED = 1;
    public static final int UMS_BAR_VALUE_WIFI_OK = 2;
    public static final int UMS_BAR_VALUE_WIFI_NO_INTERNET = 3;
    public static final int UMS_BAR_VALUE_CELLULAR_OFF = 0;
    public static final int UMS_BAR_VALUE_CELLULAR_NULL = 1;
    public static final int UMS_BAR_VALUE_CELLULAR_OK = 2;
    public static final int UMS_BAR_VALUE_CELLULAR_NO_INTERNET = 3;
    public static final int UMS_BAR_VALUE_BATTERY_UNPLUGGED = 0;
    public static final int UMS_BAR_VALUE_BATTERY_PLUGGED = 1;
    public static final int UMS_BAR_VALUE_BATTERY_NOTIF = 2;
    public static final int UMS_BAR_VALUE_BATTERY_UNKNOWN = 3;

    /// Data Members ---------------------------------------------------------------------------------------------------
    private UMSBarTimeReceiver mobjTimeReceiver = null;

    /**
     * Package-visible. It supplies view ids by index plus every image and color resource the bar
     * draws, and the no-argument constructor leaves it null.
     */
    IUMSBarGFXAssetsManager mobjGFXAssets;
    private int mintMode = 0;

    /**
     * Holds the text last shown by setAlarmText. setAlarmImage and resetAlarms clear it to empty.
     */
    private String mstrError = "";

    /// View Members ---------------------------------------------------------------------------------------------------
    private TextView mtxtTime = null;
    private ImageView mimgBattery = null;
    private ImageView mimgWiFi = null;
    private TextView mtxtOperator = null;
    private ImageView mimgCellular = null;
    private ImageView mimgAlert = null;
    private TextView mtxtAlert = null;
    private TextView mtxtUser = null;

    /**
     * Edge spacers are shown or hidden by applyMargin, and the left one carries the alarm
     * background color. Notch spacers get their widths from the notch methods.
     */
    private View mviewEdgeMarginRight = null;
    private View mviewEdgeMarginLeft = null;
    private View mviewNotchMarginRight = null;
    private View mviewNotchMarginLeft = null;

    private View mviewTopBar = null;


    /// Connection Status Data Members ---------------------------------------------------------------------------------
    private View mviewConnStatus = null;
    private TextView mtxtConnStatusText = null;
    private ImageView mimgConnStatusImageLeft = null;
    private ImageView mimgConnStatusImageRight = null;

    /// Status Data Members --------------------------------------------------------------------------------------------
    private int mintBatteryLevel = UMS_BAR_VALUE_UNDEFINED;
    private int mintBatteryStatus = UMS_BAR_VALUE_UNDEFINED;
    private int mintWiFiLevel = UMS_BAR_VALUE_UNDEFINED;
    private int mintWiFiStatus = UMS_BAR_VALUE_UNDEFINED;
    private int mintCellularLevel = UMS_BAR_VALUE_UNDEFINED;
    private int mintCellularStatus = UMS_BAR_VALUE_UNDEFINED;

    private View mviewContainer = null;

    /// Constructor Methods & Explicit Field Level Initializers -----------------------------------------------------------------------------------
    public UMSBarView() {
        // Binds no views and creates no time receiver. In this state setBarHeight and the notch
        // margin setters find null views, log a warning and return.
        mobjGFXAssets = null;
        mviewConnStatus = null;
        mtxtConnStatusText = null;
        mimgConnStatusImageLeft = null;
        mimgConnStatusImageRight = null;
        mviewContainer = null;
    }

    /**
     * The assets manager must not be null. The container must hold the alert, cellular, operator,
     * Wi-Fi and connection-status views, because they are dereferenced during construction.
     */
    public UMSBarView(View objContainerView, int intInitialMode, IUMSBarGFXAssetsManager objGFXAssetsManager) {
        mviewConnStatus = null;
        mtxtConnStatusText = null;
        mimgConnStatusImageLeft = null;
        mimgConnStatusImageRight = null;
        mviewContainer = null;

        mobjGFXAssets = objGFXAssetsManager;

        // Each index asks the assets manager for a view id. The alarm image starts hidden with its
        // resource already set, so setAlarmImage only has to make it visible.
        mimgAlert = (ImageView) objContainerView.findViewById(objGFXAssetsManager.getComponentView(0));
        mimgAlert.setImageResource(mobjGFXAssets.getAlarmResource());
        mimgAlert.setVisibility(View.GONE);
        mtxtAlert = (TextView) objContainerView.findViewById(objGFXAssetsManager.getComponentView(1));
        mtxtAlert.setVisibility(View.GONE);

        mimgBattery = (ImageView) objContainerView.findViewById(mobjGFXAssets.getComponentView(6));

        mimgWiFi = (ImageView) objContainerView.findViewById(mobjGFXAssets.getComponentView(5));

        mimgCellular =  (ImageView) objContainerView.findViewById(mobjGFXAssets.getComponentView(2));
        mtxtOperator =  (TextView) objContainerView.findViewById(mobjGFXAssets.getComponentView(3));

        mtxtUser =  (TextView) objContainerView.findViewById(mobjGFXAssets.getComponentView(4));

        mtxtTime = objContainerView.findViewById(objGFXAssetsManager.getComponentView(7));

        /* ConnStatus */
        mviewConnStatus = objContainerView.findViewById(objGFXAssetsManager.getComponentView(8));
        mtxtConnStatusText = objContainerView.findViewById(objGFXAssetsManager.getComponentView(9));
        mimgConnStatusImageLeft = objContainerView.findViewById(objGFXAssetsManager.getComponentView(10));
        mimgConnStatusImageRight = objContainerView.findViewById(objGFXAssetsManager.getComponentView(11));
        // Runs after the four connection-status views are bound, because it dereferences
        // mviewConnStatus.
        closeConnectionStatusView();

        mviewEdgeMarginLeft = objContainerView.findViewById(objGFXAssetsManager.getComponentView(12));
        mviewEdgeMarginRight = objContainerView.findViewById(objGFXAssetsManager.getComponentView(13));
        mviewNotchMarginLeft = objContainerView.findViewById(objGFXAssetsManager.getComponentView(14));
        mviewNotchMarginRight = objContainerView.findViewById(objGFXAssetsManager.getComponentView(15));
        mviewContainer = objContainerView.findViewById(objGFXAssetsManager.getComponentView(99));

        mviewTopBar = objContainerView.findViewById(objGFXAssetsManager.getComponentView(16));

        // setMode needs the cellular, operator and Wi-Fi views bound above. An unknown mode value
        // is stored but changes no visibility.
        setMode(intInitialMode);

        // Created last, with the alert view's context. After startTracking, this object gets
        // onTimeChange calls until teardown stops the receiver.
        mobjTimeReceiver = new UMSBarTimeReceiver(mimgAlert.getContext(), this);
        mobjTimeReceiver.startTracking();
    }

    /**
     * Each time insets reach the activity's root view, logs the top system-window inset and the
     * bottom stable inset. It then passes them to ViewCompat.onApplyWindowInsets so the root's
     * default handling still runs, and returns them unconsumed.
     */
    private void _handle_insets(Activity objActivity) {
        View objRootView = ToastUtils.getRootView(objActivity);

        ViewCompat.setOnApplyWindowInsetsListener(objRootView, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
                int intInsetTop = windowInsets.getSystemWindowInsetTop();
                int intInsetBottom = windowInsets.getStableInsetBottom();
                Logger2.debug(getTag(), intInsetTop  + " " + intInsetBottom);
                ViewCompat.onApplyWindowInsets(view, windowInsets);
                return windowInsets;
            }
        });
    }


    private static String getTag() { return (TAG); }

    /**
     * Takes the timestamp in seconds and multiplies by 1000 for Date. For example, 3600 with
     * "HH:mm" gives "01:00" when the default time zone is UTC, and the text follows the default
     * zone otherwise.
     */
    private String formatTimestampToCompactTime(String strFormat, long _intTimestamp) {
        DateFormat objSDFormat = new SimpleDateFormat(strFormat);
        objSDFormat.setTimeZone(TimeZone.getDefault());
        String rstrRet = objSDFormat.format(new Date(_intTimestamp * 1000L));
        return rstrRet;
    }


    /// Notch Management Methods ---------------------------------------------------------------------------------------

    public void adaptToNotch(Rect objCutout, List<BoundingRect> mobjBoundingRects) {
        // An empty rect list only logs a warning and leaves height and margins untouched.
        // Otherwise the bar height follows the cutout's top edge, which setBarHeight ignores when
        // it is below 24 px.
        Logger2.debug(getTag(), String.format("adaptToNotch: objCutout=%s, objBoundingRects=%s", objCutout, mobjBoundingRects));

        if (mobjBoundingRects.size() < 1) {
            Logger2.warn(getTag(), "adaptToNotch: WARN! no Cutout/BoundingRects");
            return;
        }

        boolean isOverlapping = false;

        /// 1) obj bar height
        setBarHeight(objCutout.top);

        /// 2) margin mgmt
        int intBarMarginLeft = mviewNotchMarginLeft.getWidth();
        // The spacer widths as currently laid out are the base. getWidth is 0 before the first
        // layout pass, so a call made that early starts both margins from zero.
        int intBarMarginRight = mviewNotchMarginRight.getWidth();

        setNotchLeftMargin(intBarMarginLeft);
        setNotchRightMargin(intBarMarginRight);

        Rect rectCover;
        // A side rect adds its width to that side's spacer. A rect flagged neither right nor left
        // changes no width but is still checked for overlap. Example: a 12 px left spacer and one
        // 80 px left rect give a 92 px left margin, with the right margin unchanged.
        for (BoundingRect objBoundingRect : mobjBoundingRects) {
            boolean isRight = objBoundingRect.isRight;
            rectCover = objBoundingRect.rect;
            if (isRight) {
                Logger2.verbose(getTag(), "adaptToNotch: is right, rect="+rectCover);
                intBarMarginRight = intBarMarginRight + rectCover.width();
            } else if (objBoundingRect.isLeft) {
                Logger2.verbose(getTag(), "adaptToNotch: is left, rect="+rectCover);
                intBarMarginLeft = intBarMarginLeft + rectCover.width();
            } else {
                Logger2.verbose(getTag(), "adaptToNotch: is center ("+objBoundingRect.index+") rect="+rectCover);
            }

            // Once any rect has been found to overlap, the remaining rects skip the check.
            if (isOverlapping == false)
                isOverlapping = isNotchOverlappingViews(rectCover);
        }

        // Applied after the loop, so each side's widths are fully summed before the spacers
        // change.
        setNotchLeftMargin(intBarMarginLeft);
        setNotchRightMargin(intBarMarginRight);

        if (isOverlapping)
            Logger2.warn(getTag(), "adaptHeightToNotch: WARN! Notch is overlapping other views!");


    }

    /**
     * Tests only the top-left corner of the user text, in window coordinates, against the rect.
     * Rect.contains includes the left and top edges but not the right and bottom ones, so a corner
     * exactly on the rect's right edge, or a notch covering only other parts of the text, gives
     * false.
     */
    public boolean isNotchOverlappingViews(Rect objNotchRect) {
        int[] arrLocation = {0, 0};
        mtxtUser.getLocationInWindow(arrLocation);

        boolean isVerticalOverlapping = objNotchRect.contains(arrLocation[0], arrLocation[1]);

        Logger2.verbose(getTag(), String.format(
                Locale.getDefault(), "isNotchOverlappingViews: ret=%s, rect=%s, loc=%dx%d",
                isVerticalOverlapping, objNotchRect, arrLocation[0], arrLocation[1]

        ));
        return isVerticalOverlapping;
    }

    /**
     * Heights under 24 px are rejected before any view is touched, so a cutout top of 0 leaves the
     * bar as it is. Otherwise the container's layout height is set and the params are reapplied so
     * the new height is laid out.
     */
    public void setBarHeight(int intPx) {
        if (intPx < 24) {
            Logger2.warn(getTag(), String.format(
                Locale.getDefault(), "setBarHeight: WARN invalid size '%d'", intPx
            ));
            return;
        }
        if (mviewContainer == null) {
            Logger2.warn(getTag(), "setBarHeight: WARN: no view");
            return;
        }
        ViewGroup.LayoutParams layoutParams = mviewContainer.getLayoutParams();
        if (layoutParams == null) {
            Logger2.warn(getTag(), "setBarHeight: WARN: no view layout param");
            return;
        }
        layoutParams.height = intPx;
        mviewContainer.setLayoutParams(layoutParams);
    }



    /**
     * Set left margin (px)
     * @param intPx margins
     */
    public void setNotchLeftMargin(int intPx) {
        // Uses the same view and params guards as setBarHeight but no lower bound, so 0 collapses
        // the spacer.
        if (mviewNotchMarginLeft == null) {
            Logger2.warn(getTag(), "setNotchLeftMargin: WARN: no view");
            return;
        }
        ViewGroup.LayoutParams layoutParams = mviewNotchMarginLeft.getLayoutParams();
        if (layoutParams == null) {
            Logger2.warn(getTag(), "setNotchLeftMargin: WARN: no view layout param");
            return;
        }
        layoutParams.width = intPx;
        mviewNotchMarginLeft.setLayoutParams(layoutParams);
    }

    /**
     * Set right margin (px)
     * @param intPx margins
     */
    public void setNotchRightMargin(int intPx) {
        // Mirrors setNotchLeftMargin for the right spacer.
        if (mviewNotchMarginRight == null) {
            Logger2.warn(getTag(), "setNotchRightMargin: WARN: no view");
            return;
        }
        ViewGroup.LayoutParams layoutParams = mviewNotchMarginRight.getLayoutParams();
        if (layoutParams == null) {
            Logger2.warn(getTag(), "setNotchRightMargin: WARN: no view layout param");
            return;
        }
        layoutParams.width = intPx;
        mviewNotchMarginRight.setLayoutParams(layoutParams);
    }


    /// Methods --------------------------------------------------------------------------------------------------------

    public void setAlarmImageViewListener(final IGenericClickListener objListener){
        // Without an alarm image view, nothing is registered. The wrapper checks the listener on
        // each click, so a null listener gives a click that does nothing.
        if(getAlarmImageView() != null){
            getAlarmImageView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(objListener != null)
                        objListener.onClick(view);
                }
            });
        }
    }

    /**
     * Image and text alarms exclude each other, since showing one hides the other. Both paint the
     * left edge spacer with the alarmed color.
     */
    public void setAlarmImage() {
        mimgAlert.setVisibility(View.VISIBLE);
        mviewEdgeMarginLeft.setBackgroundColor(ContextCompat.getColor(mviewEdgeMarginLeft.getContext(), mobjGFXAssets.getAlarmedBackgroundColorResource()));
        mtxtAlert.setVisibility(View.GONE);
        mstrError = "";
    }
    public void setAlarmText(String strError) {
        mviewEdgeMarginLeft.setBackgroundColor(ContextCompat.getColor(mviewEdgeMarginLeft.getContext(), mobjGFXAssets.getAlarmedBackgroundColorResource()));
        mimgAlert.setVisibility(View.GONE);
        mtxtAlert.setVisibility(View.VISIBLE);
        mtxtAlert.setText(strError);
        mstrError = strError;
    }

    /**
     * Hides both alarm views and restores the default color on the left edge spacer only.
     */
    public void resetAlarms() {
        mimgAlert.setVisibility(View.GONE);
        mtxtAlert.setVisibility(View.GONE);
        mviewEdgeMarginLeft.setBackgroundColor(ContextCompat.getColor(mviewEdgeMarginLeft.getContext(), mobjGFXAssets.getDefaultBackgroundColorResource()));
        mstrError = "";
    }


    public void setOperator(String intOperator) {
        mtxtOperator.setText(intOperator);
    }
    public void setUser(String strUsername) {
        mtxtUser.setText(strUsername);
    }

    public int getMode() { return (mintMode);}
    /**
     * Example: NO_MOBILE hides the cellular icon and operator text and shows Wi-Fi, NO_WIFI does
     * the reverse, and FULL shows all three.
     */
    public void setMode(int intMode) {
        mintMode = intMode;
        if (intMode == UMS_BAR_VIEW_NO_MOBILE) {
            mimgCellular.setVisibility(View.GONE);
            mtxtOperator.setVisibility(View.GONE);
            mimgWiFi.setVisibility(View.VISIBLE);
        } else if (intMode == UMS_BAR_VIEW_FULL) {
            mimgCellular.setVisibility(View.VISIBLE);
            mtxtOperator.setVisibility(View.VISIBLE);
            mimgWiFi.setVisibility(View.VISIBLE);
        } else if (intMode == UMS_BAR_VIEW_NO_WIFI) {
            mimgCellular.setVisibility(View.VISIBLE);
            mtxtOperator.setVisibility(View.VISIBLE);
            mimgWiFi.setVisibility(View.GONE);
        }
    }
    public void updateTime(String strTime) {
        mtxtTime.setText(strTime);
    }
    /**
     * Reads the clock itself and passes seconds, not milliseconds, to the formatter. Without a
     * time view it does nothing.
     */
    public void updateTimeWithCurrentCompactTime() {
        if (mtxtTime == null)
            return ;

        Context objContext = mtxtTime.getContext();

        String strTime = DateUtils2.formatTime(objContext, System.currentTimeMillis() / 1000);
        updateTime(strTime);
    }
    /**
     * Each setter stores one value of its pair and redraws from both. Until the other value is
     * set, the assets manager receives UMS_BAR_VALUE_UNDEFINED (-1) for it.
     */
    public void setWiFiStatus(int intStatus) { mintWiFiStatus = intStatus; updateWiFiInfo(); }
    public void setWiFiLevel(int intlevel) { mintWiFiLevel = intlevel; updateWiFiInfo(); }
    public void setCellularStatus(int intStatus) { mintCellularStatus = intStatus; updateCellularInfo(); }
    public void setCellularLevel(int intLevel) { mintCellularLevel= intLevel; updateCellularInfo(); }
    /**
     * Follows the same pattern as the other setters, with a verbose log of the new status added.
     */
    public void setBatteryStatus(int intStatus) {
        Logger2.verbose(getTag(), String.format(Locale.getDefault(), "setBatteryStatus: status=%d", intStatus));
        mintBatteryStatus = intStatus; updateBatteryInfo();
    }
    public void setBatteryLevel(int intLevel) { mintBatteryLevel = intLevel; updateBatteryInfo(); }
    public void updateCellularInfo() {
        mimgCellular.setImageResource(mobjGFXAssets.getCellularResource(mintCellularLevel, mintCellularStatus));
    }
    public void updateWiFiInfo() {
        mimgWiFi.setImageResource(mobjGFXAssets.getWifiResource(mintWiFiLevel, mintWiFiStatus));
    }
    public void updateBatteryInfo() {
        mimgBattery.setImageResource(mobjGFXAssets.getBatteryResource(mintBatteryLevel, mintBatteryStatus));
    }
    public void openConnectionStatusView() {
        mviewConnStatus.setVisibility(View.VISIBLE);
    }
    /**
     * The message and images are set before the view is made visible. The same resource goes to
     * both side images.
     */
    public void openConnectionStatusView(String strMessage, int intRes) {
        setConnectionMessage(strMessage);
        setConnectionImage(intRes);
        openConnectionStatusView();
    }
    public void setConnectionMessage(String strMessage) {
        mtxtConnStatusText.setText(strMessage);
    }
    public void setConnectionImage(int intRes) {
        mimgConnStatusImageLeft.setImageResource(intRes);
        mimgConnStatusImageRight.setImageResource(intRes);
    }
    /**
     * From API level 35 (VANILLA_ICE_CREAM) on, the view becomes INVISIBLE and keeps its layout
     * space. Below that it becomes GONE and takes no space.
     */
    public void closeConnectionStatusView() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
            mviewConnStatus.setVisibility(View.INVISIBLE);
        else
            mviewConnStatus.setVisibility(View.GONE);
    }

    /**
     * Any state other than GONE counts, so an INVISIBLE alarm view still reports an alarm.
     */
    public boolean hasAlarm() {
        return (mimgAlert.getVisibility() != View.GONE || mtxtAlert.getVisibility() != View.GONE);
    }
    public boolean hasImageAlarm() {
        return (mimgAlert.getVisibility() != View.GONE);
    }
    public boolean hasTextAlarm() {
        return (mtxtAlert.getVisibility() != View.GONE);
    }
    public ImageView getAlarmImageView() {
        return (mimgAlert);
    }

    public void showTopView() {
        mviewTopBar.setVisibility(View.VISIBLE);
    }
    public void hideTopView() {
        mviewTopBar.setVisibility(View.GONE);
    }

    public void showContainerView() {
        mviewContainer. setVisibility(View.VISIBLE);
    }
    public void hideContainerView() {
        mviewContainer. setVisibility(View.GONE);
    }

    /**
     * Paints each of the two edge spacers and the container only if it is bound, and passes the
     * value straight to setBackgroundColor.
     */
    public void setBarBackground(int intColorResource) {
        if (mviewEdgeMarginLeft != null)
            mviewEdgeMarginLeft.setBackgroundColor(intColorResource);
        if (mviewEdgeMarginRight != null)
            mviewEdgeMarginRight.setBackgroundColor(intColorResource);

        if (mviewContainer != null)
            mviewContainer.setBackgroundColor(intColorResource);
    }

    /**
     * Stops the receiver started in the constructor. Afterwards the field is null and the clock
     * text is no longer updated.
     */
    public void teardown() {
        Logger2.debug(getTag(), "teardown");

        // IMPORTANT: stop listeners/receivers/threads
        mobjTimeReceiver.stopTracking();
        mobjTimeReceiver = null;
    }

    @Override
    public void onTimeChange(long rintTimestamp) {
        updateTimeWithCurrentCompactTime();
    }

    /**
     * Edge spacers are visible only in fullscreen. When set to GONE they give their space back to
     * the rest of the bar.
     */
    public void applyMargin(boolean boolIsFullscreen) {
        if (boolIsFullscreen == true) {
            mviewEdgeMarginLeft.setVisibility(View.VISIBLE);
            mviewEdgeMarginRight.setVisibility(View.VISIBLE);
        } else {
            mviewEdgeMarginLeft.setVisibility(View.GONE);
            mviewEdgeMarginRight.setVisibility(View.GONE);
        }
    }
}
