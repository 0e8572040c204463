/*
 * Builds one of two outgoing XML MobileMessage documents, chosen by the mode fixed at
 * construction. The list constructor selects mode 0 and stores the parameter list as payload, so
 * toXml emits a parameter details request. The no-argument constructor selects mode 1, and toXml
 * then reads payload as an AlarmConfig to emit a mobile config message. The payload must therefore
 * be set to the type its mode expects before toXml runs.
 */
package app.cdss.messages;

import app.alarm.AlarmConfig;

import app.cdss.driver.CdssParam;

import xml.CommandResponse;

import java.util.ArrayList;
import java.util.Arrays;

public final class ParamsMessage extends CommandResponse {
    /**
     * 0: parameter details request built from a list of params,
     * otherwise: mobile config message built from an AlarmConfig
     */
    public final int mode;
    /**
     * Untyped holder: an ArrayList of CdssParam in mode 0, an AlarmConfig in any other mode; toXml
     * casts it accordingly.
     */
    public Object payload;

    public ParamsMessage() {
        super();
        // Payload is left unset here, so a caller must assign an AlarmConfig before calling toXml.
        this.mode = 1;
    }

    @Override
    public final String toXml() {
        switch (this.mode) {
            case 0: {
                String content = "";
                ArrayList params = (ArrayList) this.payload;

                // Each element is cast to CdssParam, so any other element type fails with a
                // ClassCastException here.
                for (Object o : params) {
                    final CdssParam param = (CdssParam) o;

                    // Two params with ids 10 and 20 give two consecutive Param elements; an empty
                    // list leaves content empty and yields an empty Params element.
                    content = content + String.format(
                        "<Param><ParamID>%s</ParamID><UnitID>%s</UnitID></Param>",
                        Arrays.copyOf(
                            new Object[]{ param.paramId, param.unitId },
                            2
                        )
                    );
                }
                // The source module, destination module and command name are fixed; only the
                // Params body varies.
                return String.format(
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>%s</SourceModule><DestinationModule>%s</DestinationModule><Command>%s</Command><Body><Params>%s</Params></Body></MobileMessage>",
                    Arrays.copyOf(
                        new Object[]{ "ZENTALIN", "ZentaLinManager",
                                      "GetParametersDetails_RQ", content },
                        4
                    )
                );
            }
            default:
                // The command element takes the inherited command value, and Status is always OK
                // regardless of payload.
                StringBuilder builder = (new StringBuilder())
                    .append(
                        "<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>Communication</SourceModule>")
                    .append(
                        "<DestinationModule>ConfigManager</DestinationModule>")
                    .append("<Command>").append(command)
                    .append("</Command>")
                    .append("<Status>OK</Status>")
                    .append("<UTCTimestamp>")
                    .append(
                        String.valueOf(System.currentTimeMillis() / 1000L))
                    .append("</UTCTimestamp>")
                    .append("<Body>")
                    .append("<MobileConfig>")
                    .append("<ServerUrl><![CDATA[");
                // The AlarmConfig fields map in order: value to ServerUrl, name to ServerAddress,
                // type to ServerPort, enabled to QuareriaLauncher as true or false, label to ID.
                final AlarmConfig alarmConfig = (AlarmConfig) this.payload;
                return builder.append(
                        alarmConfig.value).append("]]></ServerUrl>")
                    .append("<ServerAddress><![CDATA[").append(
                        alarmConfig.name)
                    .append("]]></ServerAddress>")
                    .append("<ServerPort>")
                    .append(String.valueOf(alarmConfig.type))
                    .append("</ServerPort>")
                    .append("<QuareriaLauncher>")
                    .append(alarmConfig.enabled ? "true" : "false")
                    .append("</QuareriaLauncher>")
                    .append("<ID><![CDATA[")
                    .append(alarmConfig.label)
                    .append("]]></ID>")
                    .append("</MobileConfig>")
                    .append("</Body>")
                    .append("</MobileMessage>")
                    .toString();
        }
    }

    /**
     * Fixes mode 0, so toXml treats the stored list as CdssParam entries.
     */
    public ParamsMessage(ArrayList params) {
        super();
        this.mode = 0;
        this.payload = params;
    }
}
