/*
 * Runnable that hides the spinner dialog, either directly (mode 0) or by posting a mode-0 task to
 * the main looper (any other mode).
 */
package app.dialog;

public final class DialogHideTask implements Runnable {

    public final int mode;
    public final DialogManager manager;

    public DialogHideTask(DialogManager manager, int mode) {
        this.mode = mode;
        this.manager = manager;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                {
                    DialogType dialogType = DialogType.GENERAL_SPINNER;
                    // Mode 0 is the task that hideSpinnerAsync posts, so it runs on the main
                    // thread, where the dialog lives.
                    manager.doHideDialog(dialogType);
                    return;
                }
            default:
                // Spinner timeout: hide it on the main thread
                try {
                    manager.hideSpinnerAsync();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
        }
    }
}
