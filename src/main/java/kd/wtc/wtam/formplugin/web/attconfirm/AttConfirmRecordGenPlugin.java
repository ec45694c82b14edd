/*
 * Runs a popup that generates attendance-confirmation records for selected attendance files, over
 * either a date range or a set of attendance periods. While the user edits, propertyChanged only
 * warns when the file count, day span or period count exceeds its configurable limit. A successful
 * "confirmgen" re-checks the same limits and resolves the files to employees. It then builds an
 * AttConfirmRecordGenModel, runs the ADD service and returns the JSON result to the parent before
 * closing. The file picker is narrowed to the organizations and data rules the current user holds,
 * and closedCallBack closes this popup once the result form returns.
 */
package kd.wtc.wtam.formplugin.web.attconfirm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.wtc.wtbs.business.web.attperiod.PerAttPeriodQueryServiceImpl;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.business.web.mservice.HRCSMServiceImpl;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.model.period.PerAttPeriod;
import kd.wtc.wtbs.common.model.period.PerAttPeriodQueryParam;
import kd.wtc.wtbs.common.util.Tuple;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtp.business.attconfirm.AttConfirmServiceFactory;
import kd.wtc.wtp.business.attconfirm.IAttConfirmOpService;
import kd.wtc.wtp.common.enums.attconfirm.AttConDayTypeEnum;
import kd.wtc.wtp.common.enums.attconfirm.AttConRecordDataSourceEnum;
import kd.wtc.wtp.common.enums.attconfirm.AttConRecordOverHandleTypeEnum;
import kd.wtc.wtp.common.enums.attconfirm.AttConRecordTypeEnum;
import kd.wtc.wtp.common.enums.attconfirm.AttConfirmRecordOpEnum;
import kd.wtc.wtp.common.kdstring.AttConfirmKDString;
import kd.wtc.wtp.common.model.attconfirm.AttConfirmRecordGenModel;
import kd.wtc.wtp.common.model.attconfirm.AttConfirmRecordOpParam;
import kd.wtc.wtp.common.model.attconfirm.AttConfirmRecordOpResult;

/**
 * 考勤确认记录生成弹框插件
 *
 */
public final class AttConfirmRecordGenPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener {

    /**
     * Used only to dump the operation result at debug level.
     */
    private static final Log LOG = LogFactory.getLog(AttConfirmRecordGenPlugin.class);

