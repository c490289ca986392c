// Stand-in for the shared sourcing module's custom data of a notice template: a handle registered
// under IPdsNoticeCustomDataHandle gives the head values and table rows of its custom entity.
package kd.scm.pds.common.noticetpl;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.scm.pds.common.noticetpl.context.PdsNoticeCustomDataContext;

public interface IPdsNoticeCustomDataHandle extends IExtendPlugin {

    Map<String, String> getCustomHeadData(PdsNoticeCustomDataContext dataContext);

    List<Map<String, String>> getCustomTableData(PdsNoticeCustomDataContext dataContext);

    /** The bill entities whose notices the handle serves. */
    Set<String> getHandleEntityKeySet();
}
