// Stand-in for the vendor's parameter of an operation on attendance-confirmation records.
package kd.wtc.wtp.common.model.attconfirm;

import java.util.List;
import java.util.Set;

import kd.wtc.wtp.common.enums.attconfirm.AttConfirmRecordOpEnum;

public class AttConfirmRecordOpParam {
    private AttConfirmRecordOpEnum op;
    private Set<Long> attConfirmRecordIds;
    private List<AttConfirmRecordModel> attConfirmRecordModelList;
    private MsgPushModel msgPushModel;
    private AttConfirmRecordGenModel attConfirmRecordGenModel;

    public AttConfirmRecordOpEnum getOp() {
        return op;
    }

    public void setOp(AttConfirmRecordOpEnum op) {
        this.op = op;
    }

    public Set<Long> getAttConfirmRecordIds() {
        return attConfirmRecordIds;
    }

    public void setAttConfirmRecordIds(Set<Long> attConfirmRecordIds) {
        this.attConfirmRecordIds = attConfirmRecordIds;
    }

    public List<AttConfirmRecordModel> getAttConfirmRecordModelList() {
        return attConfirmRecordModelList;
    }

    public void setAttConfirmRecordModelList(List<AttConfirmRecordModel> attConfirmRecordModelList) {
        this.attConfirmRecordModelList = attConfirmRecordModelList;
    }

    public MsgPushModel getMsgPushModel() {
        return msgPushModel;
    }

    public void setMsgPushModel(MsgPushModel msgPushModel) {
        this.msgPushModel = msgPushModel;
    }

    public AttConfirmRecordGenModel getAttConfirmRecordGenModel() {
        return attConfirmRecordGenModel;
    }

    public void setAttConfirmRecordGenModel(AttConfirmRecordGenModel attConfirmRecordGenModel) {
        this.attConfirmRecordGenModel = attConfirmRecordGenModel;
    }
}
