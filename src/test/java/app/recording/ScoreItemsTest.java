package app.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.content.model.Indicator;
import app.content.model.Measurement;
import app.dataset.CalculateScoreMessage;
import app.ui.rows.BaseRowView;
import app.ui.rows.TextParamRow;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScoreItemsTest {

    private static BaseRowView row(String id, String type, String required, String value, String index) {
        Measurement parameter = new Measurement();
        parameter.id = id;
        parameter.typeCode = type;
        parameter.startTime = required;
        TextParamRow row = new TextParamRow(0);
        row.parameter = parameter;
        row.lastValue = value;
        row.lastIndex = index;
        row.originalValue = "37";
        return row;
    }

    @Test
    public void scoreTakesValuedItemsSkipsHeadersAndMediaAndAMissingRequiredValueCancelsIt() {
        RenderedDatasetController controller = new RenderedDatasetController();
        controller.rows = new ArrayList<>();
        controller.rows.add(row("H", "14", "1", "", ""));
        controller.rows.add(row("P", "7", "1", "", ""));
        controller.rows.add(row("T", "1", "0", "38.5", ""));
        controller.rows.add(row("G", "5", "1", "", "2"));
        controller.rows.add(row("N", "1", "0", "", null));
        ArrayList items = controller.generateItemsForScore();
        assertEquals(2, items.size());
        Indicator first = (Indicator) items.get(0);
        assertEquals("T", first.id);
        assertEquals("38.5", first.displayText);
        assertEquals("37", first.key);
        assertEquals("2", ((Indicator) items.get(1)).rangeText);

        CalculateScoreMessage request = new CalculateScoreMessage(1);
        request.id = "SD1";
        request.items = items;
        String xml = request.toXml();
        assertTrue(xml.contains("<Command>CalculateNewScore_RQ</Command>"));
        assertTrue(xml.contains("<ID>SD1</ID>"));
        assertTrue(xml.contains("<Item><Id><![CDATA[T]]></Id><Value><![CDATA[38.5]]></Value><IndexValue><![CDATA[]]></IndexValue></Item>"));

        controller.rows.add(row("R", "1", "true", null, ""));
        assertTrue(controller.generateItemsForScore().isEmpty());
    }
}
