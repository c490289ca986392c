// Stand-in for the shared sourcing module's custom data of a notice sent to one supplier
// (registered under IPdsNoticeSupCustomDataHandle); the supplier is in the template's paramMap.
package kd.scm.pds.common.message;

import kd.scm.pds.common.noticetpl.IPdsNoticeCustomDataHandle;

public interface IPdsNoticeSupCustomDataHandle extends IPdsNoticeCustomDataHandle {
}
