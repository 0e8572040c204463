/*
 * Answers a server query through the DGMService behind the listener, choosing the reply by kind. A
 * nonzero kind reads an AlarmLabel and replies "GetSourceRef_RS", with the label as bedId and, as
 * payload, fixed text on debuggable builds or the text of the SRCRef.bin asset. Kind 0 reads an
 * AlarmText and replies "GetConfiguration_RS" with an AlarmConfig filled from QuareriaSettings.
 * Both replies go out through sendMessageAsync; without a listener only a warning is logged.
 */
package app.communication;

import app.collections.ViewUtils;

import app.cdss.messages.ParamsMessage;

import android.content.Context;

import com.dorsaza.app.digistatmobile.service.DGMService;

import alarm.AlarmLabel;
import alarm.AlarmText;

import app.alarm.AlarmConfig;
import app.archive.Logger2;
import app.ui.util2.FileUtils;

import settings.QuareriaSettings;

import xml.message.MessageBuilder;

import xml.ParsedMessage;
import communication.CommunicationListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Answers a configuration request (kind 0) or a source reference request
 * (any other kind) through the attached service.
 */
public final class QueryResponseTask implements Runnable {

    /**
     * Selects the reply in run: 0 for configuration, every other value for the source reference.
     */
    public final int kind;
    public final ParsedMessage event;
    public final CommunicationListener listener;

    public QueryResponseTask(ParsedMessage what, CommunicationListener who, int kind) {
        super();
        this.kind = kind;
        this.event = what;
        this.listener = who;
    }

    @Override
    public void run() {
        switch (kind) {
            default:

                // The cast requires a nonzero kind to be paired with an AlarmLabel.
                AlarmLabel whatDesc = (AlarmLabel) event;

                if (listener != null) {

                    DGMService service = (DGMService) listener;
                    String desc = whatDesc.label;

                    Context context = service.getApplicationContext();
                    String str;
                    // Debuggable builds skip the asset and report fixed text.
                    if (FileUtils.isDebuggable(context)) {
                        str = "Internal version, debuggable.";
                    } else {
                        // source reference shipped in the assets
                        StringBuilder source = new StringBuilder();
                        BufferedReader reader = null;
                        try {
                            InputStream stream = context.getAssets().open("SRCRef.bin");
                            reader = new BufferedReader(new InputStreamReader(stream));
                            String line;
                            // Each line is rebuilt with a CRLF ending, so a file with lines "a"
                            // and "b" gives "a\r\nb\r\n".
                            while ((line = reader.readLine()) != null) {
                                source.append(line);
                                source.append("\r\n");
                            }
                            str = source.toString();
                        } catch (IOException e) {
                            // A read failure yields an empty string, which the check below turns
                            // into the missing-file text.
                            Logger2.error("f", "readSourceRef:: " + e.getMessage());
                            str = "";
                        } finally {
                            // Closing in finally releases the asset stream on both the success and
                            // the error path.
                            if (reader != null) {
                                try {
                                    reader.close();
                                } catch (IOException e) {
                                    ViewUtils.error("readSourceRef:: ", e.getMessage(), "f");
                                }
                            }
                        }
                        // An empty asset also ends up reported as a missing file.
                        if (str == null || str.isEmpty()) {
                            str = "Internal version, missing file.";
                        }
                    }

                    MessageBuilder builder = new MessageBuilder(2);

                    builder.bedId = desc;
                    builder.payload = str;
                    builder.messageType = "GetSourceRef_RS";
                    builder.moduleName = "Communication";
                    builder.managerName = "CommunicationManager";

                    service.sendMessageAsync(builder.toXml());

               } else {
                   Logger2.warn("CommunicationModule", "onCommandReceived::GetSourceRefRQ: no listener attached to the event");
               }

                break;

            case 0:

                AlarmText whatAlarm = (AlarmText) event;

                if (listener != null) {

                    DGMService service = (DGMService) listener;
                    AlarmConfig config = new AlarmConfig();
                    // AlarmConfig fields carry the settings: name holds the server address, type
                    // the port, enabled the theme flag and value the URL.
                    config.name = QuareriaSettings.getInstance(service).serverIp;
                    config.type = QuareriaSettings.getInstance(service).serverPort;
                    config.enabled = QuareriaSettings.getInstance(service).duhTheme;
                    config.value = QuareriaSettings.getInstance(service).serverUrl;
                    config.label = whatAlarm.text;

                    ParamsMessage builder = new ParamsMessage();
                    builder.payload = config;
                    builder.messageType = "GetConfiguration_RS";

                    // The message goes out before the log line, so a logging problem cannot stop
                    // the reply.
                    service.sendMessageAsync(builder.toXml());

                    // A true enabled flag is logged as Quareria, a false one as Unite.
                    Logger2.info("DGMService", String.format("onConfigurationRequest: send address: %s, port: %d, url: %s, style: %s", config.name, config.type, config.value, config.enabled ? "Quareria" : "Unite"));

                } else {
                    Logger2.warn("CommunicationModule", "onCommandReceived::GetConfigurationRQ: no listener attached to the event");
                }

                break;
        }
    }
}
