/*
 * Shows and hides AlertDialogs for one Activity and keeps at most one dialog per DialogType in
 * activeDialogs. Each show method checks that map, builds the dialog and posts a task to the main
 * looper, which creates, shows and records it; button listeners and doHideDialog remove the
 * entries again. The entry is added only when the posted task runs, so a second request for the
 * same type made before then still passes the check. Spinner timeouts run on the handler field,
 * whose queue is cleared before each new spinner, so only the newest timeout remains.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.dorsaza.commonlib.exception.CodedError;

import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import app.archive.Logger2;
import app.backpress.MultiModeClickListener;
import app.clicks.DispatchRunnable;

public final class DialogManager extends ContextHolderBase {
    /**
     * Keyed by DialogType, with the shown Dialog as value; the show tasks write to it on the main
     * thread.
     */
    public final HashMap activeDialogs;
    /**
     * Main-looper handler used only for spinner timeouts, so clearing its queue affects nothing
     * else.
     */
    public Handler handler;


    public DialogManager(Context context) {
        super(context);
        this.activeDialogs = new HashMap();
        this.handler = null;
        // A null context leaves an empty weak reference, so it fails the same check as a
        // non-Activity context.
        if (this.isContextGone() || !(context instanceof Activity)) {
            throw new RuntimeException(String.format("Context must be an Activity instead of %s", context));
        }
        this.handler = new Handler(Looper.getMainLooper());
    }

    public final boolean doHideDialog(DialogType type) {
        Logger2.verbose("", "doHideDialog: type=" + type);
        // Returns false without touching the map when the type was never recorded, which includes
        // a show still waiting on the main looper.
        if (this.isDialogActive(type)) {
            HashMap dialogs = this.activeDialogs;
            Dialog dialog = (Dialog) dialogs.get(type);
            if (dialog == null) {
                Logger2.warn("", "doHideDialog: WARN: dialog '" + type + "' NOT found!!!");
                return false;
            } else {


                // A failing dismiss is only logged; the entry is still removed below, so the type
                // can be shown again.
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.getMessage();
                    Logger2.warn("", "doHideDialog: error dismissing dialog: ");
                }

                dialogs.remove(type);
                return true;
            }
        } else {
            Logger2.warn("", "doHideDialog: alert '" + type + "' NOT active on the UI!");
            return false;
        }
    }

    public final boolean doShowGenericOkOnlyDialog(DialogType dialogType, String title, String text, ConfirmCallback callback) {
        DialogButtonListener clickListener = new DialogButtonListener(this, callback, dialogType, 0);
        if (!this.isDialogActive(dialogType)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
            // Not cancelable, so a back press or an outside touch cannot close it; only the
            // positive button can, and its listener also frees the type.
            AlertDialog.Builder b = builder.setMessage(text).setPositiveButton(17039370, clickListener).setCancelable(false);

            // A null title leaves the dialog without a title.
            if (title != null) {
                b.setTitle(title);
            }

            Handler mainHandler = new Handler(Looper.getMainLooper());
            // Posting lets any thread call this method; true means the dialog is scheduled, not
            // yet shown.
            mainHandler.post(new ShowDialogTask(this, b, dialogType));
            return true;
        }
        else {
            Logger2.warn("", "doShowGenericOkOnlyDialog: alert '" + dialogType + "' already shown. Close it or change id");
            return false;
        }
    }

    public final boolean isDialogActive(DialogType dialogType) {
        Set activeTypes = this.activeDialogs.keySet();
        return activeTypes.contains(dialogType);
    }

    public final void showDisconnectedDialog(String message, ConfirmCallback callback) {
        DialogType dialogType = DialogType.DISCONNECTION_INFO;
        // Repeats the active check only to log its own message; the OK-only path would refuse the
        // request anyway.
        if (this.isDialogActive(dialogType)) {
            Logger2.warn("", "showDisconnectedDialog: alert already active on the UI");
        } else {
            this.doShowGenericOkOnlyDialog(dialogType, (String)null, message, callback);
        }
    }

    public final void showOkDialog(String text, ConfirmCallback callback) {
        this.doShowGenericOkOnlyDialog(DialogType.OK_ONLY, (String)null, text, callback);
    }

    public final void hideSpinnerAsync() {
        Logger2.verbose("", "hideDialogAsync: type=" + DialogType.GENERAL_SPINNER);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new DialogHideTask(this, 0));
    }

    public final void showMessageDialog(String title, String text) {
        // There is no callback, so pressing OK only frees the OK_ONLY slot.
        this.doShowGenericOkOnlyDialog(DialogType.OK_ONLY, title, text, (ConfirmCallback)null);
    }

    public final boolean showGenericSpinnerDialog(int timeout, String message) {
        DialogType dialogType = DialogType.GENERAL_SPINNER;
        Logger2.verbose("", String.format(Locale.getDefault(), "showGenericSpinnerDialog: dialogType=%s, timeout=%d", dialogType, Integer.valueOf(timeout)));
        if (!this.isDialogActive(dialogType)) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new DispatchRunnable(14, this, message));
            // Clears every pending task on this handler, so an earlier spinner's timeout cannot
            // hide the new spinner.
            this.handler.removeCallbacksAndMessages((Object)null);
            // The timeout is in milliseconds, and 0 or less means no automatic hide. For 5000 the
            // mode-1 task runs 5 s later and posts a mode-0 hide.
            if (timeout > 0) {
                this.handler.postDelayed(new DialogHideTask(this, 1), (long) timeout);
            }

            return true;
        } else {
            Logger2.warn("", "showGenericSpinnerDialog: alert already shown. Close it or change type");
            return false;
        }
    }

    public final boolean showTwoButtonsDialog(DialogType dialogType, String text, ConfirmCallback callback, String positiveButtonId, String negativeButtonId) {
        // Mode 1: the positive button calls onConfirm and the negative one calls onError, and both
        // free the type.
        DialogButtonListener clickListener = new DialogButtonListener(this, callback, dialogType, 1);
        if (!this.isDialogActive(dialogType)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
            AlertDialog.Builder b = builder.setMessage(text).setPositiveButton(positiveButtonId, clickListener)
                    .setNegativeButton(negativeButtonId, clickListener).setCancelable(false);
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // Unlike the OK-only task, this task does not catch a failure in create or show.
            mainHandler.post(new ShowTwoButtonDialogTask(this, b, dialogType));


                    return true;
        } else {
            Logger2.warn("", "showGenericTwoButtonsDialog: alert already shown. Close it or change type");
            return false;
        }

    }

    public final void showYesNoDialog(String title, String text, ConfirmCallback callback,
                                      String positive, String negative) {
        DialogType dialogType = DialogType.YES_NO;
        MultiModeClickListener clickListener = new MultiModeClickListener(2, this, callback);
        if (!this.isDialogActive(dialogType)) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.getContext());
            AlertDialog.Builder builder = dialogBuilder.setMessage(text).setTitle(title).setPositiveButton(positive,
                    clickListener).setNegativeButton(negative, clickListener).setCancelable(false);
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // The task always records the dialog under YES_NO, the slot showConfirmDialog also
            // uses, so the two cannot be open at the same time.
            mainHandler.post(new ShowYesNoDialogTask(this, builder));
        } else {
            Logger2.warn("", "showGenericTwoButtonsDialog: alert already shown. Close it or change type");
        }
    }

    public final void showConfirmDialog(String text, ConfirmCallback callback) {
        // getContext must still return a live Context here; after release or collection, the
        // string lookups throw NullPointerException.
        this.showTwoButtonsDialog(DialogType.YES_NO, text, callback, this.getContext().getString(17039379), this.getContext().getString(17039369));
    }

    /** Asks whether to go on, under the given title; callback hears of the answer. */
    public final void showReasonDialog(String title, ConfirmCallback callback) {
        // The message is empty, so only the title and the two buttons show.
        this.showYesNoDialog(title, "", callback, this.getContext().getString(17039379), this.getContext().getString(17039369));
    }

    // Not implemented by this class.
    /** An alert with an OK button; callback hears of the OK. */
    public final void showAlert(String text, ConfirmCallback callback) {
        // This wrapper and the OK wrappers below share the OK_ONLY slot: while one is open,
        // further calls are refused with a warning.
        this.showOkDialog(text, callback);
    }

    /** A message with an OK button; callback, when not null, hears of the OK. */
    public final void showMessage(String text, ConfirmCallback callback) {
        this.showOkDialog(text, callback);
    }

    public final void showMessageWithCallback(String text, ConfirmCallback callback) {
        this.showOkDialog(text, callback);
    }

    public final void showInfoDialog(String text, ConfirmCallback callback) {
        this.showOkDialog(text, callback);
    }

    public final void showWarningDialog(String text, ConfirmCallback callback) {
        this.showOkDialog(text, callback);
    }

    public final void showErrorDialog(String text, ConfirmCallback callback) {
        this.showOkDialog(text, callback);
    }

    /** An OK-only dialog of the given type, with title. */
    public final void showOkOnlyDialog(DialogType dialogType, String title, String text, ConfirmCallback callback) {
        // Here the caller chooses the slot, so OK-only dialogs of different types can be open
        // together.
        this.doShowGenericOkOnlyDialog(dialogType, title, text, callback);
    }

    /** A question with yes and no buttons; callback hears of the answer. */
    public final void showDialog(String text, ConfirmCallback callback) {
        this.showConfirmDialog(text, callback);
    }

    /** An OK-only dialog that shows label; callback hears of the OK. */
    public final void setActionButton(String label, ConfirmCallback callback) {
        // label becomes the message text, not the button caption.
        this.doShowGenericOkOnlyDialog(DialogType.OK_ONLY, null, label, callback);
    }

    public final void showConfirmation(String text, ConfirmCallback callback) {
        this.showConfirmDialog(text, callback);
    }

    /** A dialog of the given type with two buttons of the given labels. */
    public final void showDialog(DialogType dialogType, String text, ConfirmCallback callback, String positive, String negative) {
        // Returns nothing, so the caller cannot tell whether the type was already open.
        this.showTwoButtonsDialog(dialogType, text, callback, positive, negative);
    }

    public final boolean hideDialog(DialogType dialogType) {
        return this.doHideDialog(dialogType);
    }

    /** Closes every dialog that this manager shows. */
    public final void dismissCurrent() {
        // Iterates over a copy of the keys, because doHideDialog removes entries and would
        // otherwise break the iteration with ConcurrentModificationException.
        for (Object type : new java.util.ArrayList(this.activeDialogs.keySet())) {
            this.doHideDialog((DialogType) type);
        }
    }

    /** A spinner with message, closed after timeout milliseconds (0 for never). */
    public final boolean showProgressDialog(int timeout, String message) {
        return this.showGenericSpinnerDialog(timeout, message);
    }

    /**
     * Uses the same path and the same single GENERAL_SPINNER slot as showProgressDialog.
     */
    public final boolean showLoadingDialog(int timeout, String message) {
        return this.showGenericSpinnerDialog(timeout, message);
    }

    @Override
    public void onResult(Object result, CodedError error) {
        // Throws AbstractMethodError, just as the base class does, so results must not be routed
        // to this method.
        throw new AbstractMethodError();
    }

    // Not implemented by this class.
    @Override
    public void handleValues(String[] values) {
        throw new AbstractMethodError();
    }
}
