/*
 * Helpers for business-trip bills used by form plugins. One opens an adjustment form seeded from
 * an existing bill. Another fills a new bill's single entry row from passed-in parameters and then
 * runs the save check. A static validator decides whether a start/end date and option pair is
 * acceptable. The filler calls the validator before it touches the entry grid, so rejected input
 * leaves the grid as it was. The only shared state is the logger; each method works on the view or
 * model passed to it.
 */
package kd.wtc.wtam.formplugin.web.busitripbill;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtam.business.busitrip.BusiTripBillService;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.BillStyleService;
import kd.wtc.wtbs.business.bill.BillUnifyService;
import kd.wtc.wtbs.business.web.applybill.service.BustripBillCheckService;
import kd.wtc.wtbs.common.enums.ApplyBillCheckEnum;
import kd.wtc.wtbs.common.enums.bill.unify.UnifyBillEnum;
import kd.wtc.wtbs.common.enums.wtctimerange.WtcTimeRangeBtnTypeEnum;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.util.NumberUtils;
import kd.wtc.wtbs.common.util.third.util.StringUtils;

public class BusiTripCommonService {
    private static final Log LOG = LogFactory.getLog(BusiTripCommonService.class);

    /***
     * 从单据列表/明细界面点击调整按钮
     */
    void openChangeForDetail(IFormView formView, AbstractFormPlugin closeCallBackPlugin) {
        // Returns quietly on a null view. Otherwise the bill id comes from the first selected list
        // row or, on a detail form, from the current data entity.
        if (formView == null) {
            return;
        }
        long pkId;
        if (formView instanceof IListView) {
            IListView listView = (IListView) formView;
            ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            // Only the first selected row is used, and the cast below expects the list's primary
            // key to be a Long; with no selection nothing is opened.
            List<Object> ids = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            if (WTCCollections.isEmpty(ids)) {
                return;
            }
            pkId = (Long) ids.get(0);
        } else {
            pkId = formView.getModel().getDataEntity(true).getLong("id");
        }
        // 选中记录信息
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtam_busitripbill");
        // Returns without opening anything when no bill is found for the id.
        DynamicObject dynamicObject = helper.loadSingle(pkId);
        if (dynamicObject == null) {
            return;
        }
        // 单据本人/他人
        String applytype = dynamicObject.getString("applytyperadio");
        long employeeId = dynamicObject.getLong("employee.id");
        Long userId = BillUnifyService.getEmployeeBoId();
        // userId is unboxed and compared numerically with the bill's employee. When there is no
        // current employee or the IDs differ, the type is forced to "1", so the self-service
        // change form opens only for a "0" bill owned by the current user.
        if (userId == null || userId != employeeId) {
            // 给他人申请，单独处理
            applytype = "1";
        }
        BillShowParameter showParameter = new BillShowParameter();
        if ("0".equals(applytype)) {
            showParameter.setFormId("wtam_busiselfbillchange");
        } else {
            showParameter.setFormId("wtam_busibillchange");
        }
        showParameter.setStatus(OperationStatus.ADDNEW);
        // The origin data built from the loaded bill is passed under the bill entity key, with
        // applytyperadio replaced by the value chosen above. billopenfrom is forwarded unchanged
        // from the current form.
        Map<String, Object> returnMap = BusiTripBillService.getInstance().genOriginDataMap(dynamicObject);
        returnMap.put("applytyperadio", applytype);
        showParameter.setCustomParam("wtam_busitripbill", returnMap);
        showParameter.setCustomParam("billopenfrom", formView.getFormShowParameter().getCustomParam("billopenfrom"));
        // 在新页签中打开
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // When the opened form closes, the given plugin's closed callback fires with action id
        // "change".
        showParameter.setCloseCallBack(new CloseCallBack(closeCallBackPlugin, "change"));
        formView.showForm(showParameter);
    }

