/*
 * Drives the detail form for a single attendance confirmation record. On bind it first validates
 * the record, then sets which panels, buttons and columns show according to record type, status
 * and the "source" custom parameter. It then fills the entry grid, either from a saved bill or
 * from freshly generated data, and may build a diff grid against the previous
 * revoked-but-confirmed record. Push, rollback, proxy, confirm and view-detail operations are
 * cancelled when the list page's view permission has changed. Rollback and proxy wait for a
 * confirmation dialog before calling the service. Push opens a modal form whose close callback
 * notifies the parent and closes this view.
 */
package kd.wtc.wtam.formplugin.web.attconfirm;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.util.WTCPermUtils;
import kd.wtc.wtbs.common.enums.HisDataStatus;
import kd.wtc.wtbs.common.util.WTCCollectionIndexUtil;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtp.business.attconfirm.AttConfirmHelper;
import kd.wtc.wtp.business.attconfirm.AttConfirmServiceFactory;
import kd.wtc.wtp.business.attconfirm.IAttConfirmOpService;
import kd.wtc.wtp.business.attconfirm.impl.AttConfirmCheckServiceImpl;
import kd.wtc.wtp.business.attconfirm.impl.AttConfirmQueryServiceImpl;
import kd.wtc.wtp.common.enums.attconfirm.AttConRecordStatusEnum;
import kd.wtc.wtp.common.enums.attconfirm.AttConRecordTypeEnum;
import kd.wtc.wtp.common.enums.attconfirm.AttConfirmDataStatusEnum;
import kd.wtc.wtp.common.enums.attconfirm.AttConfirmRecordOpEnum;
import kd.wtc.wtp.common.kdstring.AttConfirmKDString;
import kd.wtc.wtp.common.model.attconfirm.AttConfirmRecordModel;
import kd.wtc.wtp.common.model.attconfirm.AttConfirmRecordOpParam;
import kd.wtc.wtp.common.model.attconfirm.AttConfirmRecordOpResult;
import kd.wtc.wtp.common.model.attconfirm.AttConfirmRecordQueryParam;

/**
 * 考勤确认单详情页
 */
public final class  AttConfirmBillEdit extends HRDataBaseEdit {

    /**
     * Runs in this order: clear the template row, hide the diff columns by default, and validate.
     * On success it sets visibility, fills the entry rows, builds the diff, and then switches the
     * item columns by type. The diff step must come after dataProcessing because it reads the
     * entryentity rows that dataProcessing adds. On failure inside the confirmation list tab, only
     * the parent's tab title and OK button are updated.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        /* 清除模板默认行 */
        this.getModel().getEntryEntity("entryentity").clear();

        // Hidden by default; comparedToLastConfirmResult shows latestvalue and isshowdiff again
        // only when it reaches the end of the comparison, and diffentryentity stays hidden until
        // the isshowdiff toggle is switched on.
        this.getView().setVisible(false, "latestvalue"
                , "lastvalue", "isshowdiff", "diffentryentity");

