package app.version3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The links of diary note reminders: which module they open, at which page, with which query. */
public class DeepLinkParserTest {
    @Test
    public void providerComesFromTheSchemeOrTheFirstSegmentThroughItsAlias() {
        DeepLinkParser link = DeepLinkParser.parse("ONLINE://chart?patient=7&range=24h");
        assertEquals("ONLINEMOBILE", link.provider);
        assertEquals("chart", link.path);
        assertEquals("patient=7&range=24h", link.query);

        link = DeepLinkParser.parse("app://ONLINE/labs");
        assertEquals("ONLINEMOBILE", link.provider);
        assertEquals("labs", link.path);
        assertEquals("", link.query);

        assertNull(DeepLinkParser.parse("app://DIARY/notes"));
        assertNull(DeepLinkParser.parse("app://labs"));
        assertNull(DeepLinkParser.parse("ONLINEMOBILE/labs"));
    }
}
