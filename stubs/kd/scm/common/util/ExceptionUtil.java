// Stand-in for the shared supplier-management module's exception helper.
package kd.scm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;

public class ExceptionUtil {

    /** The stack trace as text. */
    public static String getStackTrace(Throwable e) {
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }

    /** The messages of the operation, one a line. */
    public static String getErrorInfoDetails(List<IOperateInfo> infos) {
        StringBuilder details = new StringBuilder();
        for (IOperateInfo info : infos) {
            details.append(info.getMessage()).append('\n');
        }
        return details.toString();
    }
}
