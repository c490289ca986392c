// Stand-in for the host platform's form operation: the source of an operation event, by its key.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {

    private final String operateKey;

    public FormOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    @Override
    public String getOperateKey() {
        return operateKey;
    }
}
