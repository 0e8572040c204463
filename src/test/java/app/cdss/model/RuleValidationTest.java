package app.cdss.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.cdss.items.ItemData;

import org.junit.Test;

import table.Cell;
import table.CellMark;
import table.TableRow;

public class RuleValidationTest {

    private static TableRow row(String... bounds) {
        TableRow row = new TableRow("HR", "Heart rate", "bpm", 0);
        for (int i = 0; i < bounds.length / 2; i++)
            row.getCells().add(new Cell(i, bounds[2 * i], bounds[2 * i + 1], i == 0, true));
        return row;
    }

    @Test
    public void tableRowWithRisingBoundsPassesAndAFallingMinIsMarked() {
        TableParameter rule = new TableParameter();
        rule.getRows().add(row("", "10", "10", "20", "20", ""));
        assertTrue(rule.isKnownType());
        assertTrue(rule.getRows().get(0).getHighlight().isDisabled());

        rule.getRows().set(0, row("", "10", "8", "20", "20", ""));
        assertFalse(rule.isKnownType());
        CellMark mark = rule.getRows().get(0).getHighlight().getMarks().get(0);
        assertEquals(1, mark.getColumn());
        assertTrue(mark.getFirstSelected());
        assertFalse(mark.getSecondSelected());
    }

    @Test
    public void tableRowWithAnOpenBoundInsideTheRowFails() {
        TableParameter rule = new TableParameter();
        rule.getRows().add(row("", "10", "10", "", "20", ""));
        assertFalse(rule.isKnownType());
        assertTrue(rule.getRows().get(0).getHighlight().getMarks().get(0).getSecondSelected());
    }

    @Test
    public void tableXmlWritesDotDecimalsAndLeavesOutUnnamedRows() {
        TableParameter rule = new TableParameter();
        rule.getRows().add(row("", "10,5", "10,5", ""));
        rule.getRows().add(new TableRow("", "", "", 0));
        String xml = rule.toXml();
        assertTrue(xml.contains("max=\"10.5\""));
        assertEquals(1, xml.split("<Row ").length - 1);
    }

    @Test
    public void rangeThresholdsMustNotFallAndAFallReportsTheParameter() {
        RangeParameter rule = new RangeParameter();
        ItemData item = new ItemData();
        item.setParameterName("SpO2");
        item.setLowHigh("85");
        item.setLowLow("90,5");
        item.setHighHigh("100");
        rule.getParameters().add(item);
        assertTrue(rule.isKnownType());
        assertTrue(rule.getValidationMessages().isEmpty());

        item.setLowLow("80");
        assertFalse(rule.isKnownType());
        assertTrue(item.getErrorFlags().getLowLowError());
        assertEquals(ErrorCode.PARMETER_ERROR, rule.getValidationMessages().get(0).getStatus());
        assertEquals("SpO2", rule.getValidationMessages().get(0).getName());

        item.setLowLow("90");
        assertTrue(rule.isKnownType());
        item.setLowLow("abc");
        assertFalse(rule.isKnownType());
        assertEquals("SpO2", rule.getValidationMessages().get(0).getName());
    }
}
