package ui.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.widget.EditText;

import app.content.model.Measurement;
import app.dgm.util.DgmDispatcher;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RowValidationTest {

    private static Measurement item(String min, String max, String required) {
        Measurement m = new Measurement();
        m.id = "T";
        m.typeCode = "1";
        m.minValue = min;
        m.maxValue = max;
        m.startTime = required;
        return m;
    }

    @Test
    public void textRowChecksItsRangeAndTheRequiredFlagTheDatasetCarries() {
        Context context = RuntimeEnvironment.getApplication();
        EditText input = new EditText(context);
        CombinedValidator validator = new DgmDispatcher(context).attachToTextView(item("35", "42", "1"), input);
        assertTrue(validator.validate());

        input.setText("42");
        assertTrue(validator.validate());
        input.setText("42.5");
        assertFalse(validator.validate());
        assertEquals(context.getString(com.dorsaza.app.digistatmobile.R.string.validation_range, "35", "42"),
                validator.getDisplayText());
        input.setText("abc");
        assertFalse(validator.validate());

        input.setText("");
        assertFalse(validator.validate());
        assertEquals(context.getString(com.dorsaza.app.digistatmobile.R.string.validation_required),
                validator.getDisplayText());

        EditText optional = new EditText(context);
        CombinedValidator open = new DgmDispatcher(context).attachToTextView(item("", "", "0"), optional);
        optional.setText("x");
        optional.setText("");
        assertTrue(open.validate());
    }

    @Test
    public void dualRowSplitsItsBoundsAtTheBarAndChecksEachField() {
        Context context = RuntimeEnvironment.getApplication();
        EditText systolic = new EditText(context);
        EditText diastolic = new EditText(context);
        ArrayList<CombinedValidator> validators = new DgmDispatcher(context)
                .attachToDualEditTextView(item("90|50", "180|110", ""), systolic, diastolic);
        assertEquals(2, validators.size());

        systolic.setText("100");
        diastolic.setText("100");
        assertTrue(validators.get(0).validate());
        assertTrue(validators.get(1).validate());

        systolic.setText("60");
        diastolic.setText("120");
        assertFalse(validators.get(0).validate());
        assertFalse(validators.get(1).validate());
        assertEquals(context.getString(com.dorsaza.app.digistatmobile.R.string.validation_range, "50", "110"),
                validators.get(1).getDisplayText());
    }
}
