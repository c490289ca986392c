// Stand-in for the host platform's business-event plug-in. The host asks a plug-in for the
// recipients and the links of an event, through the newer pair (per business key) or the older
// one (for the first key).
package kd.bos.bec.api;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {

    default Map<String, List<Long>> calculateUserIds(KDBizEvent evt) {
        return Collections.emptyMap();
    }

    default Map<String, String> buildBillUrl(KDBizEvent evt) {
        return Collections.emptyMap();
    }

    default List<Long> calcUserIds(KDBizEvent evt) {
        return Collections.emptyList();
    }

    default String buildUrl(KDBizEvent evt) {
        return "";
    }
}
