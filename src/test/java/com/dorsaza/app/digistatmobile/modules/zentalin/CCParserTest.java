package com.dorsaza.app.digistatmobile.modules.zentalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import app.cdss.driver.DeviceInfo;
import app.cdss.messages.ItemHolderC;
import app.cdss.messages.ItemListC;
import app.cdss.model.ItemType;
import app.cdss.model.CdssRule;
import app.cdss.model.RuleConfig;
import app.error.ServerError;
import xml.ParsedMessage;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CCParserTest {

    /** Hands the parser over as the service does: on the text of DestinationModule. */
    private static ParsedMessage parse(String command, String status, String body) throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader("<MobileMessage><SourceModule>CC</SourceModule>"
                + "<DestinationModule>ZENTALIN</DestinationModule><Command>" + command + "</Command>"
                + status + "<Body>" + body + "</Body></MobileMessage>"));
        while (!(parser.getEventType() == XmlPullParser.START_TAG && "DestinationModule".equals(parser.getName()))) {
            parser.next();
        }
        parser.next();
        return new CCParser().parseCommand("CC", "ZENTALIN", parser);
    }

    @Test
    public void patientRulesReplyGivesEachRuleWithItsFlagsAndNoError() throws Exception {
        ParsedMessage message = parse("GetPatientRules_RS", "<Status>OK</Status>",
                "<CDSSRule><ID>4</ID><RuleName>Sepsis</RuleName><Uri></Uri><Enabled>1</Enabled>"
                        + "<Editable>false</Editable><Configurable>true</Configurable><Copyable>0</Copyable></CDSSRule>"
                        + "<CDSSRule><ID>9</ID><RuleName>Hypoxia</RuleName><Uri>cdss://9</Uri><Enabled>0</Enabled></CDSSRule>");

        ItemHolderC reply = (ItemHolderC) message;
        assertEquals("GetPatientRules_RS", reply.name);
        assertEquals(2, reply.items.size());
        CdssRule first = (CdssRule) reply.items.get(0);
        assertEquals(4, first.ruleId);
        assertEquals("Sepsis", first.name);
        assertEquals("", first.description);
        assertTrue(first.enabled);
        assertFalse(first.checked);
        assertTrue(first.valid);
        assertFalse(first.visible);
        CdssRule second = (CdssRule) reply.items.get(1);
        assertEquals(9, second.ruleId);
        assertEquals("cdss://9", second.description);
        assertFalse(second.enabled);
        assertNull(CCModule.toResponseCommand(reply));
    }

    @Test
    public void failedReplyBecomesAServerErrorWithTheServersTextAndCode() throws Exception {
        ParsedMessage message = parse("GetPatientRules_RS",
                "<Status>KO</Status><Desc>Patient not found</Desc><Code>12</Code>", "");

        ServerError error = CCModule.toResponseCommand(message);
        assertEquals("Patient not found", error.desc);
        assertEquals(12, error.code);
    }

    @Test
    public void ruleOptionsReplyReadsTypeValueIndexAndLimits() throws Exception {
        ItemListC reply = (ItemListC) parse("GetPatientRuleOptions_RS", "<Status>OK</Status>",
                "<CDSSRuleOptions><CDSSRuleOption><RuleID>4</RuleID><Name>threshold</Name><Label></Label>"
                        + "<Type>3</Type><Value>37,5</Value><Index>2</Index><MaxLimit>42,0</MaxLimit><MinLimit></MinLimit>"
                        + "</CDSSRuleOption><CDSSRuleOption><RuleID>4</RuleID><Name>note</Name><Label>Note</Label>"
                        + "<Type>7</Type><Value></Value></CDSSRuleOption></CDSSRuleOptions>");

        assertEquals(2, reply.items.size());
        RuleConfig threshold = (RuleConfig) reply.items.get(0);
        assertEquals(4, threshold.getRuleId());
        assertEquals("threshold", threshold.getKey());
        assertEquals("", threshold.getLabel());
        assertEquals(ItemType.DECIMAL, threshold.getType());
        assertEquals("37,5", threshold.getValue());
        assertEquals(2, threshold.getDecimals());
        assertEquals(42.0, threshold.getMaxValue(), 0.0);
        assertNull(threshold.getMinValue());
        RuleConfig note = (RuleConfig) reply.items.get(1);
        assertEquals(ItemType.UNKNOWN, note.getType());
        assertEquals("", note.getValue());
    }

    @Test
    public void configuredDriverReplyFillsTheActivitysDriverListWithKnownParametersOnly() throws Exception {
        ParsedMessage reply = parse("GetConfiguredDriver_RS", "<Status>OK</Status>",
                "<ConfiguredDriver><DvdID>31</DvdID><DeviceType>5,7</DeviceType><Model>M1</Model><Name>Monitor</Name>"
                        + "<DrvID>drv-31</DrvID><Param><ParamID>HR</ParamID><UnitID>bpm</UnitID><ParamLabel>Heart rate</ParamLabel>"
                        + "<UnitLabel></UnitLabel><ParameterType>NUMERIC</ParameterType></Param>"
                        + "<Param><ParamID>?</ParamID></Param></ConfiguredDriver>");
        CCModule module = new CCModule();
        module.setActivity(Robolectric.buildActivity(CCActivity.class).get());
        assertTrue(module.receive(reply));
        shadowOf(Looper.getMainLooper()).idle();

        DeviceInfo driver = module.getActivity().getDriverConfigurations().get(0);
        assertEquals(31, driver.id);
        assertEquals(5, driver.getFirstParamId());
        assertEquals("drv-31", driver.uuid);
        assertEquals(1, driver.params.size());
        assertEquals("Heart rate", driver.params.get(0).label);
        assertEquals("", driver.params.get(0).unitName);
        assertNull(parse("NoSuchCommand_RS", "", ""));
    }
}
