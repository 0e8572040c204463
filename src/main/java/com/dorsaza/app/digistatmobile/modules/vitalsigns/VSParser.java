package com.dorsaza.app.digistatmobile.modules.vitalsigns;

import xml.CommandResponse;
import xml.ParsedMessage;

import app.modules2.DataModule;

import app.archive.Logger2;

import app.content.model.EntryDraft;
import app.content.model.ItemGroup;
import app.content.model.ItemOption;

import app.dataset.AHolder;
import app.dataset.ActualDatasetEnroll;
import app.dataset.DatasetItem;
import app.dataset.DetailRecord;
import app.dataset.EditHolder;
import app.dataset.EditActualDatasetRecord;
import app.dataset.EnableDatasetRecord;
import app.dataset.EntryList;
import app.dataset.ExpiredDataset;
import app.dataset.ExpiredList;
import app.dataset.FourRecord;
import app.dataset.ItemCollection;
import app.dataset.LList;
import app.dataset.ListRecord;
import app.dataset.NList;
import app.dataset.NameRecord;
import app.dataset.PlainRecord;
import app.dataset.StandardDataset;
import app.dataset.StandardDatasetItem;
import app.dataset.TextRecord;
import app.dataset.ThreeTextRecord;
import app.dataset.NewScoreRecord;
import app.dataset.ToolHolder;
import app.dataset.TripleRecord;
import app.dataset.ActualDatasetEditedRecord;
import app.dataset.ValueList;

import dataset.MediaRecord;
import dataset.ParameterValueRecord;
import dataset.ReminderList;
import dataset.ScoreValueRecord;
import dataset.SubItemFromParameterRecord;
import dataset.SubItemFromValueRecord;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;

/**
 * Builds a typed response object from one vital-signs XML message. The Command text decides the
 * type; each list entry is an element of its own (ActualDataset, StandardDataset, StandardItem
 * with its Options, Item, ExpiredDataset, Media, Parameter), and the tags inside an entry, or
 * inside the Body for single values, fill its fields.
 */
public class VSParser extends DataModule {

    @Override
    public final ParsedMessage parseCommand(String source, String destination, XmlPullParser xmlPullParser) {
        try {
            CommandResponse message = null;
            ArrayList<Object> records = new ArrayList<>();
            ArrayList<String> tags = new ArrayList<>();
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = xmlPullParser.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    if (name.equalsIgnoreCase("Command")) {
                        xmlPullParser.next();
                        String text = xmlPullParser.getText();
                        message = create(text);
                        if (message == null) {
                            Logger2.warn("VSParser", "parseMessage: WARN: Command not handled: " + text);
                            return null;
                        }
                        message.name = text;
                        message.source = source;
                        message.destination = destination;
                    } else if (message != null && (!records.isEmpty() || !message.parseElement(xmlPullParser, name))) {
                        // Inside a list entry, Status and Code are the entry's own fields.
                        Object parent = records.isEmpty() ? message : records.get(records.size() - 1);
                        Object record = open(parent, name);
                        if (record != null) {
                            records.add(record);
                            tags.add(name);
                        } else {
                            // An empty element sets an empty text.
                            eventType = xmlPullParser.next();
                            if (eventType != XmlPullParser.TEXT) {
                                if (eventType == XmlPullParser.END_TAG) {
                                    set(parent, name, "");
                                }
                                continue;
                            }
                            set(parent, name, xmlPullParser.getText());
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (name.equalsIgnoreCase("Body")) {
                        return message;
                    }
                    if (!tags.isEmpty() && tags.get(tags.size() - 1).equalsIgnoreCase(name)) {
                        tags.remove(tags.size() - 1);
                        records.remove(records.size() - 1);
                    }
                }
                eventType = xmlPullParser.next();
            }
        } catch (Exception e) {
            Logger2.error("VSParser", "parseMessage: ERR! " + e.getMessage());
        }
        return null;
    }

