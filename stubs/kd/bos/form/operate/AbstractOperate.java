// Stand-in for the host platform's operation base: the source of an operation event, by its key.
package kd.bos.form.operate;

public abstract class AbstractOperate {

    public abstract String getOperateKey();
}
