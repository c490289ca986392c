package kd.scm.src.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 项目模板组件工具类
 *
 */
public class SrcBidCompTplUtil {

    /**
     * 需按来源单据特殊处理的扩展对象：names of the project's extension objects that are created once a
     * source bill instead of being keyed by the project. This module names no such object.
     */
    public static Map<String, String> getSpecialHandleExtObjs() {
        return new HashMap<>(4);
    }
}
