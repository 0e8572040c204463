package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import gs1.Gs1Data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Gs1ParsingTest {

    private static Map<String, Object> parse(String data) throws Exception {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Object element : (ArrayList<?>) new CallbackHandler(data).getExtra()) {
            values.put(((Gs1Data) element).code, ((Gs1Data) element).values.get(0));
        }
        return values;
    }

    @Test
    public void fieldsSplitAtGroupSeparatorsAndEachCodeTakesItsOwnLength() throws Exception {
        // Spaces and non-ASCII characters are dropped; a fixed code (01) leaves the rest of its
        // field to the next code, a variable one (21, 10) takes the rest of its field.
        Map<String, Object> values = parse("01 00305353581435 21SN-0042\u001d10LOT\u00e97\u001d17261231");
        assertEquals(Arrays.asList("01", "21", "10", "17"), new ArrayList<>(values.keySet()));
        assertEquals("00305353581435", values.get("01"));
        assertEquals("SN-0042", values.get("21"));
        assertEquals("LOT7", values.get("10"));
        assertEquals("261231", values.get("17"));
        assertTrue(parse("").isEmpty());
        assertTrue(parse(null).isEmpty());
    }

    @Test
    public void aFieldWithAnUnknownCodeOrLeftoverRejectsTheWholeCode() {
        for (String data : new String[]{"0100305353581435\u001dZZ123", "0100305353581435XY", "BED-12"}) {
            try {
                new CallbackHandler(data);
                fail("accepted " + data);
            } catch (Exception expected) {
                assertTrue(expected.getMessage().startsWith("Unsupported/Unrecognized GS1!"));
            }
        }
    }
}
