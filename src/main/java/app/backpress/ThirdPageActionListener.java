/*
 * Click handler owned by a MainPagerAdapter, acting on the adapter's activity. Action 0 finishes
 * it, 1 toggles login/logout, 2 opens the availability dialog, 3 opens patient search, 4 opens the
 * setup screen, and any other action toggles the side drawer. Cases 1, 3 and 4 set pendingLogin to
 * true just before starting another screen. The dialog, toast and warning paths leave it
 * unchanged.
 */
package app.backpress;

import android.view.View;

import app.archive.Logger2;
import app.vitals.row.CallbackDispatcher;

import com.dorsaza.app.digistatmobile.BaseMainActivity;
import com.dorsaza.app.digistatmobile.ThirdPageSwipeable;
import com.dorsaza.app.digistatmobile.modules.user.UserModule;
import com.dorsaza.app.digistatmobile.mypatients.MyPatientsActivity;

import common.ToastUtils;

public final class ThirdPageActionListener implements View.OnClickListener {
    public final int action;
    public final MainPagerAdapter owner;

    public ThirdPageActionListener(MainPagerAdapter mainPagerAdapter, int i) {
        this.action = i;
        this.owner = mainPagerAdapter;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainPagerAdapter mainPagerAdapter = this.owner;
        switch (this.action) {
            case 0:
                mainPagerAdapter.activity.finish();
                return;
            case 1:
                ThirdPageSwipeable thirdPageSwipeable = mainPagerAdapter.activity;
                UserModule userModule = thirdPageSwipeable.serviceHelper.getUserModule();
                // Until the anonymous bootstrap request has started, a click only logs a warning.
                if (!thirdPageSwipeable.serviceHelper.service.anonymousRequestStarted) {
                    int i = ThirdPageSwipeable.ZERO;
                    Logger2.warn("ThirdPageSwipeable", "perform_login_logout: WARN: bootstrap not completed!");
                    return;
                } else if (!userModule.isStartTimePending()) {
                    thirdPageSwipeable.pendingLogin = true;
                    BaseMainActivity.startLoginActivity(thirdPageSwipeable);
                    return;
                } else {
                    thirdPageSwipeable.connectionHelper.showConfirmDialog(thirdPageSwipeable.getString(2131952044), new CallbackDispatcher(10, mainPagerAdapter));
                    return;
                }
            case 2:
                mainPagerAdapter.activity.showAvailabilityChangeDialog();
                return;
            case 3:
                ThirdPageSwipeable thirdPageSwipeable2 = mainPagerAdapter.activity;
                // When the service reports anonymized data, search is refused with a toast and
                // nothing opens.
                if (thirdPageSwipeable2.serviceHelper.service.isAnonymized()) {
                    int i2 = ThirdPageSwipeable.ZERO;
                    Logger2.verbose("ThirdPageSwipeable", "action_myp_search, anonymized");
                    ToastUtils.showToast(thirdPageSwipeable2, thirdPageSwipeable2.getString(2131952728));
                    return;
                }
                thirdPageSwipeable2.pendingLogin = true;
                MyPatientsActivity.openSearchPatient(thirdPageSwipeable2, 0);
                return;
            case 4:
                BaseMainActivity baseMainActivity = mainPagerAdapter.activity;
                baseMainActivity.pendingLogin = true;
                MyPatientsActivity.openSetupScreen(baseMainActivity);
                return;
            default:
                // Gravity 5 is Gravity.RIGHT, the drawer's side; the drawer opens when closed and
                // closes when open.
                if (mainPagerAdapter.activity.drawerLayout.isDrawerOpen(5)) {
                    mainPagerAdapter.activity.drawerLayout.closeDrawer(5);
                    return;
                } else {
                    mainPagerAdapter.activity.drawerLayout.openDrawer(5);
                    return;
                }
        }
    }
}
