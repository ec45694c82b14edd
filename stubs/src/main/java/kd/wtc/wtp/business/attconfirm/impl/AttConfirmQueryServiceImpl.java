// Stand-in for the vendor's query of attendance-confirmation records: wtam_attconrecord rows in the store, as
// rows or as models; effective rows only unless non-effective ones are asked for.
package kd.wtc.wtp.business.attconfirm.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtp.common.enums.attconfirm.AttConRecordStatusEnum;
import kd.wtc.wtp.common.enums.attconfirm.AttConRecordTypeEnum;
import kd.wtc.wtp.common.enums.attconfirm.AttConfirmDataStatusEnum;
import kd.wtc.wtp.common.model.attconfirm.AttConfirmRecordModel;
import kd.wtc.wtp.common.model.attconfirm.AttConfirmRecordQueryParam;

public final class AttConfirmQueryServiceImpl {
    private static final AttConfirmQueryServiceImpl INSTANCE = new AttConfirmQueryServiceImpl();

    public static AttConfirmQueryServiceImpl getInstance() {
        return INSTANCE;
    }

    public List<AttConfirmRecordModel> queryAttConfirmRecordModelList(AttConfirmRecordQueryParam param) {
        return Stream.of(queryAttConfirmRecordDyList(param)).map(AttConfirmQueryServiceImpl::toModel).collect(Collectors.toList());
    }

    /** The matching records, oldest first; ids compare by value, whatever number type they come in. */
    public DynamicObject[] queryAttConfirmRecordDyList(AttConfirmRecordQueryParam param) {
        List<QFilter> filters = new ArrayList<>();
        if (param.getIds() != null) {
            filters.add(new QFilter("id", "in", param.getIds()));
        }
        if (param.getAttFileBoIdSet() != null) {
            filters.add(new QFilter("attfile.id", "in", param.getAttFileBoIdSet()));
        }
        if (param.getStartDate() != null) {
            filters.add(new QFilter("startdate", "=", param.getStartDate()));
        }
        if (param.getEndDate() != null) {
            filters.add(new QFilter("enddate", "=", param.getEndDate()));
        }
        if (param.getPerAttPeriodIdSet() != null) {
            filters.add(new QFilter("perattperiod", "in", param.getPerAttPeriodIdSet()));
        }
        if (param.getCustomQFilter() != null) {
            filters.add(param.getCustomQFilter());
        }
        if (!param.isQueryNotEffect()) {
            filters.add(new QFilter("datastatus", "=", AttConfirmDataStatusEnum.EFFECT.getCode()));
        }
        return new HRBaseServiceHelper("wtam_attconrecord").query("", filters.toArray(new QFilter[0]), "createtime");
    }

    static AttConfirmRecordModel toModel(DynamicObject row) {
        AttConfirmRecordModel model = new AttConfirmRecordModel();
        model.setId(row.getLong("id"));
        model.setType(AttConRecordTypeEnum.getEnumByCode(row.getString("type")));
        model.setStatus(AttConRecordStatusEnum.getEnumByCode(row.getString("status")));
        model.setDataStatus(AttConfirmDataStatusEnum.getEnumByCode(row.getString("datastatus")));
        model.setStartDate(row.getDate("startdate"));
        model.setEndDate(row.getDate("enddate"));
        model.setAttFile(row.getLong("attfile"));
        model.setAttFileVersion(row.getLong("attfileversion"));
        model.setPerAttPeriod(row.getLong("perattperiod"));
        model.setReceiver(row.getLong("receiver"));
        return model;
    }
}
