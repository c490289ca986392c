package kd.scm.src.common.negopen;

import kd.scm.pds.common.validator.ISrcValidator;
import kd.sdk.annotation.SdkPublic;

/**
 * @Descrip 寻源协商开标的校验接口
 *
 */
@SdkPublic
public interface ISrcNegOpenValidator extends ISrcValidator {

}
