// Stand-in for the shared sourcing module's purchase-list helpers: only what this project's jobs call.
package kd.scm.pds.common.util;

import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

public class PdsPurlistUtils {

    /** Runs the reference-price handlers registered under the number on the context's rows. */
    public static void executeReferPrice(String number, ExtPluginContext context, boolean single) {
        ExtPluginFactory.executeExtplugin(number, context, single);
    }
}
