package app.form;

import android.view.View;

import app.recording.DatasetComponent;
import app.recording.DatasetController;
import app.recording.SequentialDatasetController;
import app.vitalsigns.dataset.VSDatasetFragment;

public abstract class BasePage extends DatasetComponent {
    /** Set once the page has been shown; its rows and flags exist from then on. */
    public boolean active;
    /** Set after the first showing; later showings restore the rows from the choices' checked state. */
    public boolean restored;

    public BasePage(int id) {
        super(id);
    }

    public abstract void render(VSDatasetFragment fragment, View view);

    /**
     * Null unless the controller is a SequentialDatasetController. The pages call
     * getHost().getHostContext() without a check, so they need one.
     */
    public final SequentialDatasetController getHost() {
        DatasetController dataControl = this.controller;
        if (dataControl != null && dataControl instanceof SequentialDatasetController) {
            SequentialDatasetController controller = (SequentialDatasetController) dataControl;
            return controller;
        }
        return null;
    }

    public void reset() {
    }

    public void refresh2() {
    }

}
