/*
 * Replacement for the hospital server (stubs/server): not the real server, a small working stand-in
 * that answers the app's requests from the data file hospital.xml. The system status requests.
 */
package server;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.w3c.dom.Element;

/**
 * The server's system status pull: the console command {@code status [deviceId]} pushes
 * GetSystemStatus_RQ with a new request id to the connected apps (or to the app of that device),
 * noting each request in the {@code <systemStatus>} section; each app's GetSystemStatus_RS to
 * SystemStatusManager is stored on its request, the Base64 message decoded.
 */
public final class SystemStatusService {

    private SystemStatusService() {
    }

    static void register(HospitalServer server) {
        Hospital h = server.hospital();
        server.command("status", args -> {
            String device = args.length > 1 ? args[1] : null;
            for (Session s : server.sessions()) {
                if (device != null && !device.equals(s.deviceId))
                    continue;
                String id = String.valueOf(h.nextId("statusRequest", "id"));
                h.add(h.section("systemStatus"), "statusRequest", "id", id, "device", String.valueOf(s.deviceId));
                server.push(session -> session == s, "SystemStatusManager", "SystemStatus", "GetSystemStatus_RQ",
                        Xml.tag("ReqID", id));
            }
        });
        server.on("GetSystemStatus_RS", (s, rq) -> {
            Element request = h.find("statusRequest", "id", rq.text("ReqID"));
            if (!"SystemStatusManager".equals(rq.destination) || request == null
                    || !request.getAttribute("device").equals(String.valueOf(s.deviceId))) {
                server.log("system status for no request of this app: " + rq.destination + " " + rq.text("ReqID"));
                return;
            }
            request.setAttribute("answered", String.valueOf(System.currentTimeMillis() / 1000));
            request.setTextContent(new String(Base64.getDecoder().decode(rq.text("Message", "")), StandardCharsets.UTF_8));
        });
    }
}
