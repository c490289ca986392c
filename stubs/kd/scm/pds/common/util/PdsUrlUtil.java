// Stand-in for the shared sourcing module's link builder. The server address is the setting
// kd.domain.contextUrl (a system property), by default this machine.
package kd.scm.pds.common.util;

import kd.bos.context.RequestContext;

public class PdsUrlUtil {

    public static String getDomainContextUrl() {
        return System.getProperty("kd.domain.contextUrl", "http://localhost:8080/ierp");
    }

    /** The link that opens one bill of the form. */
    public static String getUrl(String formId, Object pkId) {
        return getDomainContextUrl() + "?formId=" + formId + "&pkId=" + pkId + "&accountId="
                + RequestContext.get().getAccountId();
    }

    /** The link that opens the list of the form. */
    public static String getListUrl(String formId) {
        return getDomainContextUrl() + "?formId=bos_list&type=list&billFormId=" + formId + "&accountId="
                + RequestContext.get().getAccountId();
    }
}
