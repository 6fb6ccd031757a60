/*
 * Stores a visit's parameters under a new session id, returned as XML; track_close with that id as
 * s marks it closed, other calls return false.
 */
package kioskstub;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the statistics server (stats.kiosk-server.example): a visit gets a session id, which
 * the app sends back when the visit ends. Visits are kept for tests (KioskServer.getVisits()).
 */
final class StatisticsHandler implements KioskServer.Handler {

    @Override
    public boolean handle(KioskServer.Call call) throws IOException {
        if (call.is("POST", "1.0", "api", "track_visit.php")) {
            String sessionId = "v" + KioskData.nextNumber();
            Map<String, String> visit = new ConcurrentHashMap<String, String>();
            for (Map.Entry<String, String> param : call.params.entrySet()) {
                visit.put(param.getKey(), param.getValue());
            }
            visit.put("session_id", sessionId);
            KioskData.map("visits").put(sessionId, visit);
            call.text(200, "text/xml; charset=UTF-8",
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<visit><session_id>" + sessionId + "</session_id></visit>\n");
        } else if (call.is("POST", "1.0", "api", "track_close.php")) {
            Map<String, String> visit = KioskData.cast(call.param("s") == null ? null : KioskData.map("visits").get(call.param("s")));
            if (visit == null) {
                call.text(404, "text/xml; charset=UTF-8", "<error>unknown session</error>\n");
            } else {
                visit.put("closed", "true");
                call.text(200, "text/xml; charset=UTF-8", "<ok/>\n");
            }
        } else {
            return false;
        }
        return true;
    }
}
