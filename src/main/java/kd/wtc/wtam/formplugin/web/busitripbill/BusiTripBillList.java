/*
 * Drives the business trip bill list. It swaps in a custom data provider and hides row operation
 * buttons on bills that are not changes. Clicking the bill number opens a modal change-history
 * list. List operations go through BillUnifyService before the platform runs them. Filtering
 * happens in two stages: filterContainerSearchClick checks which comparisons the trip date may use
 * and checks the chosen range against the business trip system parameter, then setFilter rewrites
 * every trip date condition into an overlap test on the entry start and end dates.
 */
package kd.wtc.wtam.formplugin.web.busitripbill;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.BillUnifyService;
import kd.wtc.wtbs.common.enums.BillSystemParamConfigEnum;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;
import kd.wtc.wtbs.common.model.bill.BillSystemParamRange;
import kd.wtc.wtbs.common.util.SystemParamQueryUtil;
import kd.wtc.wtbs.common.util.Tuple;
import kd.wtc.wtbs.common.util.WTCCollectionIndexUtil;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtbs.formplugin.util.WTCBillViewUtils;

public final class BusiTripBillList extends HRDataBaseList {

    private static final Log LOG = LogFactory.getLog(BusiTripBillList.class);
    /**
     * Filter property of the trip date; its conditions never reach the query unchanged, because
     * setBtDateQFilter rewrites them.
     */
    private static final String KEY_BTDATE = "btdate";
    /**
     * Helper on the change-bill entity; showHisList and getIdList use it to load the clicked row
     * and walk its parent chain.
     */
    private HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtam_busibillchange");
    /**
     * Only these comparisons are accepted on the trip date in scheme filters. The set matches the
     * list in the error message of filterContainerSearchClick, and any other comparison type stops
     * the search with an exception.
     */
    private final Set<CompareTypeEnum> compareTypeEnums = ImmutableSetUtil.of(CompareTypeEnum.TODAY, CompareTypeEnum.YESTERDAY,
            CompareTypeEnum.THISWEEK, CompareTypeEnum.LASTWEEK, CompareTypeEnum.THISMONTH,
            CompareTypeEnum.LASTMONTH, CompareTypeEnum.LASTONEMONTH, CompareTypeEnum.LASTTHREEMONTH, CompareTypeEnum.THISQUARTER,
            CompareTypeEnum.LASTQUARTER, CompareTypeEnum.THISYEAR, CompareTypeEnum.LASTYEAR, CompareTypeEnum.TOMORROW,
            CompareTypeEnum.NEXTWEEK, CompareTypeEnum.NEXTMONTH, CompareTypeEnum.FUTUREONEMONTH, CompareTypeEnum.FUTURETHREEMONTH,
            CompareTypeEnum.NEXTYEAR, CompareTypeEnum.NEXTQUARTER, CompareTypeEnum.BETWEEN);

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Every list load uses BusTripListProvider in place of the provider the parent class would
        // create.
        args.setListDataProvider(new BusTripListProvider());
    }

    @Override
    public void setEnableCustomSum(EnableCustomSumEvent args) {
        super.setEnableCustomSum(args);
        // Custom summary is switched off whatever the parent class set.
        args.setEnableCustomSum(false);
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        // Only cells of the operation column are touched; other columns keep what the parent
        // packaged.
        if (evt.getSource() instanceof AbstractColumnDesc && "listoperationcolumnap"
                .equals(((AbstractColumnDesc) evt.getSource()).getKey())) {
            DynamicObject rowData = evt.getRowData();
            Object formatValue = evt.getFormatValue();
            // The formatted value of this column is its list of operation items. Each item is
            // visible only when the row's ischange flag is true, so every button is hidden on rows
            // that are not changes.
            ArrayList<OperationColItem> operationColItems = (ArrayList) formatValue;
            operationColItems.forEach(col -> {
                col.setVisible(rowData.getBoolean("ischange"));
            });
        }
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillListHyperLinkClickEvent clickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        String fieldName = clickEvent.getFieldName();
        // Clicking the bill number opens the change history instead of the bill; other links keep
        // their default behaviour.
        if (fieldName.equals("barcode")) {
            args.setCancel(true);
            showHisList(clickEvent.getCurrentRow().getPrimaryKeyValue());
        }
    }

    /**
     * 显示单据的变更历史列表
     *
     * @param primaryKeyValue
     */
    private void showHisList(Object primaryKeyValue) {
        DynamicObject currentRow = serviceHelper.queryOne(primaryKeyValue);
        Long parentId = currentRow.getLong("parent");
        List<Long> list = new ArrayList<>();
        list.add((Long) currentRow.getPkValue());
        // The list runs from the clicked bill back to the first ancestor whose ischange flag is
        // false. For example, clicked C with parent B, where B is a change with parent A and A is
        // not a change, gives [C, B, A].
        getIdList(list, parentId);
        ListShowParameter lsp = new ListShowParameter();
        ListFilterParameter fParameter = new ListFilterParameter();
        QFilter filter = new QFilter("id", "in", list);
        fParameter.setFilter(filter);
        lsp.setListFilterParameter(fParameter);
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        String formId;
        // Self-service applications (applytyperadio "0") open the self-service change list and
        // others open the general change list. When the current list is the self-service trip
        // list, the custom parameter wtcbill_hasright is set to "1", which BusiTripChangeList
        // passes on to the bill it opens.
        if ("0".equals(currentRow.getString("applytyperadio"))) {
            formId = "wtam_busiselfbillchange";
        } else {
            formId = "wtam_busibillchange";
            ListView listView = (ListView) getView();
            if (HRStringUtils.equals("wtam_busitripselfbill", listView.getBillFormId())) {
                lsp.setCustomParam("wtcbill_hasright", "1");
            }
        }
        lsp.setBillFormId(formId);
        OpenStyle openStyle = lsp.getOpenStyle();
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("1050px");
        styleCss.setHeight("400px");
        openStyle.setInlineStyleCss(styleCss);
        lsp.setHasRight(true);
        lsp.setCaption(ResManager.loadKDString("{0}变更历史", "BusiTripBillList_13", "wtc-wtam-formplugin",
                new Object[]{BillTypeEnum.EVECTIONBILL.getBillName()}));
        getView().showForm(lsp);
    }

    /**
     * Appends parentId, then recurses to that record's own parent for as long as the loaded record
     * is a change. Every level needs a record with the given id to exist.
     */
    private void getIdList(List<Long> list, Long parentId) {
        DynamicObject parentDynamicObject = serviceHelper.loadDynamicObject(new QFilter("id", "=", parentId));
        boolean isChange = parentDynamicObject.getBoolean("ischange");
        list.add(parentId);
        if (isChange) {
            Long id = parentDynamicObject.getLong("parent");
            getIdList(list, id);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // If the parent class or another plugin already cancelled the operation, nothing more runs
        // here.
        if (args.isCancel()) {
            return;
        }
        if (source instanceof FormOperate) {
            FormOperate formOperate = (FormOperate) args.getSource();
            String operateKey = formOperate.getOperateKey();
            ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
            OperateOption option = formOperate.getOption();
            // Marks the operation as started from the list before it is handed to
            // BillUnifyService.
            option.setVariableValue("list_op", "1");
            // The tuple key tells whether BillUnifyService took over the operation; the value is
            // the result of that run and may be null.
            Tuple<Boolean, OperationResult> booleanOperationResultTuple = BillUnifyService.opTargetBillForm(args, (ListView) getView(), null);
            if (booleanOperationResultTuple.getKey()) {
                OperationResult operationResult = booleanOperationResultTuple.getValue();
                if (operationResult != null) {
                    if (operationResult.isSuccess()) {
                        // The success message, and the refresh that follows it, appear only when a
                        // tip is configured for this form and operation.
                        String opSuccessTip = BillUnifyService.getOpSuccessTip(listShowParameter.getBillFormId(), formOperate.getOperateKey());
                        if (HRStringUtils.isNotEmpty(opSuccessTip)) {
                            getView().showSuccessNotification(opSuccessTip);
                            getView().invokeOperation("refresh");
                        }
                    } else {
                        // On failure a warning confirmation is tried first. The plain operation
                        // result is shown only when no confirmation was raised.
                        boolean isShowWarn = BillCommonService.getInstance().showWarningConfirm(operationResult, args, this);
                        if (!isShowWarn) {
                            getView().showOperationResult(operationResult, formOperate.getOperateName().getLocaleValue());
                        }
                    }
                }
                // Once BillUnifyService has handled the operation, the platform's own run is
                // always cancelled, whatever the result.
                args.setCancel(true);
            } else {
                //原单打印前再次校验数据是否已存在
                if ("printpreview".equals(operateKey)) {
                    ListView view = (ListView) this.getView();
                    ListSelectedRowCollection selectedRows = view.getSelectedRows();
                    String errorMsg = ResManager.loadKDString("数据已不存在，请刷新页面。", "BusiTripBillList_02",
                            "wtc-wtam-formplugin", new Object[0]);
                    // With one selected row the message carries no bill number. With several rows,
                    // the message with the {0} placeholder is used so each missing bill is named.
                    if (selectedRows.size() > 1) {
                        errorMsg = ResManager.loadKDString("单据编号：{0}已不存在，请刷新页面。", "BusiTripBillList_01",
                                "wtc-wtam-formplugin", new Object[0]);
                    }
                    // Keyed by primary key; if a key repeats, the later bill number wins.
                    Map<Object, String> pkIdBillNoMap = selectedRows.stream().collect(Collectors
                            .toMap(ListSelectedRow::getPrimaryKeyValue, ListSelectedRow::getBillNo, (o1, o2) -> o2));
                    Set<Object> pkIds = pkIdBillNoMap.keySet();
                    HRBaseServiceHelper serviceHelper = HRBaseServiceHelper.create(view.getEntityTypeId());
                    // Only ids still in the database come back. Each selected id not among them
                    // gets its own error notification and cancels the print.
                    DynamicObject[] billDys = serviceHelper.queryOriginalArray("id", new QFilter("id", "in", pkIds).toArray());
                    List<Object> dbPkIds = Arrays.stream(billDys).map(item -> item.get("id")).collect(Collectors.toList());
                    for (Map.Entry<Object, String> entry : pkIdBillNoMap.entrySet()) {
                        if (!dbPkIds.contains(entry.getKey())) {
                            this.getView().showErrorNotification(MessageFormat.format(errorMsg, entry.getValue()));
                            args.setCancel(true);
                        }
                    }
                } else if ("change".equals(operateKey)) {
                    // Change needs exactly one distinct bill; several rows of the same bill count
                    // as one.
                    ListSelectedRowCollection selectedRows = this.getSelectedRows();
                    Set<Object> collect = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
                    if (WTCCollections.isEmpty(collect) || collect.size() != 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择一条单据变更。", "VaApplyBillList_04", "wtc-wtabm-formplugin", new Object[0]));
                        args.setCancel(true);
                    }
                }
            }
        }
    }

    /**
     * 刷新单据列表并清除选中行
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Runs for every child form closed from this list, whatever that form was.
        BillList billlistap = (BillList) getView().getControl("billlistap");
        if (billlistap != null) {
            billlistap.refresh();
            billlistap.clearSelection();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        boolean success = false;
        if (operationResult != null) {
            success = operationResult.isSuccess();
        }
        // Nothing happens unless the operation succeeded; a null result counts as failure.
        if (!success) {
            return;
        }
        switch (operateKey) {
            case "submit":
            case "save":
            case "submiteffect":
            case "discard":
            case "unsubmit":
            case "wfauditing":
            case "wfauditnotpass":
            case "wfrejecttosubmit":
                refreshListPage();
                break;
            case "change":
                new BusiTripCommonService().openChangeForDetail(getView(), this);
                break;
            case "barcode":
                ListView listView = (ListView) getView();
                // History is shown for the row currently selected in the list, since this path has
                // no clicked link.
                showHisList(listView.getCurrentSelectedRowInfo().getPrimaryKeyValue());
                break;
            default:
                break;
        }
    }

    private void refreshListPage() {
        BillList billlistap = (BillList) this.getView().getControl("billlistap");
        if (billlistap != null) {
            billlistap.refresh();
        }
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        // Only bills with isnewbill set to true are listed.
        event.addCustomQFilter(new QFilter("isnewbill", "=", Boolean.TRUE));
        setBtDateQFilter(event);
    }

    /**
     * Each btdate condition, at top level or nested, is overwritten in place into a constant
     * comparison on "1". Its dates are gathered to build a single overlap condition on the entry
     * dates.
     */
    private void setBtDateQFilter(SetFilterEvent event) {
        List<Date> dateList = new ArrayList<>(2);
        // 收集顶层及嵌套的出差日期条件，替换为恒真条件，再按日期范围追加分录日期过滤
        List<QFilter> qFilters = event.getQFilters();
        LOG.info("BusiTripBillList.setFilter,qFilters:{}", qFilters);
        // Nested filters come from getNests(true) and are merged with the top-level filters into a
        // set, so each filter object is rewritten once.
        Set<QFilter> filters = event.getQFilters().stream().map(filter -> filter.getNests(true)
                .stream().map(QFilter.QFilterNest::getFilter).collect(Collectors.toList())).flatMap(Collection::stream)
                .collect(Collectors.toSet());
        filters.addAll(qFilters);
        for (QFilter qFilter : filters) {
            if (StringUtils.equals(KEY_BTDATE, qFilter.getProperty())) {
                Object value = qFilter.getValue();
                String cp = "=";
                // Date values are collected. A value of any other type only has its condition
                // neutralised.
                if (value instanceof Date) {
                    dateList.add((Date) qFilter.getValue());
                } else if (value instanceof QEmptyValue) {
                    // 筛选值为空时，加入两个最大结束日期作为范围
                    dateList.add(WTCDateUtils.getMaxEndDate());
                    dateList.add(WTCDateUtils.getMaxEndDate());
                    cp = "!=";
                }
                // The filter objects are changed in place, so the event passes the rewritten
                // conditions on to the query.
                qFilter.__setProperty("1");
                qFilter.__setCP(cp);
                qFilter.__setValue(1);
            }
        }
        // With fewer than two dates, such as a single-date condition, no entry-date filter is
        // added. With more than two dates, only the two earliest after sorting are used.
        if (dateList.size() >= 2) {
            Collections.sort(dateList);
            Date startDate = dateList.get(0);
            Date endDate = dateList.get(1);
            // Keeps bills with an entry that overlaps the range. For 1 Mar to 10 Mar, an entry
            // from 25 Feb to 2 Mar passes (25 Feb < 10 Mar and 2 Mar >= 1 Mar), but one ending 28
            // Feb does not.
            QFilter dateFilter = new QFilter("entryentity.startdate", "<", endDate)
                    .and("entryentity.enddate", ">=", startDate);

            // The range is ANDed onto the event's first filter; if the event has no filter, the
            // range is dropped.
            Optional<QFilter> eleFromList = WTCCollectionIndexUtil.getEleFromList(qFilters, 0);
            eleFromList.ifPresent(qFilter -> qFilter.and(dateFilter));
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getFilterValues();
        List<Map<String, List<Object>>> schemeFilters = filterValues.get("schemefilter");
        if (null != schemeFilters && !schemeFilters.isEmpty()) {
            // Only scheme filters that include btdate are checked, and only the first compare
            // value of each. A comparison outside compareTypeEnums throws a KDBizException, which
            // stops the search.
            for (Map<String, List<Object>> schemeFilter : schemeFilters) {
                List<Object> fieldName = schemeFilter.get("FieldName");
                List<Object> compares = schemeFilter.get("Compare");
                if (null != fieldName && !fieldName.isEmpty() && null != compares && !compares.isEmpty()) {
                    boolean exitBtDate = false;
                    for (Object obj : fieldName) {
                        if (obj instanceof String && HRStringUtils.equals("btdate", (String) obj)) {
                            exitBtDate = true;
                        }
                    }
                    if (!exitBtDate) {
                        continue;
                    }
                    String compare = (String) compares.get(0);
                    CompareTypeEnum compareTypeEnum = CompareTypeEnum.createCompareTypeEnum(compare);
                    if (!compareTypeEnums.contains(compareTypeEnum)) {
                        String errMsg = ResManager.loadKDString(
                                "{0}日期字段仅支持今天、昨天、本周、上周、本月、上月、过去一个月、过去三个月、本季度、上季度、今年、去年、明天、下周、下个月、未来一个月、未来三个月、下季度、明年、从...到...的条件查询。",
                                "BusiTripBillList_4", "wtc-wtam-formplugin", new Object[]{BillTypeEnum.EVECTIONBILL.getBillName()});
                        throw new KDBizException(errMsg);
                    }
                }
            }
        }
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        // When the common filter bar includes the trip date, the chosen range is checked against
        // the system parameter.
        if (currentCommonFilter != null && currentCommonFilter.get("FieldName")
        != null) {
            for (Object fieldName : currentCommonFilter.get("FieldName")) {
                if (KEY_BTDATE.equals(fieldName)) {
                    handleBTDateFilter(args, currentCommonFilter);
                }
            }
        }
    }

    /**
     * The start date is the value of the first btdate filter and the end date is the value of its
     * last nested filter; both are cast to Date and stay null if no btdate filter exists. When the
     * common filter holds more than one value, dateCheckSuccess checks the range against the
     * business trip parameter. On failure a tip is shown and the values are replaced by the single
     * entry "63".
     */
    private void handleBTDateFilter(FilterContainerSearchClickArgs args, Map<String, List<Object>> currentCommonFilter) {
        Date startDate = null;
        Date endDate = null;
        List<QFilter> qFilters = args.getFilterModel().getFilterObject().getFilterResult().getQFilters();
        for (QFilter qFilter : qFilters) {
            if (!StringUtils.equals(KEY_BTDATE, qFilter.getProperty())) {
                continue;
            }
            startDate = (Date) qFilter.getValue();
            for (QFilter.QFilterNest nest : qFilter.getNests(true)) {
                endDate = (Date) nest.getFilter().getValue();
            }
            break;
        }
        List<Object> values = currentCommonFilter.get("Value");
        if (values != null && values.size() > 1) {
            BillSystemParamRange range = SystemParamQueryUtil.getBillSystemParamRange(BillSystemParamConfigEnum.BUSITRIP);
            Tuple<Boolean, String> result = WTCBillViewUtils.dateCheckSuccess(range, startDate, endDate);
            if (!result.getKey()) {
                getView().showTipNotification(result.getValue());
                values.clear();
                values.add("63");
            }
        }
    }
}
