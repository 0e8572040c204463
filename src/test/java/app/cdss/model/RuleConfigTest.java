package app.cdss.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RuleConfigTest {

    private static RuleConfig config(ItemType type, String value) {
        RuleConfig config = new RuleConfig();
        config.setKey("K");
        config.setLabel("Setting");
        config.setType(type);
        config.setValue(value);
        config.setMinValue(1.0);
        config.setMaxValue(5.0);
        config.buildItem();
        return config;
    }

    private static String formula(String text, String code, String paused) {
        return "<Formula text=\"" + text + "\" level=\"1\" code=\"" + code + "\" paused=\"" + paused + "\">"
                + "<Param name=\"HR\" paramID=\"12\" unitID=\"3\" deviceType=\"1\"/></Formula>";
    }

    @Test
    public void formulaSettingChecksBracketsAndOperatorOrderAndReportsEachFaultyFormula() {
        RuleConfig valid = config(ItemType.XML, "<CustomData type=\"2\">"
                + formula("High HR", "( HR &amp;&amp; SpO2 ) || RR", "0") + formula("", "HR", "1") + "</CustomData>");
        assertTrue(valid.isFormula());
        assertTrue(valid.getItem().isKnownType());
        assertTrue(valid.getItem().getValidationMessages().isEmpty());

        RuleConfig faulty = config(ItemType.XML, "<CustomData type=\"2\">" + formula("Ok", "HR || RR", "0")
                + formula("Open", "( HR &amp;&amp; SpO2", "0") + formula("", "HR", "0")
                + formula("Lead", "&amp;&amp; HR", "0") + formula("Twice", "HR RR", "0") + "</CustomData>");
        assertFalse(faulty.getItem().isKnownType());
        ArrayList<ValidationMessage> messages = faulty.getItem().getValidationMessages();
        assertEquals(4, messages.size());
        assertEquals("2", messages.get(0).getName());
        assertEquals(ErrorCode.PARMETER_ERROR, messages.get(0).getStatus());
        assertEquals("3", messages.get(1).getName());
        assertEquals(ErrorCode.MISSING_TEXT, messages.get(1).getStatus());
        assertEquals("4", messages.get(2).getName());
        assertEquals("5", messages.get(3).getName());
    }

    @Test
    public void numericSettingsTakeCommaDecimalsAndMustStayWithinTheirBounds() {
        KeyValueRule inside = (KeyValueRule) config(ItemType.DECIMAL, "3,5").getItem();
        assertEquals("3.5", inside.getItems().get(0).getValue());
        assertTrue(inside.isKnownType());
        assertFalse(inside.getItems().get(0).getState().inError);

        KeyValueRule above = (KeyValueRule) config(ItemType.INTEGER, "6").getItem();
        assertFalse(above.isKnownType());
        assertTrue(above.getItems().get(0).getState().inError);
        assertFalse(config(ItemType.DECIMAL, "0,5").getItem().isKnownType());
        assertTrue(config(ItemType.INTEGER, "5").getItem().isKnownType());
        assertFalse(config(ItemType.DECIMAL, "abc").getItem().isKnownType());
        assertTrue(config(ItemType.TEXT, "abc").getItem().isKnownType());
    }

    @Test
    public void listSettingReadsItsChoicesAndAnUnknownXmlTypeStaysKeyAndValue() {
        RuleConfig list = new RuleConfig();
        list.setType(ItemType.LIST);
        list.setValue("/BVent1");
        list.setListData("<Choices><Choice><Key>0</Key><Label>Systole</Label><Value>/BSystole</Value></Choice>"
                + "<Choice><Key>2</Key><Label></Label><Value>/BVent1</Value></Choice></Choices>");
        list.buildItem();
        assertTrue(list.isKeyAndValue());
        RuleItem item = ((KeyValueRule) list.getItem()).getItems().get(0);
        assertEquals(DataType.LIST, item.getType());
        assertEquals(2, item.getListData().size());
        assertEquals("Systole", item.getListData().get(0).label);
        assertEquals("2", item.getListData().get(1).code);
        assertEquals("", item.getListData().get(1).label);
        assertEquals("/BVent1", item.getListData().get(1).detail);

        RuleConfig unknown = config(ItemType.XML, "<CustomData type=\"9\"><Formula text=\"x\"/></CustomData>");
        assertTrue(unknown.isKeyAndValue());
        assertFalse(unknown.getItem().isKnownType());
    }
}
