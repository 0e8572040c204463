package xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import xml.message.AckMessage;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommandResponseTest {
    @Test
    public void failedReplyCarriesItsStatusDescriptionAndCode() throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader("<MobileMessage><Command>Ack_RS</Command><Status>ko</Status>"
                + "<Desc>Bed locked</Desc><Code>17</Code><UTCTimestamp>1700000000</UTCTimestamp></MobileMessage>"));
        AckMessage reply = new AckMessage();
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) reply.parseElement(parser, parser.getName());
        }

        assertFalse(reply.isSuccess());
        assertTrue(reply.isError());
        assertEquals("Bed locked", reply.errorMessage);
        assertEquals("Bed locked", reply.errorDesc);
        assertEquals("Bed locked", reply.desc);
        assertEquals(17, reply.errorCode);
        assertEquals(17, reply.code);
        assertEquals(1700000000L, reply.timestamp);
    }
}
