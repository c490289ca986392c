// Stand-in for the shared sourcing module's request for custom data: the template run, the custom
// entity asked for and the template text with its {entity$field} placeholders.
package kd.scm.pds.common.noticetpl.context;

import kd.scm.pds.common.noticetpl.PdsNoticeTplContext;

public class PdsNoticeCustomDataContext {

    private final PdsNoticeTplContext noticeTplContext;

    private final String entityKey;

    private final String noticeTplStr;

    public PdsNoticeCustomDataContext(PdsNoticeTplContext noticeTplContext, String entityKey, String noticeTplStr) {
        this.noticeTplContext = noticeTplContext;
        this.entityKey = entityKey;
        this.noticeTplStr = noticeTplStr;
    }

    public PdsNoticeTplContext getNoticeTplContext() {
        return noticeTplContext;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getNoticeTplStr() {
        return noticeTplStr;
    }
}
