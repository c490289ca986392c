/*
 * Builds the must-input validator named on a component-config record (pds_compconfig). It reads
 * the record's validatorplugin class name and instantiates that class reflectively through its
 * no-argument constructor. It returns null when the record is missing or names no class.
 */
package kd.scm.src.common.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pds.common.validator.ISrcValidator;

public class SrcMustInputValidatorFactory {
    public static ISrcValidator getService(Object configId) {
        String plugin = getValidatePluginByCompConfig(configId);
        ISrcValidator validator = null;
        // A null or blank plugin name leaves validator null, and that null is returned to the
        // caller.
        if (plugin != null && plugin.trim().length() > 0) {
            try {
                // Each reflection failure is rethrown as a KDBizException whose message is the
                // stack trace text.
                validator = (ISrcValidator) Class.forName(plugin).newInstance();
            } catch (InstantiationException e) {
                throw new KDBizException(ExceptionUtil.getStackTrace(e));
            } catch (IllegalAccessException e) {
                throw new KDBizException(ExceptionUtil.getStackTrace(e));
            } catch (ClassNotFoundException e) {
                throw new KDBizException(ExceptionUtil.getStackTrace(e));
            }
        }
        return validator;
    }

    public static String getValidatePluginByCompConfig(Object configObj) {
        String plugin = null;

        // The id is taken from toString(), so the argument must print as a long. Anything else
        // makes Long.parseLong throw NumberFormatException.
        long configId = Long.parseLong(configObj.toString());

        // Checking existence first lets a missing config return null instead of loading a record.
        if (!QueryServiceHelper.exists("pds_compconfig", new QFilter[] {new QFilter("id", "=", configId)})) {
            return plugin;
        }

        DynamicObject compConfigObj = BusinessDataServiceHelper.loadSingle(configId, "pds_compconfig", "validatorplugin");
        if (null != compConfigObj) {
            plugin = compConfigObj.getString("validatorplugin");
        }
        return plugin;
    }
}
