/*
 * Hands business records to a background data-handling service. A caller can look up an enabled
 * task configuration by number, check whether the newest handling result for a record is still not
 * at status "4", and dispatch a serialized argument object to PurDataHandleService.
 * dispatchService reads only the id and number that getTaskConfigObj selects. It stores the config
 * number as the source bill type and the bill id as a string, which are the same values
 * isExisitsUnSuccessTask filters on.
 */
package kd.scm.src.common.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.datahandle.PurDataHandleArgs;

public class SrcTaskDataUtil {

    private static Log log = LogFactory.getLog(SrcTaskDataUtil.class);

    /**
     * 根据业务数据判断是否存在一个未执行成功的任务
     * 
     * @param billId         业务数据id
     * @param taskCofNumber  业务数据类型
     * @return               true/false
     */
    public static boolean isExisitsUnSuccessTask(Object billId, String taskCofNumber){
        //根据业务id和业务类型，按创建时间降序获取最新的处理结果
        QFilter resultFilter = new QFilter("sourcebillid", "=", String.valueOf(billId));
        // The id is compared as a string and the type as the config number. This matches how
        // dispatchService records them.
        resultFilter.and("sourcebilltype", "=", taskCofNumber);
        // Only the newest result by createtime is fetched (limit 1), so older results do not
        // affect the answer.
        DynamicObjectCollection cols = QueryServiceHelper.query("pbd_schandleresult","id,status,createtime",resultFilter.toArray(),"createtime desc",1);
        if(cols.size()>0){
            // Any latest status other than "4" counts as unfinished. A record with no results at
            // all returns false.
            if(!"4".equals(cols.get(0).getString("status"))){
                return true;
            }
        }
        return false;
    }

    

    /**
     * 获取任务的配置对象
     * 
     * @param configNumber  任务配置单据编号
     * @return              任务配置DynamicObject
     */
    public static DynamicObject getTaskConfigObj(String configNumber){
        QFilter filter = new QFilter("number", "=", configNumber);
        filter.and("enable", "=","1");
        // Only enabled configurations match, and only id and number are selected because those are
        // all dispatchService reads.
        DynamicObject config = QueryServiceHelper.queryOne("pbd_srmdatasetting", "id,number", filter.toArray());
        return config;
    }

    /**
     * 任务配置对象和业务数据调用服务,让服务执行任务
     * 
     * @param configObj  从配置单据中查出来的dynamicobject
     * @param entityKey  单据的标识
     * @param billId     业务数据的id
     * @param params     自定义的参数
     */
    public static void dispatchService(DynamicObject configObj, String entityKey, Object billId, Map<String,Object> params){
        log.info("###start dispatchService.");
        // configObj must be non-null; the lookup above may find nothing for an unknown or disabled
        // number.
        Long configId =configObj.getLong("id");
        String configNumber=configObj.getString("number");
        // 调用服务
        PurDataHandleArgs purDataHandleArgs = new PurDataHandleArgs();
        purDataHandleArgs.setSourceBillType(configNumber); 
        purDataHandleArgs.setTaskConfigId(configId);
        purDataHandleArgs.setSourceBillId(String.valueOf(billId));
        // The result field is passed as an empty string rather than left unset.
        purDataHandleArgs.setSourceBillResultFiled("");
        purDataHandleArgs.setSourceBillkey(entityKey);
        purDataHandleArgs.setParams(params);
        // Requests a new task on every dispatch instead of reusing an existing one.
        purDataHandleArgs.setCreateNewTask(true);
        // The arguments are sent as one JSON string because the service is invoked by name with
        // plain object parameters.
        String dataHandleArgs=SerializationUtils.toJsonString(purDataHandleArgs);
        DispatchServiceHelper.invokeBizService("scm", "pbd",
                "PurDataHandleService", "doPurDataHandle",
                new Object[] {dataHandleArgs});
    }
}
