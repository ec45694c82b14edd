// Stand-in for the platform's form operation: its key and type (from the form's metadata).
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public abstract class AbstractOperate {
    private final String operateKey;
    private final String operateType;
    private OperateOption option = OperateOption.create();

    protected AbstractOperate(String operateKey, String operateType) {
        this.operateKey = operateKey;
        this.operateType = operateType;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return operateType;
    }

    public OperateOption getOption() {
        return option;
    }

    /** The options the operation was invoked with. */
    public void setOption(OperateOption option) {
        this.option = option;
    }
}
