/*
 * Runs an operation through the parent class and, when it succeeds and isDoOperation accepts the
 * key, clears the template-changed flags of four fixed components. After a failed operation, those
 * four flags stay set.
 */
package kd.scm.src.common.comptpl;

import kd.bos.form.IPageCache;
import kd.sdk.annotation.SdkPublic;

/**
 * 项目模版服务实现
 *
 */
@SdkPublic
public class SrcProjectCompTplTempServiceImpl extends SrcProjectCompTplServiceImpl {

    @Override
    public boolean doOperation(String opKey) {
        boolean isSuccess = super.doOperation(opKey);
        if (isSuccess && isDoOperation(opKey)) {
            IPageCache cache = getPageCache();
            // 清除组件的模板变更标记
            cache.remove("src_project_base"+ "_" + "isTemplateChanged");
            cache.remove("src_project_rule"+ "_" + "isTemplateChanged");
            cache.remove("src_vie_rule"+ "_" + "isTemplateChanged");
            cache.remove("src_bidopen_config"+ "_" + "isTemplateChanged");
        }
        return isSuccess;
    }

}
