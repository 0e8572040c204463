package app.dataset.details;

import android.view.View;

/**
 * Action 0 dismisses the dialog. Every other action opens the encounter's help link, its note.
 */
public final class DialogClickListener implements View.OnClickListener{

    public final DatasetDetailsDialog dialog;
    public final int action;

    public DialogClickListener(DatasetDetailsDialog dialog3, int action) {
        this.action = action;
        this.dialog = dialog3;
    }

    @Override
    public void onClick(View v) {
        int i = this.action;

        switch (i) {
            default:{
                DatasetDetailsDialog dialog = this.dialog;

                String link = dialog.encounter.getNote();

                // A missing link is passed on as an empty string.
                String orEmpty4 = link == null ? "" : link;
                dialog.activity.openDatasetHelpLink(orEmpty4);
                return;
            }
            case 0:{

                DatasetDetailsDialog dialog3 = this.dialog;
                dialog3.dismiss();
                return;

            }



        }
    }
}
