/*
 * Reacts to a radio group selection in one of two ways chosen by kind. Kind 0 maps the checked
 * button id on the webcam screen to a refresh interval and logs the id. Any other kind records the
 * checked id as the selected index of a radio choice dialog.
 */
package app.clicks;

import android.widget.RadioGroup;

import com.dorsaza.app.digistatmobile.webcam.WebCamActivity;

import app.ui.RadioChoiceDialog;
import app.archive.Logger2;

public final class CheckedChangeListener implements RadioGroup.OnCheckedChangeListener {
    public final Object target;
    public final int kind;

    public CheckedChangeListener(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int i) {
        switch (this.kind) {
            case 0:
                WebCamActivity webCamActivity = (WebCamActivity) this.target;
                // Only these five ids change the interval, passing 0, 99999, 5, 15 or 30. Any
                // other checked id leaves the interval as it was but is still logged.
                if (i == 2131297714) {
                    WebCamActivity.setRefreshInterval(webCamActivity, 0);
                } else if (i == 2131297715) {
                    WebCamActivity.setRefreshInterval(webCamActivity, 99999);
                } else if (i == 2131297713) {
                    WebCamActivity.setRefreshInterval(webCamActivity, 5);
                } else if (i == 2131297711) {
                    WebCamActivity.setRefreshInterval(webCamActivity, 15);
                } else if (i == 2131297712) {
                    WebCamActivity.setRefreshInterval(webCamActivity, 30);
                }
                int i2 = WebCamActivity.PAGE;
                Logger2.verbose("WebCamActivity", "Checked " + i);
                return;
            default:
                ((RadioChoiceDialog) this.target).selectedIndex = i;
                return;
        }
    }
}