    /** The response object of a command, or null for a command this module does not read. */
    private static CommandResponse create(String command) {
        switch (command) {
            case "GetActiveDatasets_RS": return new ExpiredList();
            case "GetAllDatasets_RS": return new NList();
            case "EnableDataset_RS": return new EnableDatasetRecord();
            case "GetStandardItems_RS": return new ValueList();
            case "CalculateNewScore_RS": return new NewScoreRecord();
            case "CalculateExistingScore_RS": return new ThreeTextRecord();
            case "AddActualDataset_RS": return new TextRecord();
            case "EditActualDataset_RS": return new EditActualDatasetRecord();
            case "GetActualDatasetList_RS": return new ItemCollection();
            case "GetActualDatasetDetails_RS": return new AHolder();
            case "ActualDatasetAdded_RQ": return new NameRecord();
            case "ActualDatasetEdited_RQ": return new ActualDatasetEditedRecord();
            case "ActualDatasetDeleted_RQ": return new TripleRecord();
            case "ActualDatasetsExpired_RQ": return new ListRecord();
            case "GetReminders_RS": return new ReminderList();
            case "EnableDatasetNotification_RQ": return new ToolHolder();
            case "GetMedias_RS": return new EntryList();
            case "GetParameterValue_RS": return new ParameterValueRecord();
            case "GetSubItemFromParameter_RS": return new SubItemFromParameterRecord();
            case "GetSubItemFromValue_RS": return new SubItemFromValueRecord();
            case "GetActualSubItemFromValue_RS": return new FourRecord();
            case "GetScoreValue_RS": return new ScoreValueRecord();
            case "GetAllDatasetParameters_RS": return new LList();
            default: return null;
        }
    }

    /** Starts the list entry that the tag opens below the parent and adds it there, or null. */
    private static Object open(Object parent, String tag) {
        Object record = null;
        if (parent instanceof ExpiredList && tag.equals("ActualDataset")) {
            ((ExpiredList) parent).addItem((ActualDatasetEnroll) (record = new ActualDatasetEnroll()));
        } else if (parent instanceof NList && tag.equals("StandardDataset")) {
            ((NList) parent).addItem((StandardDataset) (record = new StandardDataset()));
        } else if (parent instanceof ValueList && tag.equals("StandardItem")) {
            ((ValueList) parent).addValue((StandardDatasetItem) (record = new StandardDatasetItem()));
        } else if (parent instanceof StandardDatasetItem && tag.equals("Option")) {
            ((StandardDatasetItem) parent).options.add(record = new PlainRecord());
        } else if (parent instanceof ItemCollection && tag.equals("Row")) {
            ((ItemCollection) parent).groups.add(record = new DetailRecord());
        } else if (parent instanceof ItemCollection && tag.equals("ActualDataset")) {
            EditHolder holder = new EditHolder();
            holder.source = new ItemGroup(0);
            ((ItemGroup) holder.source).entries = new ArrayList();
            ((ItemCollection) parent).pairs.add(record = holder);
        } else if (parent instanceof EditHolder && tag.equals("Item")) {
            ((ItemGroup) ((EditHolder) parent).source).entries.add(record = new EntryDraft());
        } else if (parent instanceof AHolder && tag.equals("Item")) {
            EntryDraft entry = new EntryDraft();
            entry.optionItems = new ArrayList();
            entry.mediaItems = new ArrayList();
            ItemGroup group = (ItemGroup) ((AHolder) parent).holder;
            if (group.entries == null) {
                group.entries = new ArrayList();
            }
            group.entries.add(record = entry);
        } else if (parent instanceof EntryDraft && tag.equals("Option")) {
            ((EntryDraft) parent).optionItems.add(record = new ItemOption());
        } else if ((parent instanceof ReminderList || parent instanceof ListRecord) && tag.equals("ExpiredDataset")) {
            (parent instanceof ReminderList ? ((ReminderList) parent).items : ((ListRecord) parent).items).add(record = new ExpiredDataset());
        } else if (parent instanceof EntryList && tag.equals("Media")) {
            ((EntryList) parent).entries.add(record = new MediaRecord());
        } else if (parent instanceof LList && tag.equals("Parameter")) {
            ((LList) parent).addItem((DatasetItem) (record = new DatasetItem()));
        }
        return record;
    }

