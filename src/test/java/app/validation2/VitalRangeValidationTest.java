package app.validation2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.widget.EditText;

import app.model4.MeasurementItem;
import app.vitals.datasets.CallbackRouter;
import com.dorsaza.app.digistatmobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "en-rUS")
public class VitalRangeValidationTest {

    private static MeasurementItem item(Double min, Double max, Boolean threshold) {
        MeasurementItem item = new MeasurementItem();
        item.setMinValue(min);
        item.setMaxValue(max);
        item.setHasThreshold(threshold);
        return item;
    }

    @Test
    public void bothBoundsAreInclusiveAndAnEmptyRequiredFieldNamesTheRequirement() {
        Context context = RuntimeEnvironment.getApplication();
        EditText input = new EditText(context);
        CompositeValidator validator = new CallbackRouter(6, context).attachValidation(item(35.0, 42.0, true), input);
        assertTrue(validator.isValid());

        input.setText("36.5");
        assertTrue(validator.isValid());
        input.setText("42");
        assertTrue(validator.isValid());
        input.setText("42.1");
        assertFalse(validator.isValid());
        assertTrue(validator.isBlocking());
        assertTrue(validator.getErrorMessage().contains("35") && validator.getErrorMessage().contains("42"));
        input.setText("abc");
        assertFalse(validator.isValid());

        input.setText("");
        assertFalse(validator.isValid());
        assertEquals(context.getString(R.string.field_is_required), validator.getErrorMessage());
    }

    @Test
    public void aSingleBoundChecksOnlyItsSideAndAnOptionalFieldMayStayEmpty() {
        Context context = RuntimeEnvironment.getApplication();
        EditText upper = new EditText(context);
        CompositeValidator maxOnly = new CallbackRouter(6, context).attachValidation(item(null, 200.0, null), upper);
        upper.setText("-5");
        assertTrue(maxOnly.isValid());
        upper.setText("201");
        assertFalse(maxOnly.isValid());
        upper.setText("");
        assertTrue(maxOnly.isValid());

        EditText lower = new EditText(context);
        CompositeValidator minOnly = new CallbackRouter(6, context).attachValidation(item(10.0, null, false), lower);
        lower.setText("9.5");
        assertFalse(minOnly.isValid());
        lower.setText("1000");
        assertTrue(minOnly.isValid());
    }
}
