// Stand-in for the vendor's result of an operation on attendance-confirmation records: the counts and the rows that did not succeed.
package kd.wtc.wtp.common.model.attconfirm;

import java.util.List;

import kd.wtc.wtp.common.enums.attconfirm.AttConfirmRecordOpEnum;

public class AttConfirmRecordOpResult {
    private AttConfirmRecordOpEnum op;
    private String sourceType;
    private int totalCount;
    private int successCount;
    private int failCount;
    private int partSuccessCount;
    private int noRunCount;
    private List<AttConfirmRecordTipsModel> attConfirmRecordTipsModels;

    public AttConfirmRecordOpEnum getOp() {
        return op;
    }

    public void setOp(AttConfirmRecordOpEnum op) {
        this.op = op;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public int getPartSuccessCount() {
        return partSuccessCount;
    }

    public void setPartSuccessCount(int partSuccessCount) {
        this.partSuccessCount = partSuccessCount;
    }

    public int getNoRunCount() {
        return noRunCount;
    }

    public void setNoRunCount(int noRunCount) {
        this.noRunCount = noRunCount;
    }

    public List<AttConfirmRecordTipsModel> getAttConfirmRecordTipsModels() {
        return attConfirmRecordTipsModels;
    }

    public void setAttConfirmRecordTipsModels(List<AttConfirmRecordTipsModel> attConfirmRecordTipsModels) {
        this.attConfirmRecordTipsModels = attConfirmRecordTipsModels;
    }
}
