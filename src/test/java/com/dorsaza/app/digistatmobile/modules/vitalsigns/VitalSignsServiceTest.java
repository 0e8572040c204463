package com.dorsaza.app.digistatmobile.modules.vitalsigns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.content.model.EntryDraft;
import app.content.model.Indicator;
import app.content.model.ItemGroup;
import app.content.model.Measurement;
import app.dataset.AHolder;
import app.dataset.ActualDatasetEnroll;
import app.dataset.CalculateScoreMessage;
import app.dataset.EditHolder;
import app.dataset.EditDatasetMessage;
import app.dataset.EditActualDatasetRecord;
import app.dataset.EnableDatasetRecord;
import app.dataset.EntryList;
import app.dataset.ExpiredDataset;
import app.dataset.ExpiredList;
import app.dataset.ItemCollection;
import app.dataset.NList;
import app.dataset.NameRecord;
import app.dataset.StandardDataset;
import app.dataset.TextRecord;
import app.dataset.NewScoreRecord;
import app.dataset.ToolHolder;
import app.dataset.ActualDatasetEditedRecord;
import dataset.MediaRecord;
import dataset.ReminderList;
import xml.CommandResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import server.HospitalServer;

/**
 * The vital signs requests as the app writes them, answered by the replacement server and read back
 * by the module's parser into the objects VSModule.receive takes.
 */
@RunWith(RobolectricTestRunner.class)
public class VitalSignsServiceTest {

    private HospitalServer server;
    private Socket socket;
    private BufferedReader in;
    private Writer out;

    @Before
    public void connect() throws Exception {
        server = new HospitalServer("127.0.0.1", 0, 0, new File("stubs/server/hospital.xml"));
        server.setVerbose(false);
        server.start();
        socket = new Socket("127.0.0.1", server.port());
        socket.setSoTimeout(5000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
    }

    @After
    public void close() throws Exception {
        socket.close();
        server.stop();
    }

    private static String request(String command, String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>VITALSIGNS</SourceModule><DestinationModule>VitalSignsManager</DestinationModule><Command>"
                + command + "</Command><Body>" + body + "</Body></MobileMessage>";
    }

    /** Sends one request and reads the next message, as DGMService hands it to the module's parser. */
    private CommandResponse ask(String message) throws Exception {
        if (message != null) {
            out.write(message + "\r\n");
            out.flush();
        }
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(in.readLine()));
        while (!(parser.getEventType() == XmlPullParser.START_TAG && "DestinationModule".equals(parser.getName())))
            parser.next();
        parser.next();
        return (CommandResponse) new VSParser().parseCommand("VitalSignsManager", parser.getText(), parser);
    }

    private static Indicator item(String id, String value) {
        Indicator item = new Indicator();
        item.id = id;
        item.displayText = value;
        return item;
    }

    @Test
    public void datasetsOfAPatientAreListedAndEnablingOneChangesThemAndNotifies() throws Exception {
        ExpiredList active = (ExpiredList) ask(request("GetActiveDatasets_RQ", "<ID>101</ID>"));
        assertEquals(5, active.items.size());
        ActualDatasetEnroll ews = (ActualDatasetEnroll) active.items.get(0);
        assertEquals("ADE1 SD1 true 240 1700000000 1 1", ews.id + " " + ews.bedId + " " + ews.enabled + " " + ews.note
                + " " + ews.lastTime + " " + ews.count + " " + ews.interval);
        assertEquals("", ((ActualDatasetEnroll) active.items.get(1)).lastTime);

        String enable = request("EnableDataset_RQ", "<EnableDataset><sd_ID>SD2</sd_ID><PatientID>102</PatientID>"
                + "<Enabled>true</Enabled><Interval>30</Interval><Reminder>true</Reminder></EnableDataset>");
        assertTrue(((EnableDatasetRecord) ask(enable)).isSuccess());
        ToolHolder notification = (ToolHolder) ask(null);
        assertEquals("102 SD2 true true", notification.tool.patientId + " " + notification.tool.datasetId + " "
                + notification.tool.enabledText + " " + notification.tool.activeText);
        StandardDataset balance = (StandardDataset) ((NList) ask(request("GetAllDatasets_RQ", "<ID>102</ID>"))).items.get(1);
        assertEquals("SD2 true true 30", balance.id + " " + balance.enabledText + " " + balance.notifyText + " " + balance.note);

        assertEquals("Unknown patient 109", ask(request("GetActiveDatasets_RQ", "<ID>109</ID>")).errorMessage);
    }

    @Test
    public void aDatasetIsScoredSavedOpenedAndEdited() throws Exception {
        CalculateScoreMessage score = new CalculateScoreMessage(1);
        score.id = "ADE1";
        score.items = new ArrayList();
        score.items.add(item("SI1", "120"));
        score.items.add(item("SI2", "39.5"));
        score.items.add(item("SI3", "O2"));
        NewScoreRecord computed = (NewScoreRecord) ask(score.toXml());
        assertEquals("7 #C62828 High risk", computed.second + " " + computed.first + " " + computed.description);
        score.items.add(item("SI1", "fast"));
        assertTrue(ask(score.toXml()).isError());

        EditDatasetMessage add = new EditDatasetMessage();
        add.adeId = "ADE1";
        add.newInterval = "0";
        add.items = new ArrayList();
        add.items.add(item("SI1", "70"));
        assertEquals("AD3", ((TextRecord) ask(add.toXml())).text);
        NameRecord added = (NameRecord) ask(null);
        assertEquals("101 ADE1", added.first + " " + added.second);

        ItemCollection list = (ItemCollection) ask(request("GetActualDatasetList_RQ", "<ID>ADE1</ID>"));
        assertEquals("AD3", ((ItemGroup) ((EditHolder) list.pairs.get(1)).source).id);
        ItemGroup details = (ItemGroup) ((AHolder) ask(request("GetActualDatasetDetails_RQ", "<ID>AD3</ID>"))).holder;
        Measurement heartRate = ((EntryDraft) details.entries.get(0)).toMeasurement();
        assertEquals("SI1 70 bpm", heartRate.id + " " + heartRate.value + " " + heartRate.unit);

        heartRate.value = "75";
        CalculateScoreMessage edit = new CalculateScoreMessage(2);
        edit.id = "AD3";
        edit.items = new ArrayList();
        edit.items.add(heartRate);
        assertTrue(((EditActualDatasetRecord) ask(edit.toXml())).isSuccess());
        ActualDatasetEditedRecord edited = (ActualDatasetEditedRecord) ask(null);
        assertEquals("101 AD3", edited.first + " " + edited.third);
        details = (ItemGroup) ((AHolder) ask(request("GetActualDatasetDetails_RQ", "<ID>AD3</ID>"))).holder;
        assertEquals("75", ((EntryDraft) details.entries.get(0)).value);
    }

    @Test
    public void remindersListTheDueDatasetsWithReminder() throws Exception {
        ReminderList reminders = (ReminderList) ask(request("GetReminders_RQ", ""));
        assertEquals(2, reminders.items.size());
        ExpiredDataset due = (ExpiredDataset) reminders.items.get(0);
        assertEquals("ADE1 101", due.adeId + " " + due.patientId);
    }

    @Test
    public void mediasOfADatasetAreListed() throws Exception {
        EntryList medias = (EntryList) ask(request("GetMedias_RQ", "<ID>AD1</ID>"));
        assertEquals("chart.jpg", ((MediaRecord) medias.entries.get(0)).name);
        assertEquals(0, ((EntryList) ask(request("GetMedias_RQ", "<ID>AD9</ID>"))).entries.size());
    }
}
