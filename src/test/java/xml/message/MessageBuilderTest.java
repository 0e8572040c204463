package xml.message;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import device.Device;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageBuilderTest {
    private static Device device(String name, String serial) {
        Device device = new Device();
        device.name = name;
        device.setDeviceId(serial);
        device.setNumber("7");
        device.setCategory("PUMP");
        return device;
    }

    @Test
    public void disconnectionConfirmsCarryTheBedAndEachDevice() {
        MessageBuilder single = new MessageBuilder(0);
        single.bedId = "B12";
        single.payload = device(null, "SN-1");
        String xml = single.toXml();
        assertTrue(xml.contains("<Command>ConfirmDisconnection_RQ</Command>"));
        assertTrue(xml.contains("<BedID><![CDATA[B12]]></BedID><Name><![CDATA[]]></Name><Serial><![CDATA[SN-1]]></Serial>"
                + "<Number><![CDATA[7]]></Number><Type><![CDATA[PUMP]]></Type>"));

        MessageBuilder batch = new MessageBuilder(1);
        batch.bedId = "B12";
        ArrayList<Device> devices = new ArrayList<>();
        devices.add(device("Pump A", "SN-1"));
        devices.add(device("Pump B", "SN-2"));
        batch.payload = devices;
        xml = batch.toXml();
        assertTrue(xml.contains("<Command>ConfirmDisconnections_RQ</Command><Body><ConfirmDisconnections><ConfirmDisconnection>"));
        assertTrue(xml.indexOf("<![CDATA[Pump A]]>") < xml.indexOf("<![CDATA[Pump B]]>"));
        assertTrue(xml.indexOf("<![CDATA[Pump A]]>") > 0);
        assertTrue(xml.endsWith("</ConfirmDisconnection></ConfirmDisconnections></Body></MobileMessage>"));
    }
}
