package app.message;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XmlMessageTest {
    @Test
    public void myBedRequestsNameTheBedAndNeedOne() {
        XmlMessage add = new XmlMessage(1);
        add.items = new ArrayList<>(Arrays.asList("B12"));
        assertTrue(add.toXml().contains("<Command>AddMyBed_RQ</Command><Body><ID>B12</ID></Body>"));
        XmlMessage remove = new XmlMessage(2);
        remove.items = new ArrayList<>(Arrays.asList("B12"));
        assertTrue(remove.toXml().contains("<Command>RemoveMyBed_RQ</Command><Body><ID>B12</ID></Body>"));

        XmlMessage empty = new XmlMessage(2);
        empty.items = new ArrayList<>();
        try {
            empty.toXml();
            fail();
        } catch (InvalidParameterException expected) {
        }
    }

    @Test
    public void systemOptionRequestsListEachModuleAndAllergiesOnlyGivenPatients() {
        XmlMessage options = new XmlMessage(4);
        options.items = new ArrayList<>(Arrays.asList("Domain", "User"));
        assertTrue(options.toXml().contains("<DestinationModule>SystemOptionManager</DestinationModule><Command>GetSystemOptions_RQ</Command>"
                + "<Body><ModuleIDs><ModuleID>Domain</ModuleID><ModuleID>User</ModuleID></ModuleIDs></Body>"));

        XmlMessage allergies = new XmlMessage();
        assertTrue(allergies.toXml().contains("<Command>GetAllergies_RQ</Command><Body></Body>"));
        allergies.items.add("P1");
        assertTrue(allergies.toXml().contains("<Body><PatientIds><PatientId>P1</PatientId></PatientIds></Body>"));
    }
}
