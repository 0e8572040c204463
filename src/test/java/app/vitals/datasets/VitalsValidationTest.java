package app.vitals.datasets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import app.model4.MeasurementItem;
import app.validation2.CompositeValidator;

import com.dorsaza.app.digistatmobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VitalsValidationTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private CompositeValidator validate(MeasurementItem item, EditText field, String text) {
        CompositeValidator validator = new CallbackRouter(6, context).attachValidation(item, field);
        field.setText(text);
        return validator;
    }

    @Test
    public void requiredValueMustLieWithinBothBounds() {
        MeasurementItem item = new MeasurementItem();
        item.setMinValue(35.0);
        item.setMaxValue(42.0);
        item.setHasThreshold(true);
        EditText field = new EditText(context);
        CompositeValidator validator = validate(item, field, "42.5");
        assertFalse(validator.isValid());
        assertTrue(validator.isBlocking());
        assertEquals(context.getString(R.string.field_outside_level, "35", "42"), validator.getErrorMessage());

        field.setText("36.5");
        assertTrue(validator.isValid());
        field.setText("42");
        assertTrue(validator.isValid());
        field.setText("abc");
        assertFalse(validator.isValid());

        field.setText("");
        assertFalse(validator.isValid());
        assertEquals(context.getString(R.string.field_is_required), validator.getErrorMessage());
    }

    @Test
    public void lowerBoundAloneChecksOnlyTheMinimumAndAnOptionalFieldMayStayEmpty() {
        MeasurementItem item = new MeasurementItem();
        item.setMinValue(90.0);
        EditText field = new EditText(context);
        CompositeValidator validator = validate(item, field, "85");
        assertFalse(validator.isValid());
        assertEquals(context.getString(R.string.value_lower_than, "90"), validator.getErrorMessage());

        field.setText("1000");
        assertTrue(validator.isValid());
        field.setText("");
        assertTrue(validator.isValid());
    }
}
