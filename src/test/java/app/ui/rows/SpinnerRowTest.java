package app.ui.rows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.widget.Spinner;

import app.content.model.ChoiceItem;
import app.content.model.Measurement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpinnerRowTest {

    private static ChoiceItem choice(String id) {
        ChoiceItem item = new ChoiceItem();
        item.id = id;
        item.label = "score " + id;
        item.setChecked(false);
        return item;
    }

    @Test
    public void scoreValueReplyChecksOnlyTheMatchingOptionAndIsIgnoredInEditMode() {
        Context context = RuntimeEnvironment.getApplication();
        Measurement parameter = new Measurement();
        parameter.id = "RESP";
        parameter.typeCode = "5";
        for (String id : new String[] {"0", "1", "2", "3"}) parameter.dataItems.add(choice(id));
        SpinnerRow row = new SpinnerRow(0);
        row.bindParameter(parameter);
        row.spinner = new Spinner(context);
        DatasetItemAdapter adapter = new DatasetItemAdapter(context, android.R.layout.simple_spinner_item,
                parameter.dataItems, 0);
        adapter.context = context;
        adapter.list = parameter.dataItems;
        row.spinner.setAdapter(adapter);

        assertTrue(row.updateFromScoreValue("RESP", "2", "", "100", "160"));
        assertTrue(parameter.dataItems.get(2).isCheckedFlag());
        assertEquals("2", row.lastValue);
        assertEquals(2, row.spinner.getSelectedItemPosition());

        assertTrue(row.updateFromScoreValue("RESP", "3", "", "100", "160"));
        assertFalse(parameter.dataItems.get(2).isCheckedFlag());
        assertEquals(3, row.findSelectedIndex());

        row.editMode = true;
        assertFalse(row.updateFromScoreValue("RESP", "1", "", "100", "160"));
        assertEquals("3", row.lastValue);
        assertEquals(3, row.findSelectedIndex());
    }
}
