/*
 * Single-page style plugin for the business trip bill, extending BusiTripBillEdit. Trip details
 * are edited in an embedded "wtam_singlebusitripinfo" child page whose id is kept in the page
 * cache. Before save, submit or submiteffect, the child's "comf" operation runs and its data is
 * written back into this bill. On close, unsaved child edits raise a confirm prompt unless the
 * FORCE_CLOSE cache flag is "1". That flag becomes "1" in view status, on save or submit, and once
 * the user agrees to leave.
 */
package kd.wtc.wtam.formplugin.web.busitripbill;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.wtc.wtam.business.busitrip.TripBillStyleService;
import kd.wtc.wtam.business.busitripmobile.BusiTripBillUtil;
import kd.wtc.wtam.common.model.BusiTimeTypeEnum;
import kd.wtc.wtbs.business.bill.BillStyleService;
import kd.wtc.wtbs.common.enums.bill.BillApplyTypeEnum;
import kd.wtc.wtbs.common.enums.bill.BillOpenStyleEnum;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.util.StringUtils;

/**
 * 出差申请单风格化插件
 *
 */

public final class BusiTripStylePlugin extends BusiTripBillEdit {

    /**
     * Callback id of the leave-without-saving confirm; confirmCallBack acts only on this id.
     */
    public static final String BACK_ID = "back";

    /**
     * Page cache key read by checkSingleTripInfoDateChanged; "1" lets the form close without
     * checking the child page.
     */
    public static final String FORCE_CLOSE = "force_close";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        boolean formChange = this.getModel().getDataEntity().getBoolean("isChange");
        boolean selfApply = BillApplyTypeEnum.SELF.getCode().equals(this.getModel().getValue("applytyperadio"));
        boolean sysSingleStyle = BillStyleService.getInstance().sysSingleStyle(this.getView());
        // 非变更申请单，是自己申请，并且系统开启了单页风格，直接设为单页风格
        if (!formChange && selfApply && sysSingleStyle) {
            this.getModel().setValue("billstyle", BillOpenStyleEnum.SINGLE.getCode());
        }
        // 如果是查看，不需要做逃离判断
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // In view status no edits are possible, so the close check is turned off. Every other
        // status resets the flag to "0".
        if (status == OperationStatus.VIEW) {
            this.getView().getPageCache().put(FORCE_CLOSE, "1");
        } else {
            this.getView().getPageCache().put(FORCE_CLOSE, "0");
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // 如果是查看，不需要做逃离判断
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (status == OperationStatus.VIEW) {
            this.getView().getPageCache().put(FORCE_CLOSE, "1");
        } else {
            this.getView().getPageCache().put(FORCE_CLOSE, "0");
        }
    }

