// Stand-in for the platform's form operation: its key and the options it was invoked with.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public abstract class AbstractOperate {
    private final String operateKey;
    private OperateOption option = OperateOption.create();

    protected AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    /** The options the operation was invoked with. */
    public void setOption(OperateOption option) {
        this.option = option;
    }
}
