// Stand-in for the vendor's attendance-confirmation record model: one record, and the outcome of a check or operation on it.
package kd.wtc.wtp.common.model.attconfirm;

import java.util.Date;

import kd.wtc.wtp.common.enums.attconfirm.AttConRecordDataSourceEnum;
import kd.wtc.wtp.common.enums.attconfirm.AttConRecordStatusEnum;
import kd.wtc.wtp.common.enums.attconfirm.AttConRecordTypeEnum;
import kd.wtc.wtp.common.enums.attconfirm.AttConfirmDataStatusEnum;

public class AttConfirmRecordModel {
    private Long id;
    private AttConRecordTypeEnum type;
    private AttConRecordStatusEnum status;
    private AttConfirmDataStatusEnum dataStatus;
    private Date startDate;
    private Date endDate;
    private Long attFile;
    private Long attFileVersion;
    private Long perAttPeriod;
    private Long receiver;
    private Boolean opStatus;
    private String msg;
    private AttConRecordDataSourceEnum pushDataSource;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public AttConRecordTypeEnum getType() {
        return type;
    }

    public void setType(AttConRecordTypeEnum type) {
        this.type = type;
    }

    public AttConRecordStatusEnum getStatus() {
        return status;
    }

    public void setStatus(AttConRecordStatusEnum status) {
        this.status = status;
    }

    public AttConfirmDataStatusEnum getDataStatus() {
        return dataStatus;
    }

    public void setDataStatus(AttConfirmDataStatusEnum dataStatus) {
        this.dataStatus = dataStatus;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Long getAttFile() {
        return attFile;
    }

    public void setAttFile(Long attFile) {
        this.attFile = attFile;
    }

    public Long getAttFileVersion() {
        return attFileVersion;
    }

    public void setAttFileVersion(Long attFileVersion) {
        this.attFileVersion = attFileVersion;
    }

    public Long getPerAttPeriod() {
        return perAttPeriod;
    }

    public void setPerAttPeriod(Long perAttPeriod) {
        this.perAttPeriod = perAttPeriod;
    }

    public Long getReceiver() {
        return receiver;
    }

    public void setReceiver(Long receiver) {
        this.receiver = receiver;
    }

    public Boolean getOpStatus() {
        return opStatus;
    }

    public void setOpStatus(Boolean opStatus) {
        this.opStatus = opStatus;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setPushDataSource(AttConRecordDataSourceEnum pushDataSource) {
        this.pushDataSource = pushDataSource;
    }
}