    /**
     * 动态表单插件afterDoOperation事件,操作生成成功关闭当前页面
     *
     * @param afterDoOperationEventArgs event args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Only a successful "confirmgen" operation triggers generation.
        if (afterDoOperationEventArgs.getOperationResult().isSuccess() && "confirmgen".equals(
                afterDoOperationEventArgs.getOperateKey())) {
            AttConfirmRecordGenModel attConfirmRecordGenModel = new AttConfirmRecordGenModel();
            DynamicObject dataEntity = getModel().getDataEntity();

            DynamicObjectCollection fileDyColl = dataEntity.getDynamicObjectCollection("attfile");
            // With no file collection there is nothing to generate, so the popup stays open.
            if (fileDyColl == null) {
                return;
            }
            // The file cap comes from a WTC parameter that defaults to 50; for example, 51
            // selected files shows the limit error and stops before any service call.
            int intValue = WTCAppContextHelper.getWTCParamWithProjectCompat().getIntValue(
                    "kd.wtc.wtp.formplugin.web.attconfirm.fileLimit", 50);
            if (fileDyColl.size() > intValue) {
                getView().showErrorNotification(AttConfirmKDString.attConfirmFileSelectLimit(intValue));
                return;
            }

            // Each multi-basedata row holds the selected file under fbasedataid, and its id is
            // taken from there.
            List<Object> fileIdList = fileDyColl.stream().map(d -> d.getDynamicObject("fbasedataid").get("id"))
                    .collect(Collectors.toList());
            // The files are queried only for employee.id and collected into a set, so two files of
            // the same employee count as one person.
            Set<Long> filePersonIdSet =
                    AttFileQueryServiceImpl.getInstance().queryAttFileByIds("employee.id", fileIdList).stream()
                            .map(d -> d.getLong("employee.id")).collect(Collectors.toSet());
            attConfirmRecordGenModel.setGenSource(AttConRecordDataSourceEnum.MANUAL_ADD);

            String type = dataEntity.getString("type");
            // Any type code other than BY_DATE takes the period branch below.
            AttConRecordTypeEnum attConRecordTypeEnum = AttConRecordTypeEnum.getEnumByCode(type);
            attConfirmRecordGenModel.setType(attConRecordTypeEnum);

            if (AttConRecordTypeEnum.BY_DATE == attConRecordTypeEnum) {
                // Both dates are truncated to midnight so that the span is counted in whole days.
                Date startDate = WTCDateUtils.getZeroDate(dataEntity.getDate("startdate"));
                Date endDate = WTCDateUtils.getZeroDate(dataEntity.getDate("enddate"));

                int dateLimit = WTCAppContextHelper.getWTCParamWithProjectCompat().getIntValue(
                        "kd.wtc.wtp.formplugin.web.attconfirm.dateLimit", 31);
                // The day count is inclusive: from the 1st to the 31st, daysBetween is 30, plus 1
                // gives 31, which fits the default of 31; a 32-day range is rejected.
                if (WTCDateUtils.daysBetween(startDate, endDate) + 1 > dateLimit) {
                    getView().showErrorNotification(AttConfirmKDString.attConfirmDateSelectLimit(dateLimit));
                    return;
                }

                List<Date> dataScope = Lists.newArrayListWithExpectedSize(10);
                // Every calendar day from start to end inclusive is added once; for example, 3 to
                // 5 produces three dates. The expected size of 10 is only an initial capacity.
                for (Date i = startDate; !i.after(endDate); i = WTCDateUtils.addDays(i, 1)) {
                    dataScope.add(i);
                }
                attConfirmRecordGenModel.setDataScope(dataScope);
            } else {
                DynamicObjectCollection attPeriodEntry = dataEntity.getDynamicObjectCollection("attperiodentry");
                // With no periods selected, the model gets no per-person period data, and
                // generation still proceeds with the person ids alone.
                if (attPeriodEntry != null && !attPeriodEntry.isEmpty()) {
                    int periodLimit = WTCAppContextHelper.getWTCParamWithProjectCompat().getIntValue(
                            "kd.wtc.wtp.formplugin.web.attconfirm.periodLimit", 10);
                    // The period cap comes from a parameter that defaults to 10.
                    if (attPeriodEntry.size() > periodLimit) {
                        getView().showErrorNotification(AttConfirmKDString.attConfirmPeriodSelectLimit(periodLimit));
                        return;
                    }

                    Set<Long> attPeriodEntryIdSet = attPeriodEntry.stream()
                            .map(d -> d.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                    // Per-person attendance periods are looked up for the intersecting employees
                    // and chosen periods.
                    setPerAttPeriodData(attConfirmRecordGenModel, filePersonIdSet, attPeriodEntryIdSet);
                }
            }

            attConfirmRecordGenModel.setPersonIdSet(filePersonIdSet);
            // The "noculresult" checkbox sets whether the model's ZeroItemNoGen flag is on.
            attConfirmRecordGenModel.setZeroItemNoGen(getModel().getDataEntity().getBoolean("noculresult"));
            int anInt = getModel().getDataEntity().getInt("confirmendtime");
            // The confirm scope pairs the integer confirmendtime with the NORMAL day type.
            attConfirmRecordGenModel.setConfirmScope(Tuple.of(anInt, AttConDayTypeEnum.NORMAL));

            // The remaining form options are added to the model, which is then wrapped in the
            // operation parameter.
            AttConfirmRecordOpParam attConfirmRecordOpParam =
                    getAttConfirmRecordOpParam(attConfirmRecordGenModel, dataEntity, attConRecordTypeEnum);
            IAttConfirmOpService attConfirmService =
                    AttConfirmServiceFactory.getInstance().getAttConfirmService(AttConfirmRecordOpEnum.ADD);
            AttConfirmRecordOpResult attConfirmRecordOpResult =
                    attConfirmService.opAttConfirmRecord(attConfirmRecordOpParam);
            // The guard avoids serializing the result to JSON when debug logging is off.
            if (LOG.isDebugEnabled()) {
                LOG.debug("AttConfirmRecordGen attConfirmRecordOpResult{}",
                        JSON.toJSONString(attConfirmRecordOpResult));
            }
            // The JSON result goes back to the parent before this popup closes.
            getView().returnDataToParent(JSONObject.toJSONString(attConfirmRecordOpResult));
            getView().close();
        }
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering on attfile routes its picker through beforeF7Select.
        BasedataEdit fieldEdit = getView().getControl("attfile");
        fieldEdit.addBeforeF7SelectListener(this);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        // Only the attendance-file picker is filtered; other F7 fields open unfiltered.
        if ("attfile".equals(name)) {
            setFileTypeFilter(event);
        }
    }

    /**
     * 根据考勤档案负责的考勤组织和数据规则，缩小考勤档案的选择范围
     *
     * @param event event
     */
    private void setFileTypeFilter(BeforeF7SelectEvent event) {
        // These custom parameters tell the picker which app, entity and organization field to use
        // for its own organization permission handling.
        event.getFormShowParameter().setCustomParam("orgAppId", "wtam");
        event.getFormShowParameter().setCustomParam("orgEntityId", "wtam_attconrecord");
        event.getFormShowParameter().setCustomParam("orgField", "attfileversion.affiliateadminorg");
        // Fetches the organizations the current user may access for wtam_attconrecord under this
        // form's permission-check app.
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                "26", getView().getFormShowParameter().getCheckRightAppId(),
                "wtam_attconrecord", "47150e89000000ac");
        // An org filter is added whenever the user lacks all-org permission, so a user with no org
        // gets no file; a null result or all-org access adds no org filter.
        if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
            QFilter orgQFilter = new QFilter("org", "in", hasPermOrgResult.getHasPermOrgs());
            event.addCustomQFilter(orgQFilter);
        }
        // The data rule for the attfileversion property is added on top of the org filter when one
        // exists, so both restrictions apply together.
        QFilter dataRule = HRCSMServiceImpl.getInstance()
                .getDataRuleForBdProp(RequestContext.get().getCurrUserId(), "wtam",
                        "wtam_attconrecord", "attfileversion", "47150e89000000ac", new HashMap<>());
        if (null != dataRule) {
            event.addCustomQFilter(dataRule);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        String name = propertyChangedArgs.getProperty().getName();
        DynamicObject dataEntity = getModel().getDataEntity();
        // These checks only show a warning and leave the value in place; the hard stop is the
        // matching check in afterDoOperation.
        if ("attfile".equals(name)) {
            DynamicObjectCollection fileDyColl = dataEntity.getDynamicObjectCollection("attfile");
            if (fileDyColl == null) {
                return;
            }
            int intValue = WTCAppContextHelper.getWTCParamWithProjectCompat().getIntValue(
                    "kd.wtc.wtp.formplugin.web.attconfirm.fileLimit", 50);
            if (fileDyColl.size() > intValue) {
                getView().showErrorNotification(AttConfirmKDString.attConfirmFileSelectLimit(intValue));
            }
        } else if ("startdate".equals(name) || "enddate".equals(name)) {
            Date entityStartDate = dataEntity.getDate("startdate");
            Date entityEndDate = dataEntity.getDate("enddate");
            // The span is checked only once both dates are set, so editing the first date alone
            // shows no error.
            if (entityStartDate == null || entityEndDate == null) {
                return;
            }

            Date startDate = WTCDateUtils.getZeroDate(entityStartDate);
            Date endDate = WTCDateUtils.getZeroDate(entityEndDate);

            int dateLimit = WTCAppContextHelper.getWTCParamWithProjectCompat().getIntValue(
                    "kd.wtc.wtp.formplugin.web.attconfirm.dateLimit", 31);
            // The same inclusive day count and parameter as in afterDoOperation are used, so the
            // warning and the final check agree.
            if (WTCDateUtils.daysBetween(startDate, endDate) + 1 > dateLimit) {
                getView().showErrorNotification(AttConfirmKDString.attConfirmDateSelectLimit(dateLimit));
            }
        } else if ("attperiodentry".equals(name)) {
            DynamicObjectCollection attPeriodEntry = dataEntity.getDynamicObjectCollection("attperiodentry");
            if (attPeriodEntry == null || attPeriodEntry.isEmpty()) {
                return;
            }

            int periodLimit = WTCAppContextHelper.getWTCParamWithProjectCompat().getIntValue(
                    "kd.wtc.wtp.formplugin.web.attconfirm.periodLimit", 10);
            if (attPeriodEntry.size() > periodLimit) {
                getView().showErrorNotification(AttConfirmKDString.attConfirmPeriodSelectLimit(periodLimit));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // When the child form returns with action id "wtam_attconopresult", this popup closes too.
        if ("wtam_attconopresult".equals(actionId)) {
            getView().close();
        }
    }

    private AttConfirmRecordOpParam getAttConfirmRecordOpParam(AttConfirmRecordGenModel attConfirmRecordGenModel,
            DynamicObject dataEntity, AttConRecordTypeEnum attConRecordTypeEnum) {
        String overHandleType = dataEntity.getString("overhandletype");
        attConfirmRecordGenModel.setType(attConRecordTypeEnum);
        // The over-handling type code from the form is mapped to its enum; the confirm-lock and
        // show-last flags are copied as booleans.
        attConfirmRecordGenModel.setOverHandleType(AttConRecordOverHandleTypeEnum.getEnumByCode(overHandleType));
        attConfirmRecordGenModel.setConfirmLock(dataEntity.getBoolean("confirmlock"));
        attConfirmRecordGenModel.setShowLast(dataEntity.getBoolean("showlast"));

        AttConfirmRecordOpParam attConfirmRecordOpParam = new AttConfirmRecordOpParam();
        // Only the generation model is set on the parameter; the caller selects the ADD service
        // separately.
        attConfirmRecordOpParam.setAttConfirmRecordGenModel(attConfirmRecordGenModel);
        return attConfirmRecordOpParam;
    }

    private void setPerAttPeriodData(AttConfirmRecordGenModel attConfirmRecordGenModel, Set<Long> filePersonIdSet,
            Set<Long> attPeriodEntryIdSet) {
        PerAttPeriodQueryParam perAttPeriodQueryParam = new PerAttPeriodQueryParam();
        perAttPeriodQueryParam.setEmployeeIdSet(filePersonIdSet);
        perAttPeriodQueryParam.setPeriodIdSet(attPeriodEntryIdSet);
        // The property list must include every field read in the mapping below, including the
        // nested periodentry dates.
        perAttPeriodQueryParam.setProperties(
                "id, attfileid, attfilevid, startdate, enddate,employee,periodentry.begindate,periodentry"
                        + ".enddate");
        Set<PerAttPeriod> perAttPeriodSet =
                PerAttPeriodQueryServiceImpl.getInstance().queryPerAttPeriodDy(perAttPeriodQueryParam).stream()
                        .map(dy -> {
                            PerAttPeriod perAttPeriod = new PerAttPeriod();
                            perAttPeriod.setPrimaryId(dy.getLong("id"));
                            // attfilevid is stored as the file id and attfileid as the file
                            // business id, so the two must not be swapped.
                            perAttPeriod.setFileId(dy.getLong("attfilevid"));
                            perAttPeriod.setFileBoId(dy.getLong("attfileid"));
                            perAttPeriod.setPerAttBeginDate(dy.getDate("startdate"));
                            perAttPeriod.setPerAttEndDate(dy.getDate("enddate"));
                            perAttPeriod.setEmployeeId(dy.getLong("employee"));
                            perAttPeriod.setAttPeriodStartDate(dy.getDate("periodentry.begindate"));
                            perAttPeriod.setAttPeriodEndDate(dy.getDate("periodentry.enddate"));
                            return perAttPeriod;
                        }).collect(Collectors.toSet());
        attConfirmRecordGenModel.setPerAttPeriodSet(perAttPeriodSet);
    }
}
