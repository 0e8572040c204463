package com.dorsaza.app.digistatmobile.modules.zentalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import app.cdss.messages.ItemListC;
import app.cdss.model.KeyValueRule;
import app.cdss.model.RuleConfig;
import app.cdss.model.RuleItem;
import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.service.DGMService;

@RunWith(RobolectricTestRunner.class)
public class CCModuleTest {

    private static String option(String name, int type, String value) {
        return "<CDSSRuleOption><RuleID>4</RuleID><Name>" + name + "</Name><Label>" + name + "</Label><Type>" + type
                + "</Type><Value>" + value + "</Value></CDSSRuleOption>";
    }

    @Test
    public void ruleOptionsReplyGathersTheKeyValueOptionsUnderTheFirstOne() throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader("<MobileMessage><DestinationModule>ZENTALIN</DestinationModule>"
                + "<Command>GetPatientRuleOptions_RS</Command><Status>OK</Status><Body><CDSSRuleOptions>"
                + option("threshold", 3, "37.5")
                + option("range", 4, "&lt;CustomData type=\"1\"&gt;&lt;/CustomData&gt;")
                + option("note", 0, "check") + "</CDSSRuleOptions></Body></MobileMessage>"));
        while (!"DestinationModule".equals(parser.getName())) parser.next();
        parser.next();
        ItemListC reply = (ItemListC) new CCParser().parseCommand("CC", "ZENTALIN", parser);
        DGMService.isServiceRunning = false;
        DGMService.isServiceStarting = false;
        DGMService service = Robolectric.buildService(DGMService.class).create().startCommand(0, 1).get();
        CCModule module = (CCModule) service.moduleRegistry.getModule("ZENTALIN");

        assertTrue(module.receive(reply));

        assertEquals(2, reply.items.size());
        RuleConfig gathered = (RuleConfig) reply.items.get(0);
        assertEquals(service.getString(R.string.menuetco2), gathered.getKey());
        KeyValueRule values = (KeyValueRule) gathered.getItem();
        assertEquals(2, values.getItems().size());
        assertEquals("threshold", ((RuleItem) values.getItems().get(0)).getKey());
        assertEquals("37.5", ((RuleItem) values.getItems().get(0)).getValue());
        assertEquals("note", ((RuleItem) values.getItems().get(1)).getKey());
        assertTrue(((RuleConfig) reply.items.get(1)).isRange());
    }
}
