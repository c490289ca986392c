// Stand-in for the shared sourcing module's extension handler: one step run on a context.
package kd.scm.pds.common.extplugin;

import kd.scm.pds.common.entity.Result;

public interface IExtPluginHandler extends IExtendPlugin {

    void process(ExtPluginContext context);

    default <T> Result<T> processToReuslt(ExtPluginContext context) {
        process(context);
        return null;
    }

    /** Marks the context failed with the message. */
    default void getUnSuccedResult(ExtPluginContext context, String message) {
        context.setSucced(false);
        context.setMessage(message);
    }
}
