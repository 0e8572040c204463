/*
 * Shows a toast on the given activity, with one of two string resources picked by kind.
 */
package app.cynelio.domain;

import com.dorsaza.app.digistatmobile.modules.bcma.BMActivity;

import util.ToastUtils;

public final class MessageRunnable implements Runnable {

    public final BMActivity activity;

    public final int kind;

    public MessageRunnable(final BMActivity bmActivity, final int kind) {
        this.kind = kind;
        this.activity = bmActivity;
    }

    @Override
    public final void run() {
        // Kind 1 shows its own message. Kind 0 and every other value show the same first message.
        switch (this.kind) {
            case 0:
                ToastUtils.showToast(this.activity, this.activity.getString(2131952728));
                break;
            case 1:
                ToastUtils.showToast(this.activity, this.activity.getString(2131952636));
                break;
            default:
                ToastUtils.showToast(this.activity, this.activity.getString(2131952728));
                break;
        }
    }
}
