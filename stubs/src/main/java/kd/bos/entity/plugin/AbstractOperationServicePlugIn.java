// Stand-in for the platform's server-side operation plug-in: runs on the operation's entities before the
// operation writes anything; errors it adds to the operation result stop the operation.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public abstract class AbstractOperationServicePlugIn {
    private OperateOption option;
    private OperationResult operationResult;

    /** Called by the host before the events: the option the page's plug-ins filled, and the result to report into. */
    public void initialize(OperateOption option, OperationResult operationResult) {
        this.option = option;
        this.operationResult = operationResult;
    }

    public OperateOption getOption() {
        return option;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }
}