    /**
     * 初始化GPT的值
     */
    protected static void initGptData(Map<String, Object> customParams, IFormView view) {
        LOG.info("gptSource为HRAIC， customParams:{}", customParams);
        IDataModel dataModel = view.getModel();
        BillStyleService singleTypeService = BillStyleService.getInstance();
        singleTypeService.isOpenSingleStyle(dataModel.getDataEntity(true));
        String startDateStr = (String) customParams.get("startdate");
        String endDateStr = (String) customParams.get("enddate");

        String startMethod = (String) customParams.get("startmethod");
        String endMethod = (String) customParams.get("endmethod");
        String applyTypeIdStr = (String) customParams.get("applytype");
        String applyReason = (String) customParams.get("applyreason");

        // The dates, both options and the type id are required; if any is null or empty, the form
        // is left untouched. The reason may be empty.
        if (StringUtils.isAnyEmpty(startDateStr, endDateStr, startMethod, endMethod, applyTypeIdStr)) {
            return;
        }
        try {
            Date startDate = WTCDateUtils.parseDate(startDateStr, "yyyy-MM-dd HH:mm");
            Date endDate = WTCDateUtils.parseDate(endDateStr, "yyyy-MM-dd HH:mm");
            WtcTimeRangeBtnTypeEnum startMethodEnum = WtcTimeRangeBtnTypeEnum.getEnumByValue(startMethod);
            WtcTimeRangeBtnTypeEnum endMethodEnum = WtcTimeRangeBtnTypeEnum.getEnumByValue(endMethod);
            // Only the start option is checked: unless it is CUSTOM, both times are truncated to
            // the start of their day, so 09:30 becomes 00:00 on the same date.
            if (startMethodEnum != WtcTimeRangeBtnTypeEnum.CUSTOM) {
                startDate = WTCDateUtils.getDayStart(startDate);
                endDate = WTCDateUtils.getDayStart(endDate);
            }
            // A type id that is not a number leaves applyTypeId at 0 rather than failing.
            long applyTypeId = 0;
            if (NumberUtils.isCreatable(applyTypeIdStr)) {
                applyTypeId = Long.parseLong(applyTypeIdStr);
            }
            LOG.info("【解析出差类型ID】，applyTypeIdStr：{}", applyTypeIdStr);
            // Only when the pair passes validation is the entry grid cleared and exactly one row
            // written; owndate is the day start of the start time.
            if (validDateAndMethod(startDate, endDate, startMethodEnum.value, endMethodEnum.value)) {
                dataModel.deleteEntryData("entryentity");
                int rowIndex = dataModel.createNewEntryRow("entryentity");
                dataModel.setValue("busitriptype", applyTypeId, rowIndex);
                dataModel.setValue("owndate", WTCDateUtils.getDayStart(startDate), rowIndex);
                dataModel.setValue("startdate", startDate, rowIndex);
                dataModel.setValue("enddate", endDate, rowIndex);
                dataModel.setValue("startmethod", startMethodEnum.value, rowIndex);
                dataModel.setValue("endmethod", endMethodEnum.value, rowIndex);
                dataModel.setValue("tripresontex", applyReason, rowIndex);
                // The save check runs over the whole data entity wrapped in a modifiable list. It
                // is tagged with the view's app id, its entity and the "save" operation key, and
                // refresh runs it.
                List<DynamicObject> tpBillList = WTCCollections.modifiableList(dataModel.getDataEntity());
                UnifyBillApplyAttr applyAttr = new UnifyBillApplyAttr(BillCommonService.getInstance().getAuthAppIdForFormPlugin(view), view.getEntityId());
                applyAttr.setEntityNumber(view.getEntityId());
                applyAttr.setOpKey("save");
                applyAttr.setBillDys(tpBillList);
                BustripBillCheckService tpBillCheckService = new BustripBillCheckService(ApplyBillCheckEnum.BUSTRIP,
                        UnifyBillEnum.TP, tpBillList, null, applyAttr);
                //调用保存校验服务
                tpBillCheckService.refresh();
            }
            // Runs whether or not validation passed, so the prefilled values do not mark the form
            // as changed.
            dataModel.setDataChanged(false);
        } catch (Exception ex) {
            // Any parse or model failure is only logged, and rows already written stay in place.
            LOG.warn("【从GPT带入出差】数据异常，异常信息：", ex);
        }
    }

    /**
     * 校验开始时间，结束时间，开始选项，结束选项
     */
    public static boolean validDateAndMethod(Date startDate, Date endDate, String startMethod, String endMethod) {
        // 开始、结束时间，开始、结束选项必填
        if (startDate == null || endDate == null
                || StringUtils.isEmpty(startMethod) || StringUtils.isEmpty(endMethod)) {
            return false;
        }
        // 开始、结束选项匹配
        if (!WtcTimeRangeBtnTypeEnum.validBtnPair(startMethod, endMethod)) {
            return false;
        }
        // 开始时间不能大于结束时间
        if (startDate.after(endDate)) {
            return false;
        }
        // 开始时间=结束时间，开始选项不能>结束选项
        if (startDate.equals(endDate)
                && WtcTimeRangeBtnTypeEnum.HALF_DOWN.value.equals(startMethod)
                && WtcTimeRangeBtnTypeEnum.HALF_UP.value.equals(endMethod)) {
            return false;
        }
        return true;
    }


}