        /* 前置校验 */
        boolean isPass = this.preValidator();
        if (isPass) {

            // Hidden only when validation passes; on failure genShowDefaultPage hides contentflex
            // instead, so exactly one of the two panels remains visible.
            this.getView().setVisible(false, "defaultflex");

            /* 最外层交互显示处理 */
            this.interactiveProcessing();

            /* 数据显示处理 */
            this.dataProcessing();

            /* 与上次确认结果比较*/
            this.comparedToLastConfirmResult();

            // Each helper queries the record again; nothing is cached between calls.
            AttConfirmRecordModel recordModel = queryCurrentAttConfirmRecord();
            if (recordModel != null) {
                boolean isByDate = AttConRecordTypeEnum.BY_DATE == recordModel.getType();
                // Date-based records show the daily item and unit columns; period-based records
                // show the summary ones. When the record is not found, both column sets keep their
                // metadata visibility.
                this.getView().setVisible(isByDate, new String[]{
                        "attitem", "unit", "diff_attitem", "diff_unit"
                });
                this.getView().setVisible(!isByDate, new String[]{
                        "sumattitem", "sumunit", "diff_sumattitem", "diff_sumunit"
                });
            }

            // Rows and values set programmatically above would otherwise leave the model flagged
            // as changed.
            getModel().setDataChanged(false);
        } else if (this.getView().getParentView() != null &&
                "wtss_attconfirmlistpc".equals(this.getView().getParentView().getFormShowParameter().getFormId())) {
            // 更新父页面中当前tab页的标题
            String tabPageName = "";
            AttConfirmRecordModel recordModel = queryCurrentAttConfirmRecord();
            if (recordModel == null) {
                tabPageName = HisDataStatus.DELETE.getName();
            } else {
                tabPageName = WTCDateUtils.date2Str(recordModel.getStartDate(), "yyyy-MM-dd");
                if (recordModel.getType() == AttConRecordTypeEnum.BY_PERIOD) {
                    tabPageName += "~" + WTCDateUtils.date2Str(recordModel.getEndDate(), "yyyy-MM-dd");
                }
            }
            Map<String, Object> map = new HashMap<>();
            map.put("text", new LocaleString(tabPageName));
            // The tab control is addressed by the record id as a string, and its "text" metadata
            // is replaced with the new title.
            getView().getParentView().updateControlMetadata(String.valueOf(getAttConfirmRecordId()), map);
            // Changes are made on the parent view from this child, so sendFormAction is needed to
            // push them to the parent's client.
            getView().getParentView().setVisible(Boolean.FALSE, "bar_ok");
            getView().sendFormAction(getView().getParentView());
        }

    }


    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // Opened from the "waitconfirmlist" source, the per-person button panel is hidden after
        // binding, overriding any earlier visibility set in beforeBindData.
        Object source = this.getView().getFormShowParameter().getCustomParams().get("source");
        if (source!=null && Objects.equals(source,"waitconfirmlist")){
            this.getView().setVisible(false,"perbuttonflex");
        }
    }

    /**
     * 与上次确认结果比较
     * <p>
     * 1. 查询确认记录
     * 2. 查询历史版本
     */
    private void comparedToLastConfirmResult() {
        // The current record id comes from the custom parameter, or from the bound attconrecord
        // field as a fallback.
        long attConfirmRecordId = getAttConfirmRecordId();
        // 1. 查询确认记录
        AttConfirmRecordQueryParam queryParam = new AttConfirmRecordQueryParam();
        queryParam.setIds(Sets.newHashSet(attConfirmRecordId));
        DynamicObject[] latestConfirmRecordDys = AttConfirmQueryServiceImpl.getInstance().queryAttConfirmRecordDyList(queryParam);
        // If the current record is missing, the method stops and no diff is produced.
        if (latestConfirmRecordDys == null || latestConfirmRecordDys.length == 0) {
            return;
        }

        DynamicObject latestDy = latestConfirmRecordDys[0];

        // 是否显示与上次确认的版本比较
        if (!latestDy.getBoolean("showlast")) {
            // 不显示与上次确认比较的内容
            this.getView().setVisible(false, new String[]{"changedescription"});
            return;
        }

        // 考勤确认单类型
        String type = latestDy.getString("type");

        // 2. 查询历史版本
        queryParam = new AttConfirmRecordQueryParam();

        // Candidate previous records share the same attendance file, were created no later than
        // the current one and have a different id. Date records must also match the start and end
        // dates; period records must match the person's attendance period.
        queryParam.setAttFileBoIdSet(Sets.newHashSet(WTCDynamicObjectUtils.getBaseDataId(latestDy, "attfile")));

        QFilter qFilter = new QFilter("createtime", "<=", latestDy.getDate("createtime"))
                .and(new QFilter("id", "!=", attConfirmRecordId));
        queryParam.setCustomQFilter(qFilter);

        if (AttConRecordTypeEnum.BY_DATE.getCode().equals(type)) {
            queryParam.setStartDate(latestDy.getDate("startdate"));
            queryParam.setEndDate(latestDy.getDate("enddate"));
        } else if (AttConRecordTypeEnum.BY_PERIOD.getCode().equals(type)) {
            queryParam.setPerAttPeriodIdSet(Sets.newHashSet(latestDy.getLong("perattperiod")));
        }

        DynamicObject[] existsConfirmRecordDys = AttConfirmQueryServiceImpl.getInstance().queryAttConfirmRecordDyList(queryParam);
        if (existsConfirmRecordDys == null || existsConfirmRecordDys.length == 0) {
            return;
        }

        // From the candidates, the one with the latest createtime is taken as the previous record.
        DynamicObject lastConfirmRecordDy = Arrays.stream(existsConfirmRecordDys)
                .filter(existsDy -> attConfirmRecordId != existsDy.getLong("id"))
                .max(Comparator.comparing(existsDy -> existsDy.getDate("createtime")))
                .orElse(null);

        if (lastConfirmRecordDy == null) {
            return;
        }

        // A diff is built only when that previous record was revoked and had actually been
        // confirmed (its confirmtime is set); otherwise the method returns with the diff columns
        // still hidden.
        if (!AttConRecordStatusEnum.REVOKE.getCode().equals(lastConfirmRecordDy.getString("status"))) {
            return;
        }

        if (lastConfirmRecordDy.getDate("confirmtime") == null) {
            return;
        }

        // The saved bill of the previous record supplies the old entry rows that are compared with
        // the current ones.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtam_attconfirmbill");
        QFilter recordQ = new QFilter("attconrecord", "=", lastConfirmRecordDy.getLong("id"));
        DynamicObject lastDy = helper.loadDynamicObject(recordQ);
        if (lastDy == null) {
            return;
        }
        DynamicObjectCollection lastEntryDys = lastDy.getDynamicObjectCollection("entryentity");
        DynamicObject currentDy = this.getModel().getDataEntity();
        DynamicObjectCollection currentEntryDys = this.getModel().getEntryEntity("entryentity");

        // 获取上次和当前比较项目的并集
        List<Long> attItemIds = lastEntryDys.stream().map(dy -> dy.getLong("attitem_id")).collect(Collectors.toList());
        attItemIds.addAll(currentEntryDys.stream().map(dy -> dy.getLong("attitem_id")).collect(Collectors.toList()));
        if (CollectionUtils.isEmpty(attItemIds)) {
            return;
        }
        // For period records, attitem on both old and current rows is replaced with the
        // wtp_persumsource object loaded by attitem_id. From then on, getBaseDataId on "attitem"
        // yields summary-source ids on both sides. If none load, no diff is built.
        if (AttConRecordTypeEnum.BY_PERIOD.getCode().equals(type)) {
            Map<Long, DynamicObject> finalAttItemMap = this.queryPerSumSourceDy(attItemIds,"wtp_persumsource");
            if (finalAttItemMap.size() == 0)
                return;

            lastEntryDys.stream()
                    .filter(dy -> finalAttItemMap.get(dy.getLong("attitem_id")) != null)
                    .forEach(dy -> dy.set("attitem", finalAttItemMap.get(dy.getLong("attitem_id"))));
            currentEntryDys.stream()
                    .filter(dy -> finalAttItemMap.get(dy.getLong("attitem_id")) != null)
                    .forEach(dy -> dy.set("attitem", finalAttItemMap.get(dy.getLong("attitem_id"))));
        }
        // 比较项目与值的map
        Map<Long, DynamicObject> lastEntryDyMap = lastEntryDys.stream().collect(
                Collectors.toMap(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "attitem"), Function.identity(), (a, b) -> a));
        Map<Long, DynamicObject> currentEntryDyMap = currentEntryDys.stream().collect(
                Collectors.toMap(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "attitem"), Function.identity(), (a, b) -> a));

        // 上次和当前比较项目id
        List<Long> currentAttItemIds = currentEntryDys.stream().map(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "attitem")).collect(Collectors.toList());
        List<Long> lastAttItemIds = lastEntryDys.stream().map(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "attitem")).collect(Collectors.toList());

        // 获取只存在当前比较项目id,不存在上次比较项目的id.
        Set<Long> addItemIds = currentAttItemIds.stream().filter(currentId -> !lastAttItemIds.contains(currentId)).collect(Collectors.toSet());
        // 获取只存在上次比较项目id,不存在当前比较项目的id.
        Set<Long> removeItemIds = lastAttItemIds.stream().filter(lastId -> !currentAttItemIds.contains(lastId)).collect(Collectors.toSet());

        // 比较项目差异记录
        DynamicObjectCollection changeItemEntry = currentDy.getDynamicObjectCollection("diffentryentity");
        // 遍历当前比较项目，如果值有变化,记录下差异
        for (DynamicObject currentEntryDy : currentEntryDys) {
            long attItemId = WTCDynamicObjectUtils.getBaseDataId(currentEntryDy, "attitem");
            String currentValue = currentEntryDy.getString("value");

            // latestvalue is copied for every current row, whether or not it changed, because that
            // column replaces "value" once the diff is shown.
            currentEntryDy.set("latestvalue", currentValue);

            for (DynamicObject lastEntryDy : lastEntryDys) {
                String lastValue = lastEntryDy.getString("value");
                if (attItemId == WTCDynamicObjectUtils.getBaseDataId(lastEntryDy, "attitem")) {
                    // A row counts as changed when the current value is empty and the last is not,
                    // or when the current value is non-empty and differs. Example: current "8",
                    // last "" gives a "B" row; current "" with last "" gives none.
                    if ((HRStringUtils.isEmpty(currentValue) && HRStringUtils.isNotEmpty(lastValue)) ||
                            (HRStringUtils.isNotEmpty(currentValue) && !HRStringUtils.equals(currentValue, lastEntryDy.getString("value")))) {
                        // Only a matching old row with a differing value adds a diff row, and
                        // break then stops the inner scan. When values are equal, scanning
                        // continues over the remaining old rows.
                        DynamicObject changeItemDy = changeItemEntry.addNew();
                        // 若按考勤期间纳入，只有汇总项
                        if (AttConRecordTypeEnum.BY_PERIOD.getCode().equals(type)) {
                            changeItemDy.set("diff_sumattitem"
                                    , currentEntryDyMap.get(attItemId).get("attitem"));
                        } else {
                            changeItemDy.set("diff_attitem"
                                    , currentEntryDyMap.get(attItemId).get("attitem"));
                        }

                        changeItemDy.set("diff_latestvalue", currentValue);
                        changeItemDy.set("diff_lastvalue", lastValue);
                        // Change codes used on diff rows: "B" for a changed value here, "A" for
                        // added items and "C" for removed items in the calls below.
                        changeItemDy.set("changedescription", "B");
                        break;
                    }
                }
            }
        }

        // 结果值增加项目不存在上一次确认结果中
        fillAnotherItemEntry(currentEntryDyMap, currentDy, addItemIds, "diff_latestvalue", "A");
        // 结果值删除项目不存在当前确认结果中
        fillAnotherItemEntry(lastEntryDyMap, currentDy, removeItemIds, "diff_lastvalue", "C");

        // Reached only when a previous confirmed record was found. It shows the latest-value
        // column and the diff toggle, and hides the original value columns and the diff grid until
        // the toggle is switched on.
        this.getView().setVisible(Boolean.TRUE, new String[]{"latestvalue", "isshowdiff"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"value", "resultvalue", "diffentryentity"});
    }

    /**
     * Loads the given ids as objects of entity pageid and indexes them by id. Ids that do not load
     * are absent from the map, and duplicate ids keep the first object.
     */
    private Map<Long, DynamicObject> queryPerSumSourceDy(List<Long> attItemIds,String pageid) {
        HRBaseServiceHelper dailyStaSourceHelper = new HRBaseServiceHelper(pageid);
        DynamicObject[] dys = dailyStaSourceHelper.loadDynamicObjectArray(attItemIds.toArray());
        return Arrays.stream(dys).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(), (a, b) -> a));
    }

    /**
     * Appends one diff row per id found in entryDyMap, skipping ids with no row. Both item columns
     * are set so the row shows whichever column is visible for the type. The boolean result tells
     * whether any row was added.
     */
    private boolean fillAnotherItemEntry(Map<Long, DynamicObject> entryDyMap, DynamicObject currentDy, Set<Long> itemIds, String valueKey, String changeDescription) {
        boolean isAddEntryRow = false;
        DynamicObjectCollection currentRemoveItemEntry = currentDy.getDynamicObjectCollection("diffentryentity");
        for (Long itemId : itemIds) {
            DynamicObject tempDy = entryDyMap.get(itemId);
            if (tempDy == null) {
                continue;
            }
            DynamicObject itemEntryDy = currentRemoveItemEntry.addNew();
            itemEntryDy.set("diff_attitem", tempDy.get("attitem"));
            itemEntryDy.set("diff_sumattitem", tempDy.get("attitem"));
            itemEntryDy.set(valueKey, tempDy.getString("value"));
            itemEntryDy.set("changedescription", changeDescription);
            isAddEntryRow = true;
        }
        return isAddEntryRow;
    }

    /**
     * 前置校验：接收人、撤销状态、档案作废、周期纳入、账套期间
     *
     * @return 校验是否通过
     */
    private boolean preValidator() {
        // String.valueOf turns a missing source into "null", so a missing parameter is treated the
        // same as any non-detail source.
        String billSource = String.valueOf(this.getView().getFormShowParameter().getCustomParams().get("source"));
        AttConfirmRecordModel queryRecordModel = queryCurrentAttConfirmRecord();
        // A record that cannot be found shows the default page with an empty message.
        if (queryRecordModel == null) {
            this.genShowDefaultPage("");
            return false;
        }
        queryRecordModel.setOpStatus(Boolean.TRUE);
        List<AttConfirmRecordModel> recordModels = Collections.singletonList(queryRecordModel);

        if (!"detail".equals(billSource)) {

            // 1. 校验是否为当前数据接收人
            AttConfirmCheckServiceImpl.getInstance().checkReceiverIsEqualToCurrentUser(recordModels);

            AttConfirmRecordModel recordModel = recordModels.get(0);
            // When the current user is not the receiver, the page stops with the service's
            // message.
            if (!Boolean.TRUE.equals(recordModel.getOpStatus())) {
                this.genShowDefaultPage(recordModel.getMsg());
                return false;
            }

            // 2. 校验是否为已撤销状态
            AttConfirmCheckServiceImpl.getInstance().checkStatusIsRevoked(recordModels, false);

            recordModel = recordModels.get(0);

            if (!Boolean.TRUE.equals(recordModel.getOpStatus())) {
                this.genShowDefaultPage(recordModel.getMsg());
                return false;
            }
        }

        // 3. 校验是否已经作废
        AttConfirmCheckServiceImpl.getInstance().checkAttFileIsDiscard(recordModels);

        AttConfirmRecordModel recordModel = recordModels.get(0);
        if (!Boolean.TRUE.equals(recordModel.getOpStatus())) {
            // Failures on records that are not confirmed block the page; on confirmed records the
            // page still opens with a tip.
            if (AttConRecordStatusEnum.CONFIRM != recordModel.getStatus()) {
                this.genShowDefaultPage(recordModel.getMsg());
                return false;
            } else {
                this.getView().showTipNotification(recordModel.getMsg());
            }
        }


        // 4. 校验周期是否已纳入，周期是否和确认记录时的周期一致
        AttConfirmCheckServiceImpl.getInstance().checkPerAttPeriodIsValidByPeriod(recordModels, false);
        recordModel = recordModels.get(0);
        if (!Boolean.TRUE.equals(recordModel.getOpStatus())) {
            if (AttConRecordStatusEnum.CONFIRM != recordModel.getStatus()) {
                this.genShowDefaultPage(recordModel.getMsg());
                return false;
            } else {
                this.getView().showTipNotification(recordModel.getMsg());
            }
        }

        // 5. 校验账套期间是否已经结束
        AttConfirmCheckServiceImpl.getInstance().checkAccountToAfterEndDate(recordModels, false);
        recordModel = recordModels.get(0);
        if (!Boolean.TRUE.equals(recordModel.getOpStatus())) {
            if (AttConRecordStatusEnum.CONFIRM != recordModel.getStatus()) {
                this.genShowDefaultPage(recordModel.getMsg());
                return false;
            }
        }
        return true;
    }

    /**
     * Hides the content panel and writes msg into the default tip label; the defaultflex panel
     * stays visible because beforeBindData only hides it when validation passes.
     */
    private void genShowDefaultPage(String msg) {
        this.getView().setVisible(false, "contentflex");
        Label label = getControl("defaulttips");
        label.setText(msg);
    }

    /**
     * Chooses between the saved bill and freshly generated rows. In detail mode, SEND, GEN and
     * NOT_CONFIRM regenerate and other statuses load the saved bill. Otherwise only CONFIRM loads
     * the saved bill. Afterwards each row's item reference is resolved against the matching source
     * entity.
     */
    private void dataProcessing() {
        AttConfirmRecordModel recordModel = queryCurrentAttConfirmRecord();
        if (recordModel == null) {
            return;
        }
        String billSource = String.valueOf(this.getView().getFormShowParameter().getCustomParams().get("source"));

        if ("detail".equals(billSource)) {

            AttConRecordStatusEnum status = recordModel.getStatus();
            if (AttConRecordStatusEnum.SEND == status || AttConRecordStatusEnum.GEN == status || AttConRecordStatusEnum.NOT_CONFIRM == status) {
                this.queryLastestData();
            } else {
                this.queryExistsData();
            }
        } else {
            // 构建考勤确认单
            AttConRecordStatusEnum status = recordModel.getStatus();
            if (AttConRecordStatusEnum.CONFIRM == status) {
                this.queryExistsData();
            } else {
                this.queryLastestData();
            }
        }

        /* 处理汇总项 */
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        // 查询出汇总项
        List<Long> attItemIds = entryEntity.stream().map(entryDy -> WTCDynamicObjectUtils.getBaseDataId(entryDy, "attitem_id"))
                .collect(Collectors.toList());
        boolean allMatch = attItemIds.stream().allMatch(id -> id == 0);
        if (allMatch) {
            attItemIds = entryEntity.stream().map(entryDy -> WTCDynamicObjectUtils.getBaseDataId(entryDy, "attitem")).collect(Collectors.toList());
        }
        //区分 按日期与按期间的项目合计、计算明细
        Map<Long, DynamicObject> attItemMap;
        // Date records resolve items from wtp_dailydetsource; period records resolve them from
        // wtp_persumsource.
        if (AttConRecordTypeEnum.BY_DATE == recordModel.getType()) {
            attItemMap = queryPerSumSourceDy(attItemIds, "wtp_dailydetsource");
        } else {
            attItemMap = queryPerSumSourceDy(attItemIds, "wtp_persumsource");
        }

        // 给显示项加工数据
        for (DynamicObject entryDy : entryEntity) {
            // resultvalue mirrors value on every row; one of the two columns is hidden according
            // to source in setEffectButtonAndLabel or interactiveProcessing.
            entryDy.set("resultvalue", entryDy.get("value"));
            // 汇总项可能为空，查询到后才填入
            if (WTCCollections.isNotEmpty(attItemMap)) {
                long attItemId = entryDy.getLong("attitem_id");
                if (attItemId == 0) {
                    attItemId = WTCDynamicObjectUtils.getBaseDataId(entryDy, "attitem");
                }
                DynamicObject attItemDy = attItemMap.get(attItemId);
                if (attItemDy != null) {
                    entryDy.set("attitem", attItemDy);
                    entryDy.set("sumattitem", attItemDy);
                } else {
                    entryDy.set("attitem", null);
                    entryDy.set("sumattitem", null);
                }
            }
        }
    }

    /**
     * Loads the bill already saved for this record, copying its attconrecord reference and entry
     * rows into the model. When no bill is saved yet, it falls back to generating current data.
     */
    private void queryExistsData() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtam_attconfirmbill");
        QFilter recordQ = new QFilter("attconrecord", "=", getAttConfirmRecordId());
        DynamicObject dy = helper.loadDynamicObject(recordQ);
        if (dy != null) {
            this.getModel().setValue("attconrecord", dy.get("attconrecord"));
            this.getModel().getEntryEntity("entryentity").addAll(dy.getDynamicObjectCollection("entryentity"));
        } else {
            this.queryLastestData();
        }
    }

    /**
     * Generates bill data for the current record through AttConfirmHelper and uses only the first
     * generated object. When nothing is generated, the model is left unchanged.
     */
    private void queryLastestData() {
        AttConfirmRecordModel recordModel = queryCurrentAttConfirmRecord();
        if (recordModel != null) {
            List<DynamicObject> currentDy = AttConfirmHelper.getInstance().genAttConfirmBillHisData(Collections.singletonList(recordModel), false);
            Optional<DynamicObject> eleFromList = WTCCollectionIndexUtil.getEleFromList(currentDy, 0);
            if (eleFromList.isPresent()) {
                this.getModel().setValue("attconrecord", eleFromList.get().get("attconrecord"));
                this.getModel().getEntryEntity("entryentity").addAll(eleFromList.get().getDynamicObjectCollection("entryentity"));
            }
        }
    }

    /**
     * Date records hide the period panel and period records hide the start date. Effective records
     * get status-specific buttons. Non-effective records show their data-status name, and every
     * action button is hidden in both detail and employee modes. Tip panels and the status label
     * style are set last in every case.
     */
    private void interactiveProcessing() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 获取考勤确认单
        AttConfirmRecordModel currentModel = queryCurrentAttConfirmRecord();
        if (currentModel == null) {
            return;
        }
        if (AttConRecordTypeEnum.BY_DATE == currentModel.getType()) {
            this.getView().setVisible(false, new String[]{"flexpanelap"});
        } else if (AttConRecordTypeEnum.BY_PERIOD == currentModel.getType()) {
            this.getView().setVisible(false, new String[]{"startdate"});
        }
        AttConRecordStatusEnum status = currentModel.getStatus();
        String billSource = String.valueOf(customParams.get("source"));
        if (AttConfirmDataStatusEnum.EFFECT == currentModel.getDataStatus()) {
            this.setEffectButtonAndLabel(currentModel, status, billSource);
        } else {
            Label label = this.getControl("status");
            label.setText(currentModel.getDataStatus().getName().loadKDString());
            // 非生效的数据不显示按钮
            if ("detail".equals(billSource)) {
                this.getView().setVisible(false, new String[]{"perbuttonflex", "resultvalue"});
                this.getView().setVisible(false, new String[]{"push", "proxy", "rollback"});
            } else {
                this.getView().setVisible(false, new String[]{"detailbuttonflex", "value"});
                this.getView().setVisible(false, new String[]{"confirm"});
                // 隐藏父页面的确定按钮
                if (this.getView().getParentView() != null &&
                        "wtss_attconfirmlistpc".equals(this.getView().getParentView().getFormShowParameter().getFormId())) {
                    // In the confirmation list tab, the parent's OK button is hidden too, and
                    // sendFormAction pushes that change to the parent's client.
                    this.getView().getParentView().setVisible(Boolean.FALSE, "bar_ok");
                    this.getView().sendFormAction(this.getView().getParentView());
                }
            }
        }

        this.setTipsFlexAndStatusLabelStyle(currentModel, status);

    }

    /**
     * All six tip panels are hidden first, then at most one is shown. DISCARD and INVALID data
     * statuses take precedence over the record status. If no branch matches, updateControlMetadata
     * receives an empty map and the label style is unchanged.
     */
    private void setTipsFlexAndStatusLabelStyle(AttConfirmRecordModel currentModel, AttConRecordStatusEnum status) {
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(3);
        this.getView().setVisible(false, new String[]{"pernotconfirmtipflex", "peroverduetipflex", "perrevokertipflex",
                "perconfirmtipflex","perinvalidtipflex","perdiscardtipflex"});
        if (AttConfirmDataStatusEnum.DISCARD == currentModel.getDataStatus()){
            this.getView().setVisible(true, new String[]{"perdiscardtipflex"});
            this.setStatusLabelStyle(map, "#B2B2B2", "#FAFAFA");
        }else if (AttConfirmDataStatusEnum.INVALID == currentModel.getDataStatus()){
            this.getView().setVisible(true, new String[]{"perinvalidtipflex"});
            this.setStatusLabelStyle(map, "#B2B2B2", "#FAFAFA");
        }else if (AttConRecordStatusEnum.CONFIRM == status) {
            this.getView().setVisible(true, new String[]{"perconfirmtipflex"});
            this.setStatusLabelStyle(map, "#1DB363", "#EDFFF3");
        } else if (AttConRecordStatusEnum.SEND == status || AttConRecordStatusEnum.GEN == status) {
            // For sent or generated records whose previous record was invalidated and then
            // reconfirmed, the tip text is replaced before the not-confirmed panel is shown.
            if (AttConfirmHelper.getInstance().checkLastRecordInvalidAndReconfirmed(currentModel)) {
                Label tipLabel = this.getControl("labelap211");
                tipLabel.setText(AttConfirmKDString.getLastRecordInvalidAndConfirmFrontTips());
            }
            this.getView().setVisible(true, new String[]{"pernotconfirmtipflex"});
            this.setStatusLabelStyle(map, "#FF991C", "#EDF6FF");
        } else if (AttConRecordStatusEnum.NOT_CONFIRM == status) {
            this.getView().setVisible(true, new String[]{"peroverduetipflex"});
            this.setStatusLabelStyle(map, "#F0262D", "#FFF0ED");
        } else if (AttConRecordStatusEnum.REVOKE == status) {
            this.getView().setVisible(true, new String[]{"perrevokertipflex"});
            this.setStatusLabelStyle(map, "#B2B2B2", "#FAFAFA");
        }
        this.getView().updateControlMetadata("status", map);
    }

    /**
     * Detail mode hides the per-person buttons and result column and shows the status name. It
     * hides push and proxy for confirmed records, push for unconfirmed ones, and all three actions
     * for revoked ones. Employee mode hides the detail buttons and value column, keeps the confirm
     * button only for SEND, and hides the status label for NOT_CONFIRM.
     */
    private void setEffectButtonAndLabel(AttConfirmRecordModel currentModel, AttConRecordStatusEnum status, String billSource) {
        if ("detail".equals(billSource)) {
            this.getView().setVisible(false, new String[]{"perbuttonflex", "resultvalue"});
            Label label = this.getControl("status");
            label.setText(status.getName().loadKDString());

            if (AttConRecordStatusEnum.CONFIRM == status) {
                this.getView().setVisible(false, new String[]{"push", "proxy"});
            } else if (AttConRecordStatusEnum.NOT_CONFIRM == status) {
                this.getView().setVisible(false, new String[]{"push"});
            } else if (AttConRecordStatusEnum.REVOKE == currentModel.getStatus()) {
                this.getView().setVisible(false, new String[]{"push", "proxy", "rollback"});
            }
        } else {
            this.getView().setVisible(false, new String[]{"detailbuttonflex", "value"});
            Label label = this.getControl("status");
            if (AttConRecordStatusEnum.SEND != status) {
                this.getView().setVisible(false, new String[]{"confirm"});
                label.setText(status.getName().loadKDString());
            } else {
                // A sent record shows the to-be-confirmed text instead of the status name.
                label.setText(AttConfirmKDString.toBeConfirmed());
            }

            if (AttConRecordStatusEnum.NOT_CONFIRM == status) {
                this.getView().setVisible(false, new String[]{"status"});
            }

        }
    }


    /**
     * Fills the label metadata map: "fc" for the text color, "bc" for the background, and "s" →
     * "b" for the border, with r, b, t and l each set to "1px_solid_" plus the text color, so the
     * border always matches the text.
     */
    private void setStatusLabelStyle(Map<String, Object> map, String foreColorStr, String backColorStr) {
        map.put("fc", foreColorStr);
        map.put("bc", backColorStr);
        Map<String, Object> anotherBorderMap = Maps.newHashMapWithExpectedSize(4);

        String borderStyleStr = "1px_solid_" + foreColorStr;

        anotherBorderMap.put("r", borderStyleStr);
        anotherBorderMap.put("b", borderStyleStr);
        anotherBorderMap.put("t", borderStyleStr);
        anotherBorderMap.put("l", borderStyleStr);

        Map<String, Object> styleMap = Maps.newHashMapWithExpectedSize(1);
        styleMap.put("b", anotherBorderMap);
        map.put("s", styleMap);
    }


    /**
     * Queries by id with non-effective records included, so discarded or invalid records are still
     * found. It returns the first result or null.
     */
    private AttConfirmRecordModel queryCurrentAttConfirmRecord() {
        long attConfirmId = getAttConfirmRecordId();
        AttConfirmRecordQueryParam queryParam = new AttConfirmRecordQueryParam();
        queryParam.setIds(new HashSet<>(Collections.singleton(attConfirmId)));
        queryParam.setQueryNotEffect(true);
        List<AttConfirmRecordModel> recordModels = AttConfirmQueryServiceImpl.getInstance().queryAttConfirmRecordModelList(queryParam);
        if (CollectionUtils.isNotEmpty(recordModels) && WTCCollectionIndexUtil.getEleFromList(recordModels, 0).isPresent()) {
            return WTCCollectionIndexUtil.getEleFromList(recordModels, 0).get();
        }
        return null;
    }

    /**
     * For the five record actions, the operation is cancelled when view permission on the
     * confirmation list page has changed since this form opened. Without a list page id, no check
     * is made.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "push":
            case "rollback":
            case "proxy":
            case "confirm":
            case "viewdetail":
                // 列表页查看权限发生变化时取消操作
                String parentPageId = getConfirmListPageId();
                if (WTCStringUtils.isNotEmpty(parentPageId)) {
                    IFormView tabView = getView().getView(parentPageId);
                    boolean isAuthChanged = WTCPermUtils.isViewAuthChanged(tabView, getView());
                    if (isAuthChanged) {
                        args.setCancel(true);
                    }
                }
                break;
        }
    }

    /**
     * Acts only on successful operations. Push opens the push-record modal, passing the list page
     * id on. Rollback and proxy only ask for confirmation here; the real call happens in
     * confirmCallBack. Confirm calls the service immediately.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            return;
        }
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "push":
                FormShowParameter formShowParameter = getFormShowParameter("wtam_attconpushrecordgen");
                String parentPageId = getConfirmListPageId();
                formShowParameter.setCustomParam("confirmListPageId", parentPageId);
                getView().showForm(formShowParameter);
                break;
            case "rollback":
                getView().showConfirm(AttConfirmKDString.getRollBackConfirmTips(), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("rollback", this));
                break;
            case "proxy":
                getView().showConfirm(AttConfirmKDString.getProxyConfirmTips(), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("proxy", this));
                break;
            case "confirm":
                AttConfirmRecordOpParam recordOpParam = new AttConfirmRecordOpParam();
                recordOpParam.setOp(AttConfirmRecordOpEnum.COMFIRM);
                recordOpParam.setAttConfirmRecordIds(Sets.newHashSet(this.getAttConfirmRecordId()));

                IAttConfirmOpService attConfirmService = AttConfirmServiceFactory.getInstance().getAttConfirmService(AttConfirmRecordOpEnum.COMFIRM);
                attConfirmService.opAttConfirmRecord(recordOpParam);
                // The outcome is read back from the model list that the service fills on the
                // parameter object, not from a return value.
                List<AttConfirmRecordModel> modelList = recordOpParam.getAttConfirmRecordModelList();
                if (CollectionUtils.isNotEmpty(modelList)) {
                    AttConfirmRecordModel recordModel = modelList.get(0);
                    Boolean opStatus = recordModel.getOpStatus();
                    if (Boolean.TRUE.equals(opStatus)) {
                        IFormView parentView = getView().getParentView();
                        if (null != parentView && parentView.getFormShowParameter() instanceof ListShowParameter) {
                            ListShowParameter listShowParameter = (ListShowParameter) parentView.getFormShowParameter();
                            String billFormId = listShowParameter.getBillFormId();
                            // When the parent list shows these bills, this view runs refresh
                            // itself. For any other list, a success notice is shown on the parent
                            // and pushed to its client.
                            if ("wtam_attconfirmbill".equals(billFormId)){
                                getView().invokeOperation("refresh");
                            }else {
                                parentView.showSuccessNotification(AttConfirmKDString.getSuccessTips());
                                getView().sendFormAction(parentView);
                            }
                        }
                    } else {
                        // On failure, the service's message is shown as a tip on this view.
                        String msg = recordModel.getMsg();
                        getView().showTipNotification(msg);
                    }

                }

                break;
            default:
                break;
        }
    }

    /**
     * Builds a modal form carrying the bound record id as a JSON array in "selectedRowIds"; for
     * example, id 123 becomes "[123]". The close callback's action id is formId, which
     * closedCallBack matches on.
     */
    private FormShowParameter getFormShowParameter(String formId) {
        // 1. 获取选中的行
        long confirmRecordId = WTCDynamicObjectUtils.getBaseDataId(this.getModel().getDataEntity(), "attconrecord");
        String confirmRecordIdStr = JSONObject.toJSONString(new HashSet<>(Collections.singletonList(confirmRecordId)));

        FormShowParameter gen = new FormShowParameter();
        // 2. 设置弹窗模式
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        gen.setOpenStyle(openStyle);
        gen.setParentPageId(this.getView().getPageId());
        gen.setCustomParam("selectedRowIds", confirmRecordIdStr);
        gen.setFormId(formId);
        gen.setCloseCallBack(new CloseCallBack(this, formId));
        return gen;
    }


    /**
     * Only a Yes answer proceeds. Permission is checked again because it may have changed while
     * the dialog was open.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if ("rollback".equals(callBackId) && MessageBoxResult.Yes == event.getResult()) {
            if (checkViewAuthChanged()){
                return;
            }
            this.rollBackAndProxyOp(AttConfirmRecordOpEnum.ROLLBACK);
        } else if ("proxy".equals(callBackId) && MessageBoxResult.Yes == event.getResult()) {
            if (checkViewAuthChanged()){
                return;
            }
            this.rollBackAndProxyOp(AttConfirmRecordOpEnum.PROXY);
        }
    }

    /**
     * Returns true only when a list page id exists and WTCPermUtils reports that its view
     * permission differs from this view's.
     */
    private boolean checkViewAuthChanged() {
        String parentPageId = getConfirmListPageId();
        if (WTCStringUtils.isNotEmpty(parentPageId) && WTCPermUtils.isViewAuthChanged(getView().getView(parentPageId), this.getView())) {
            return true;
        }
        return false;
    }

    /**
     * Runs rollback or proxy through the service for that operation, using the bound attconrecord
     * id. It then returns the result as JSON to the parent and closes this form.
     */
    private void rollBackAndProxyOp(AttConfirmRecordOpEnum op) {
        long confirmRecordId = WTCDynamicObjectUtils.getBaseDataId(this.getModel().getDataEntity(), "attconrecord");
        AttConfirmRecordOpParam opParam = new AttConfirmRecordOpParam();
        opParam.setAttConfirmRecordIds(Sets.newHashSet(confirmRecordId));
        opParam.setOp(op);

        /* 1. 校验 与操作 */
        AttConfirmRecordOpResult result = AttConfirmServiceFactory.getInstance().getAttConfirmService(op).opAttConfirmRecord(opParam);

        /* 2. 结果返回 */
        getView().returnDataToParent(JSONObject.toJSONString(result));

        /* 3. 关闭弹窗 */
        getView().close();
    }

    /**
     * Null return data means the modal was closed without a result, so nothing happens. After a
     * push form returns data, the parent is notified and this form closes.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        if (null == returnData) {
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        if ("wtam_attconpushrecordgen".equals(actionId)) {
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                parentView.showSuccessNotification(AttConfirmKDString.getSuccessTips());
                getView().sendFormAction(parentView);
            }
            this.getView().close();
        }
    }

    /**
     * The custom parameter is used when it is present and non-zero. Otherwise the bound
     * attconrecord reference supplies the id, which happens once the model has been filled.
     */
    private long getAttConfirmRecordId() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long attConfirmBillId = (Long) customParams.get("attConfirmBillId");
        if (attConfirmBillId == null || attConfirmBillId == 0) {
            attConfirmBillId = WTCDynamicObjectUtils.getBaseDataId(this.getModel().getDataEntity(), "attconrecord");
        }
        return attConfirmBillId;
    }

    /**
     * Switching isshowdiff swaps the visible grid between the diff rows and the normal entries. A
     * new value that is not Boolean counts as false. The dirty flag is reset so the toggle does
     * not count as a user edit.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        if ("isshowdiff".equals(name)) {
            // 获取唯一的更改数据
            ChangeData[] changeSet = args.getChangeSet();
            if (changeSet != null && changeSet.length > 0) {
                Object newValue = changeSet[0].getNewValue();
                // 安全地将其转换为 Boolean 类型
                boolean isShowDiff = newValue instanceof Boolean && (Boolean) newValue;
                // 根据 isShowDiff 的值来控制控件的可见性
                getView().setVisible(isShowDiff, new String[]{"diffentryentity"});
                getView().setVisible(!isShowDiff, new String[]{"entryentity"});
            }
            getModel().setDataChanged(false);
        }
    }

    /**
     * 获取考勤确认列表页面ID
     *
     * @return 页面ID，不存在时返回空串
     */
    private String getConfirmListPageId() {
        // Returns the confirmList page id passed by the opener, or an empty string when there is
        // none; callers skip permission checks on empty.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        if (WTCCollections.isNotEmpty(customParams)) {
            Object o = customParams.get("confirmListPageId");
            if (null != o) {
                return (String) o;
            }
        }
        return "";
    }

}
