/*
 * Runs a data change through validation and then handling. execute validates first and handles
 * only when validation succeeds, while validate and handle each run one stage alone. A result
 * object is always returned, and a stage's result stays unset when its factory is absent or the
 * stage did not run.
 */
package kd.scm.src.common.change;

import kd.scm.pds.common.change.DataChangeResult;
import kd.scm.pds.common.change.DataHandleFactory;
import kd.scm.pds.common.change.DataValidateFactory;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.ValidateResult;

/**
 * @description:数据变更执行类，先校验再处理
 */
public class SrcDataChangeBuilder {

    private DataValidateFactory dataValidateFactory;

    private DataHandleFactory dataHandleFactory;

    public SrcDataChangeBuilder(DataValidateFactory validateFactory, DataHandleFactory handleFactory) {

        this.dataValidateFactory = validateFactory;
        this.dataHandleFactory = handleFactory;
    }

    /**
     * A builder made this way can only validate, so execute and handle return results with no
     * handle result.
     */
    public SrcDataChangeBuilder(DataValidateFactory validateFactory) {

        this.dataValidateFactory = validateFactory;
    }

    public DataChangeResult execute() {

        DataChangeResult result = new DataChangeResult();
        // Without a validator nothing runs, not even handling, so an empty result is returned.
        if (null == this.dataValidateFactory) {
            return result;
        }
        ValidateResult validateResult = this.dataValidateFactory.doValidate();
        result.setValidateResult(validateResult);
        // A failed validation stops here, and the caller sees only the validate result.
        if (!validateResult.isSuccess()) {
            return result;
        }
        if (null == this.dataHandleFactory) {
            return result;
        }
        HandleResult handleResult = this.dataHandleFactory.doHandle();
        result.setHandleResult(handleResult);
        return result;
    }

    public DataChangeResult validate() {

        DataChangeResult result = new DataChangeResult();
        if (null == this.dataValidateFactory) {
            return result;
        }
        ValidateResult validateResult = this.dataValidateFactory.doValidate();
        result.setValidateResult(validateResult);
        return result;
    }

    /**
     * handle skips validation entirely.
     */
    public DataChangeResult handle() {

        DataChangeResult result = new DataChangeResult();
        if (null == this.dataHandleFactory) {
            return result;
        }
        HandleResult handleResult = this.dataHandleFactory.doHandle();
        result.setHandleResult(handleResult);
        return result;
    }

}
