/*
 * Maps the server's visit answer onto one field: strict=false skips unknown elements, and a
 * missing session_id leaves null, which Statistics treats as a failed visit.
 */
package com.zenratra.keosklib.statistics;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Answer of the statistics server to a visit (track_visit.php), e.g.
 * {@code <visit><session_id>...</session_id></visit>}. The session id is sent back with
 * track_close.php when the visit ends.
 */
@Root(name = "visit", strict = false)
public class VisitResponseObject {

    @Element(name = "session_id", required = false)
    private String mSessionId;

    public String getSessionId() {
        return mSessionId;
    }
}