    /** Sets the field that the tag names on the record (or on the message itself). */
    private static void set(Object record, String tag, String text) {
        if (record instanceof ActualDatasetEnroll) {
            ActualDatasetEnroll r = (ActualDatasetEnroll) record;
            switch (tag) {
                case "ade_ID": r.id = text; break;
                case "Name": r.name = text; break;
                case "Description": r.description = text; break;
                case "PatientID": r.patientId = text; break;
                case "sd_ID": r.bedId = text; break;
                case "Paging": r.title = text; break;
                case "Enabled": r.enabled = text; break;
                case "Reminder": r.notificationsEnabled = text; break;
                case "StartTime": r.startTime = text; break;
                case "Timing": r.endTime = text; break;
                case "LastEntryUTC": r.lastTime = text; break;
                case "Count": r.count = text; break;
                case "IsScore": r.interval = text; break;
                case "Interval": r.note = text; break;
            }
        } else if (record instanceof StandardDataset) {
            StandardDataset r = (StandardDataset) record;
            switch (tag) {
                case "sd_ID": r.id = text; break;
                case "Category": r.category = text; break;
                case "Code": r.code = text; break;
                case "Name": r.name = text; break;
                case "Timing": r.description = text; break;
                case "Version": r.version = text; break;
                case "Interval": r.note = text; break;
                case "Enabled": r.enabledText = text; break;
                case "Visible": r.visibleText = text; break;
                case "Reminder": r.notifyText = text; break;
                case "Mandatory": r.mandatoryText = text; break;
                case "Shared": r.sharedText = text; break;
            }
        } else if (record instanceof StandardDatasetItem) {
            StandardDatasetItem r = (StandardDatasetItem) record;
            switch (tag) {
                case "si_ID": r.id = text; break;
                case "Name": r.name = text; break;
                case "Description": r.description = text; break;
                case "Unit": r.unit = text; break;
                case "MinValue": r.minValue = text; break;
                case "MaxValue": r.maxValue = text; break;
                case "Type": r.typeCode = text; break;
                case "Format": r.format = text; break;
                case "CanBeRequested": r.canBeRequested = text; break;
                case "GroupID": r.groupId = text; break;
                case "Position": r.position = text; break;
                case "ScoreID": r.scoreId = text; break;
                case "Formula": r.formula = text; break;
                case "DefaultValue": r.defaultValue = text; break;
            }
        } else if (record instanceof PlainRecord) {
            PlainRecord r = (PlainRecord) record;
            switch (tag) {
                case "ID": r.first = text; break;
                case "Name": r.second = text; break;
                case "Value": r.third = text; break;
                case "Score": r.fourth = text; break;
            }
        } else if (record instanceof DetailRecord) {
            DetailRecord r = (DetailRecord) record;
            switch (tag) {
                case "Type": r.code = text; break;
                case "Name": r.label = text; break;
                case "Unit": r.unit = text; break;
                case "Id": r.source = text; break;
            }
        } else if (record instanceof EditHolder) {
            ItemGroup group = (ItemGroup) ((EditHolder) record).source;
            switch (tag) {
                case "ad_ID": group.id = text; break;
                case "Date": group.date = text; break;
                case "Status": group.status = text; break;
            }
        } else if (record instanceof EntryDraft) {
            EntryDraft r = (EntryDraft) record;
            switch (tag) {
                case "Id": r.id = text; break;
                case "Type": r.paId = text; break;
                case "Label": r.sdId = text; break;
                case "Name": r.name = text; break;
                case "Value": r.value = text; break;
                case "Unit": r.unit = text; break;
                case "MinValue": r.minValue = text; break;
                case "MaxValue": r.maxValue = text; break;
                case "Description": r.description = text; break;
                case "StartTime": r.startTime = text; break;
                case "Interval": r.interval = text; break;
            }
        } else if (record instanceof ItemOption) {
            ItemOption r = (ItemOption) record;
            switch (tag) {
                case "ID": r.id = text; break;
                case "Name": r.label = text; break;
                case "Value": r.value = text; break;
                case "Checked": r.color = text; break;
                case "Score": r.scoreText = text; break;
            }
        } else if (record instanceof ExpiredDataset) {
            ExpiredDataset r = (ExpiredDataset) record;
            switch (tag) {
                case "ade_ID": r.adeId = text; break;
                case "Timing": r.timing = text; break;
                case "PatientID": r.patientId = text; break;
                case "Name": r.name = text; break;
            }
        } else if (record instanceof MediaRecord) {
            MediaRecord r = (MediaRecord) record;
            switch (tag) {
                case "ID": r.id = text; break;
                case "Name": r.name = text; break;
                case "Location": r.location = text; break;
            }
        } else if (record instanceof DatasetItem) {
            DatasetItem r = (DatasetItem) record;
            switch (tag) {
                case "si_ID": r.datasetItemId = text; break;
                case "Value": r.value = text; break;
                case "IndexValue": r.indexValue = text; break;
                case "UnitID": r.unitId = text; break;
                case "Unit": r.unit = text; break;
                case "Timestamp": r.timestamp = text; break;
            }
        } else if (record instanceof ValueList && tag.equals("Name")) {
            ((ValueList) record).title = text;
        } else if (record instanceof ThreeTextRecord || record instanceof NewScoreRecord) {
            boolean existing = record instanceof ThreeTextRecord;
            if (tag.equals("Color")) {
                if (existing) ((ThreeTextRecord) record).first = text; else ((NewScoreRecord) record).first = text;
            } else if (tag.equals("Value")) {
                if (existing) ((ThreeTextRecord) record).second = text; else ((NewScoreRecord) record).second = text;
            } else if (tag.equals("Description")) {
                ((CommandResponse) record).description = text;
            }
        } else if (record instanceof TextRecord && tag.equals("ad_ID")) {
            ((TextRecord) record).text = text;
        } else if (record instanceof NameRecord) {
            if (tag.equals("PatientID")) ((NameRecord) record).first = text;
            else if (tag.equals("ade_ID")) ((NameRecord) record).second = text;
        } else if (record instanceof TripleRecord || record instanceof ActualDatasetEditedRecord) {
            String[] fields = {"PatientID", "Name", "ad_ID"};
            for (int i = 0; i < 3; i++) {
                if (!fields[i].equals(tag)) continue;
                if (record instanceof TripleRecord) {
                    TripleRecord r = (TripleRecord) record;
                    if (i == 0) r.first = text; else if (i == 1) r.second = text; else r.third = text;
                } else {
                    ActualDatasetEditedRecord r = (ActualDatasetEditedRecord) record;
                    if (i == 0) r.first = text; else if (i == 1) r.second = text; else r.third = text;
                }
            }
        } else if (record instanceof ToolHolder) {
            app.dataset.Tools r = ((ToolHolder) record).tool;
            switch (tag) {
                case "PatientID": r.patientId = text; break;
                case "sd_ID": r.datasetId = text; break;
                case "ade_ID": r.reminderId = text; break;
                case "Enabled": r.enabledText = text; break;
                case "Active": r.activeText = text; break;
            }
        } else if (record instanceof ParameterValueRecord) {
            // VSModule hands these fields on to the form's row in this order: the item's id, the unit's
            // id, the unit, the value, its index value, the time of the value and the server's time
            // (epoch seconds, -1 when the patient has no value).
            ParameterValueRecord r = (ParameterValueRecord) record;
            switch (tag) {
                case "si_ID": r.patientId = text; break;
                case "UnitID": r.datasetId = text; break;
                case "Unit": r.itemId = text; break;
                case "Value": r.bedId = text; break;
                case "IndexValue": r.value = text; break;
                case "Time": r.unit = text; break;
                case "Now": r.resultCode = Integer.parseInt(text); break;
            }
        } else if (record instanceof SubItemFromParameterRecord) {
            // VSModule hands these on to the form's row in this order: the item's id, the sub-item
            // picked, its index value, the time of the value it is picked by and the server's time.
            SubItemFromParameterRecord r = (SubItemFromParameterRecord) record;
            switch (tag) {
                case "si_ID": r.patientId = text; break;
                case "SubItemID": r.bedId = text; break;
                case "IndexValue": r.subItemId = text; break;
                case "Time": r.itemId = text; break;
                case "Now": r.resultCode = Integer.parseInt(text); break;
            }
        } else if (record instanceof SubItemFromValueRecord) {
            SubItemFromValueRecord r = (SubItemFromValueRecord) record;
            switch (tag) {
                case "PatientID": r.patientId = text; break;
                case "BedID": r.bedId = text; break;
                case "si_ID": r.itemId = text; break;
                case "Result": r.resultCode = Integer.parseInt(text); break;
                case "SubItemID": r.subItemId = text; break;
            }
        } else if (record instanceof ScoreValueRecord) {
            // Handed on in the same order as a sub-item: the item's id, the score, its index value,
            // the time of the value scored and the server's time.
            ScoreValueRecord r = (ScoreValueRecord) record;
            switch (tag) {
                case "si_ID": r.patientId = text; break;
                case "Value": r.bedId = text; break;
                case "IndexValue": r.scoreId = text; break;
                case "Time": r.itemId = text; break;
                case "Now": r.resultCode = Integer.parseInt(text); break;
            }
        } else if (record instanceof FourRecord) {
            FourRecord r = (FourRecord) record;
            switch (tag) {
                case "PatientID": r.first = text; break;
                case "ItemID": r.second = text; break;
                case "BedID": r.third = text; break;
                case "SubItemID": r.fourth = text; break;
            }
        }
    }
}
