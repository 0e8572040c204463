package app.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.content.model.Indicator;
import app.content.model.Measurement;
import app.dataset.EditDatasetMessage;
import app.ui.rows.BaseRowView;
import app.ui.rows.ReadOnlyRow;
import app.unit.timer.UnitStatus;
import app.unit.timer.UnitTimerController;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatasetItemsTest {

    private final RenderedDatasetController controller = new RenderedDatasetController();

    private BaseRowView row(String id, String type, String value, String index, String required) {
        Measurement m = new Measurement();
        m.id = id;
        m.typeCode = type;
        m.alias = "U-" + id;
        m.value = value;
        m.description = index;
        m.startTime = required;
        BaseRowView row = new ReadOnlyRow(0);
        row.editMode = true;
        row.bindParameter(m);
        if (controller.rows == null) controller.rows = new ArrayList<>();
        controller.rows.add(row);
        return row;
    }

    @Test
    public void savedItemsUseDotDecimalsAndTheAlternativeUnitId() {
        BaseRowView temperature = row("T", "1", "", "", "1");
        temperature.setLastValue("36,5");
        BaseRowView glucose = row("G", "1", "90", "", "0");
        glucose.setLastValue("5");
        glucose.deviceParamHandler = new UnitTimerController();
        glucose.deviceParamHandler.unitStatus = new UnitStatus("MMOL", "mmol/l", "5", "0", "30");
        glucose.deviceParamHandler.syncWith(glucose.parameter);
        row("N", "1", "", "", "0");

        ArrayList items = controller.generateItemsForAddNoScore();
        assertEquals(2, items.size());
        EditDatasetMessage message = new EditDatasetMessage();
        message.adeId = "DS2";
        message.newInterval = "0";
        message.items = items;
        message.editedItems = Indicator.filterDistinct(items);
        String xml = message.toXml();
        assertTrue(xml.contains("<Item><Id>T</Id><Value>36.5</Value>"));
        assertTrue(xml.contains("<Id>G</Id><Value>5</Value><IndexValue></IndexValue><UnitID>MMOL</UnitID>"));
        assertTrue(xml.contains("<EditedItems><Item><Id>G</Id><Value>90</Value>"));

        temperature.setLastValue("");
        assertTrue(controller.generateItemsForAddNoScore().isEmpty());
    }
}