    @Override
    public void beforeClosed(final BeforeClosedEvent e){
        super.beforeClosed(e);
        // 校验子页面时间是否修改过
        checkSingleTripInfoDateChanged(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 单页风格下初始化出差信息弹性域，初始化后恢复原页面状态
        if (TripBillStyleService.singleStyle(this.getModel().getDataEntity(true))) {
            Boolean isChange = this.getModel().getDataEntity().getBoolean("ischange");
            Object value = this.getModel().getValue("treatmethodgroup");
            // The current status is captured here so it can be restored after the child page is
            // built.
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            // For a change bill whose treatmethodgroup is "1", the form is switched to view just
            // while the child page is built, so the child comes up read-only.
            if ("1".equals(value)&& Boolean.TRUE.equals(isChange)){
                // 变更单且处理方式为"1"时，以查看状态初始化
                this.getView().setStatus(OperationStatus.VIEW);
            }
            TripBillStyleService.getInstance().handleSingleStyle(this.getView(), "wtam_singlebusitripinfo");
            this.getView().setStatus(status);
        }

        // 重置数据变更标识
        this.getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        switch (name) {
            case "attfile":
                if (TripBillStyleService.singleStyle(this.getModel().getDataEntity(true))) {
                    // 清空分录后重新加载单页出差信息
                    DynamicObjectCollection entryColl = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
                    // The entries are emptied before the child page is rebuilt, so the trip info
                    // reloads from scratch after an attachment change.
                    entryColl.clear();
                    TripBillStyleService.getInstance().handleSingleStyle(this.getView(), "wtam_singlebusitripinfo");
                }
                break;
            case "treatmethodgroup":
                //根据处理方式判断出差信息是否允许编辑
                this.updateTripInfoLock();
                break;
            default:
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        FormOperate operate = (FormOperate) evt.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "save":
            case "submit":
            case "submiteffect":
                // The flag is set before the child check, so a close that follows the operation
                // skips the prompt. A cancelled or failed operation sets it back to "0".
                this.getView().getPageCache().put(FORCE_CLOSE, evt.isCancel() ? "0" : "1");
                if (TripBillStyleService.singleStyle(this.getModel().getDataEntity(true))
                        && !this.checkChildPageSave(evt.getSource())) {
                    evt.setCancel(true);
                    this.getView().getPageCache().put(FORCE_CLOSE, "0");
                    // Returning here means the base class beforeDoOperation does not run when the
                    // child page fails its check.
                    return;
                }
                break;
            default:
        }
        super.beforeDoOperation(evt);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        OperationResult opResult = evt.getOperationResult();
        String opKey = evt.getOperateKey();
        if (StringUtils.equalsAny(opKey, "save", "submit", "submiteffect") && (opResult == null || !opResult.isSuccess())) {
            this.getView().getPageCache().put(FORCE_CLOSE, "0");
        }
        // After a successful operation listed in REFRESH_OP, the child page is reloaded with the
        // form's current status.
        if (TripBillStyleService.singleStyle(this.getModel().getDataEntity(true))
                && TripBillStyleService.REFRESH_OP.contains(opKey)
                && opResult != null && opResult.isSuccess()) {
            TripBillStyleService.getInstance().failureFlushSingleFlex(this.getView(), "wtam_singlebusitripinfo",
                    this.getView().getFormShowParameter().getStatus(), false);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Yes is the button labelled "直接退出" (leave directly). FORCE_CLOSE is set and the parent's
        // changed flag cleared so the close() below is not stopped by the same prompt again.
        if (MessageBoxResult.Yes.equals(result) && BACK_ID.equals(messageBoxClosedEvent.getCallBackId())) {
            this.getView().getPageCache().put(FORCE_CLOSE, "1");
            // 更新面板状态为未修改状态
            this.getModel().setDataChanged(false);
            this.getView().close();
        }
    }

    /**
     * 检查子页面出差信息保存并更新相关数据。
     * <p>
     * 该方法主要用于处理父页面与子页面（即出差信息部分）之间的数据交互。
     * 当父页面需要保存时，它会先确保子页面的数据已经正确保存，并根据子页面的状态更新父页面的数据。
     * </p>
     *
     * @param eventSource 事件源对象，用于获取当前操作的相关信息。
     * @return 返回布尔值，表示校验和保存操作是否成功。如果子页面数据保存失败或校验不通过，返回false；否则返回true。
     *
     */
    private boolean checkChildPageSave(Object eventSource) {
        boolean opResult = true;
        // When no child page id is cached under "tripInfoPageId", no check runs and true is
        // returned.
        String childPageId = this.getView().getPageCache().get("tripInfoPageId");
        if (WTCStringUtils.isNotEmpty(childPageId)) {
            // 单据未全部废弃
            if (!BusiTripBillUtil.checkBillAllDisuse(this.getModel().getDataEntity(true))) {
                IFormView childPage = this.getView().getView(childPageId);
                if (childPage == null) {
                    // An id is cached but the view is gone, so the save cannot go on.
                    throw new KDBizException(ResManager.loadKDString("子页面异常关闭，请联系管理员。",
                            "BusiTripStylePlugin_0", "wtc-wtam-formplugin"));
                }
                OperationResult childComfResult;
                try {
                    FormOperate operate = (FormOperate) eventSource;
                    String operateKey = operate.getOperateKey();
                    /*标记父页面触发的操作，供子页面校验使用*/
                    childPage.getFormShowParameter().setCustomParam("parentopkey", operateKey);
                    childComfResult = childPage.invokeOperation("comf");
                } catch (Exception e) {
                    // Any failure while invoking the child is logged and rethrown as a
                    // KDBizException, which ends the parent operation.
                    LOG.warn("invokeSinglePageOperation.fail,error:{}", e.getMessage());
                    throw new KDBizException(ResManager.loadKDString("操作失败，请联系管理员处理。",
                            "BusiTripStylePlugin_4", "wtc-wtam-formplugin"));
                }
                if (!childComfResult.isSuccess()) {
                    if (WTCCollections.isNotEmpty(childComfResult.getAllErrorOrValidateInfo())) {
                        // Only the first error or validation message is shown to the user.
                        this.getView().showTipNotification(childComfResult.getAllErrorOrValidateInfo().get(0).getMessage());
                    }
                    opResult = false;
                } else {
                    // 校验通过的话，把明细数据回写
                    DynamicObject tripInfo = childPage.getModel().getDataEntity();
                    int rowIndex = 0;
                    if (tripInfo != null) {
                        try {
                            // Child data is written back before setBusiTripSys and
                            // setAttachMustInput run, since those two work on the bill's updated
                            // values.
                            TripBillStyleService.writeTripInfoToPage(tripInfo, this.getView());
                        } catch (Exception e) {
                            LOG.warn("BusiTripStylePlugin.writeTripInfoToPageFail.error:{}", e.getMessage());
                            throw new KDBizException(ResManager.loadKDString("数据回写异常，请联系管理员。",
                                    "BusiTripStylePlugin_1", "wtc-wtam-formplugin"));
                        }
                        this.setBusiTripSys();
                        this.setAttachMustInput();
                        ++rowIndex;
                    }
                }
            }
        }
        return opResult;
    }

    /**
     * 根据处理方式判断是否允许修改出差信息
     */
    private void updateTripInfoLock() {
        // With no view or no cached child page there is nothing to lock or unlock, so the method
        // returns quietly.
        if (this.getView() == null) {
            return;
        }
        Object value = this.getModel().getValue("treatmethodgroup");
        String childPageId = this.getView().getPageCache().get("CACHE_SINGLE_FLEX_PAGE_ID");
        IFormView singleTripInfoPage = this.getView().getView(childPageId);
        if (singleTripInfoPage == null){
            return;
        }
        //处理方式为"1"时，出差信息区域不允许编辑
        if ("1".equals(value)){
            // Treatment "1" reloads the child page in view status with the last argument true,
            // making the trip info read-only.
            TripBillStyleService.getInstance().failureFlushSingleFlex(this.getView(), "wtam_singlebusitripinfo",
                    OperationStatus.VIEW,true);
            this.setBusiTripSys();
        }else{
            OperationStatus childStatus = OperationStatus.EDIT;
            DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            if (entryEntity != null && !entryEntity.isEmpty()){
                // The display text is the first entry's triptime as a plain decimal plus a unit
                // description. Example: 1.50 with the HOUR code becomes "1.50" followed by the
                // hour description. Any other unit code gets no suffix.
                String strApplyTime = entryEntity.get(0).getBigDecimal("triptime").toPlainString();
                singleTripInfoPage.getModel().setValue("triptime", entryEntity.get(0).getBigDecimal("triptime"));
                String unitCode = entryEntity.get(0).getString("unit");
                if (BusiTimeTypeEnum.HOUR.getCode().equals(unitCode)) {
                    strApplyTime += BusiTimeTypeEnum.HOUR.getDescription();
                } else if (BusiTimeTypeEnum.DAY.getCode().equals(unitCode)) {
                    strApplyTime += BusiTimeTypeEnum.DAY.getDescription();
                }

                singleTripInfoPage.getModel().setValue("strapplytime", strApplyTime);
            }
            // The child is switched to edit, and sendFormAction pushes its changed values and
            // status to the client.
            TripBillStyleService.getInstance().changeSingleFlexStatus(singleTripInfoPage, childStatus);
            this.getView().sendFormAction(singleTripInfoPage);
        }
    }


    /**
     * 检查单页风格下子页面日期是否有修改
     */
    private void checkSingleTripInfoDateChanged(BeforeClosedEvent evt){
        // The checks run from cheapest to most costly, and each one can let the close go ahead
        // without a prompt.
        if (!TripBillStyleService.singleStyle(this.getModel().getDataEntity())){
            return;
        }
        String forceClose = this.getView().getPageCache().get(FORCE_CLOSE);
        if ("1".equals(forceClose)){
            return;
        }
        String singlePageId = this.getPageCache().get("CACHE_SINGLE_FLEX_PAGE_ID");
        IFormView singleView = this.getView().getView(singlePageId);
        if (singleView == null){
            return;
        }
        try {
            // A KDException while reading the child's changed flag is treated as no change, so the
            // close proceeds.
            if(!singleView.getModel().getDataChanged()){
                return;
            }
        } catch (KDException exception){
            return;
        }

        String changeDesc = singleView.getModel().getChangeDesc();
        // A change with no description does not raise the prompt.
        if (WTCStringUtils.isEmpty(changeDesc)){
            return;
        }
        showDateChangeNotifyAndCancelClose(evt, changeDesc);
    }

    private void showDateChangeNotifyAndCancelClose(BeforeClosedEvent evt, String changeDesc) {
        Map<Integer, String> btnNameMaps = Maps.newHashMapWithExpectedSize(2);
        // Cancel is relabelled "返回编辑" (back to edit) and Yes "直接退出" (leave directly); only Yes is
        // acted on in confirmCallBack.
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "BusiTripStylePlugin_5", "wtc-wtam-formplugin"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "BusiTripStylePlugin_6", "wtc-wtam-formplugin"));
        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(BACK_ID, this);
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String changeMsg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？",
                "BusiTripStylePlugin_2", "wtc-wtam-formplugin");
        changeMsg += "\r\n";
        changeMsg += ResManager.loadKDString("若不保存，将丢失这些更改。",
                "BusiTripStylePlugin_3", "wtc-wtam-formplugin");
        this.getView().showConfirm(changeMsg, changeDesc, options, ConfirmTypes.Save, confirmCallBackListener,
                btnNameMaps);

        // The close is always cancelled here; the form closes only later, in confirmCallBack, when
        // the user picks Yes.
        evt.setCancel(true);
    }
}
