// Stand-in for the shared sourcing module's flow-node helpers.
package kd.scm.pds.common.util;

public class PdsBizNodeUtils {

    /** Whether the bill is one of the supplier side (the tender application's bills, tnd_*). */
    public static boolean isSupplierNode(String entityKey) {
        return entityKey != null && entityKey.startsWith("tnd_");
    }
}
