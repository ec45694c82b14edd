/*
 * Drives the mobile form for a self-service business-trip application bill. When new data is
 * created, it chooses the bill style and resolves the current employee and the latest
 * attendance-file version. It then fills the employee, attendance file and org fields, runs the
 * common attendance-file check and leaves one blank trip entry row. Before each bind it shows or
 * hides the applicant selector, based on whether the user's attendance archives share a single
 * boid, and records the result in the page cache keys "isoneperson" and "edit". After save or
 * submit it normalises the trip entry date strings and, on success, opens the detail form or a
 * success page.
 */
package kd.wtc.wtam.formplugin.mob.busitripbill.original.self;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtam.business.busitrip.TripBillStyleService;
import kd.wtc.wtam.business.busitripmobile.BusiTripBillUtil;
import kd.wtc.wtam.business.busitripmobile.MobBusiTripHelper;
import kd.wtc.wtam.common.constants.busitripbill.BusiTripConstants;
import kd.wtc.wtam.common.constants.busitripbill.BusiTripMConstants;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.BillStyleService;
import kd.wtc.wtbs.business.bill.BillUnifyService;
import kd.wtc.wtbs.business.mobile.BillContainerService;
import kd.wtc.wtbs.business.mobile.MobileCommonServiceHelper;
import kd.wtc.wtbs.business.util.attfilef7.AttFileF7Utils;
import kd.wtc.wtbs.business.web.applybill.service.BillEntityCheckService;
import kd.wtc.wtbs.business.web.applybill.service.BustripEntityCheckService;
import kd.wtc.wtbs.common.enums.ApplyBillCheckEnum;
import kd.wtc.wtbs.common.enums.bill.BillApplyTypeEnum;
import kd.wtc.wtbs.common.enums.bill.BillOpenStyleEnum;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillEntityCheckContext;
import kd.wtc.wtbs.common.util.WTCCollections;

/**
 * @description: 手机端新增公出申请单
 */
public final class BusiTripMobSelfPlugin extends AbstractMobBillPlugIn implements BusiTripMConstants, BusiTripConstants {

    private static final Log LOG = LogFactory.getLog(BusiTripMobSelfPlugin.class);

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        // Reads applytyperadio as the new data first arrives; the method forces it to SELF near
        // its end, so this flag reflects only the initial value.
        boolean selfApply = BillApplyTypeEnum.SELF.getCode().equals(this.getModel().getValue("applytyperadio"));
        //单条录入样式控制：自助单模式 有效
        boolean sysSingleStyle = BillStyleService.getInstance().sysSingleStyle(getView());
        // Single-entry style needs both a self application and the system single-style setting;
        // only then is billstyle set to SINGLE and panel flexpanelap9 hidden.
        if (selfApply && sysSingleStyle) {
            this.getModel().setValue("billstyle", BillOpenStyleEnum.SINGLE.getCode());
            this.getView().setVisible(false,"flexpanelap9");
        }
        Optional<Long> employeeBoIdOption = MobileCommonServiceHelper.getInstance().getEmployeeId();
        // A missing employee id becomes 0 and is passed on to the lookups rather than stopping
        // here.
        long employeeId = employeeBoIdOption.orElse(0L);
        String appId = BillCommonService.getInstance().getAuthAppIdForFormPlugin(this.getView());
        List<Long> top1IdList = BillUnifyService.getCurrUserAttFileTop1Ver(employeeId, appId, "wtam_busitripselfbill", "attfilebasef7");
        // With no attendance-file version found, the tip is shown and the method returns early, so
        // the employee, attfile, org, applytyperadio and the entry row are all left unset.
        if (top1IdList.isEmpty()) {
            this.getView().showTipNotification(BillUnifyService.checkAttFileEmptyErrorMsg(employeeId));
            return;
        }
        List<Map<String, String>> attArchives = MobileCommonServiceHelper.getInstance().getAttFile(employeeId);
        LOG.info("BusiTripMobSelfPlugin.afterCreateNewData.attArchives:{}", attArchives);
        Long attFileBoId = 0L;
        // Archives are reduced to distinct boid values, so two archive rows that both carry the
        // same boid give a set size of 1 and hide the applicant selector vectorap.
        Set<String> boIdSet = attArchives.stream().map(att -> att.get("boid")).collect(Collectors.toSet());
        if (boIdSet.size() == 1) {
            this.getView().getPageCache().put("isoneperson", "1");
            this.getView().setVisible(Boolean.FALSE, "vectorap");
        }
        // The last id in the list is taken as the attendance-file version to use.
        Long attFileId = top1IdList.get(top1IdList.size() - 1);
        // Maps that version id to its boid; the following get(0) assumes the lookup returns at
        // least one element.
        List<Long> boids = AttFileF7Utils.batchQueryAttFileBoidByVid(Collections.singletonList(attFileId));
        this.getView().getModel().setValue("employee", employeeId);
        // attfile holds the boid while attfilebasef7 holds the version id found above; the same
        // boid also seeds the check service below.
        this.getView().getModel().setValue("attfile", boids.get(0));
        this.getView().getModel().setValue("attfilebasef7", attFileId);
        attFileBoId = boids.get(0);
        UnifyBillApplyAttr applyAttr = new UnifyBillApplyAttr(appId, this.getView().getEntityId());
        applyAttr.setEntityNumber(this.getView().getEntityId());
        applyAttr.setOpKey("save");
        //保存前通用校验
        applyAttr.setBillDys(WTCCollections.modifiableList(this.getModel().getDataEntity(true)));
        // The check context wraps the current bill with index 0 and the "entryentity" trip entry
        // key, matching the "save" op key set above.
        applyAttr.setBillEntityCheckContext(new UnifyBillEntityCheckContext(this.getModel().getDataEntity(true), null,
                0, "entryentity"));
        BillEntityCheckService billCommonCheckHelper = BustripEntityCheckService.createService(attFileBoId, ApplyBillCheckEnum.BUSTRIP, null, false, applyAttr);
        BillResponse personResponse = billCommonCheckHelper.checkAttfile();
        // A failed check only shows its first message as a tip; filling the form continues
        // regardless.
        if (!personResponse.isSuccess()) {
            this.getView().showTipNotification(personResponse.getMessage().get(0));
        }
        // The org is copied from the attfile object just set on the model; if that reference did
        // not resolve, org stays unset.
        DynamicObject attFileV = this.getModel().getDataEntity().getDynamicObject("attfile");
        if (attFileV != null) {
            this.getModel().setValue("org", attFileV.get("org"));
        }
        this.getModel().setValue("applytyperadio", BillApplyTypeEnum.SELF.getCode());
        // Deleting and then creating one row leaves exactly one blank trip entry, whatever rows
        // existed before.
        this.getModel().deleteEntryData("entryentity");
        this.getModel().batchCreateNewEntryRow("entryentity", 1);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // Runs on every bind, including when an existing bill is opened for editing, so visibility
        // is recomputed each time.
        this.selectPersonVis();
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // 公出单模式  --  查看单个行程单
        if (TripBillStyleService.singleStyle(this.getModel().getDataEntity(true))) {
            this.getModel().setValue("billstyle", BillOpenStyleEnum.SINGLE.getCode());
            this.getView().setVisible(false,"flexpanelap9");
        }
    }

    /**
     * @Title: 选择人员显隐
     */
    private void selectPersonVis() {
        Optional<Long> employeeIdOptional = MobileCommonServiceHelper.getInstance().getEmployeeId();
        long employeeId = employeeIdOptional.orElse(0L);
        List<Map<String, String>> attArchives = MobileCommonServiceHelper.getInstance().getAttFile(employeeId);
        Set<String> boIdSet = attArchives.stream().map(att -> att.get("boid")).collect(Collectors.toSet());
        boolean isMoreBo = false; // 标识所在boid下对应考勤人员大于1
        // One boid means a single applicant. The selector is hidden, panel flexpanelap5 is
        // disabled, and "edit" is overwritten with "0" every time.
        if (boIdSet.size() == 1) {
            this.getView().getPageCache().put("isoneperson", "1");
            this.getView().setVisible(Boolean.FALSE, "vectorap");
            this.getView().setEnable(Boolean.FALSE, "flexpanelap5");
            this.getView().getPageCache().put("edit", "0");
        } else {
            isMoreBo = true;
            this.getView().getPageCache().put("isoneperson", "0");
            this.getView().setVisible(Boolean.TRUE, "vectorap");
            this.getView().setEnable(Boolean.TRUE, "flexpanelap5");
            // With several boids, "edit" is only initialised in EDIT status and only when absent,
            // so a value already cached by the page is kept.
            if (OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())) {
                if (null == this.getView().getPageCache().get("edit")) {
                    this.getView().getPageCache().put("edit", "0");
                }
            }
        }

        // In EDIT status the apply type can never be changed; the nested branch repeats the
        // single-applicant locking for that case.
        if (OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())) {
            this.getView().setEnable(Boolean.FALSE, "applytyperadio");
            // 申请人不可更换
            if (!isMoreBo) {
                this.getView().setVisible(Boolean.FALSE, "vectorap");
                this.getView().setEnable(Boolean.FALSE, "flexpanelap5");
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only the attendance-version confirmation is handled. Its custom value is treated as an
        // operation key and invoked, and an empty value does nothing.
        if (HRStringUtils.equals("CONFIRM_TYPE_ATT_VERSION", callBackId)) {
            String customVal = messageBoxClosedEvent.getCustomVaule();
            if (HRStringUtils.isNotEmpty(customVal)) {
                this.getView().invokeOperation(customVal);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "save":
                // 统一处理行程分录的时间格式
                DynamicObjectCollection busSaveChangeBillEntry = this.getView().getModel().getDataEntity().getDynamicObjectCollection("entryentity");
                // Date strings are trimmed before the result is checked, so this also happens when
                // the save fails.
                MobBusiTripHelper.dateStrCut(busSaveChangeBillEntry, this.getModel());
                boolean isSuccess = args.getOperationResult().isSuccess();
                if (isSuccess) {
                    //保存成功
                    BusiTripBillUtil.showBusTripDetail("wtam_busitripselfdetail", this.getModel(), this.getView());
                }
                break;
            case "submit":
                // 统一处理行程分录的时间格式
                DynamicObjectCollection busChangeBillEntry = this.getView().getModel().getDataEntity().getDynamicObjectCollection("entryentity");
                MobBusiTripHelper.dateStrCut(busChangeBillEntry, this.getModel());
                boolean isSuccessSub = args.getOperationResult().isSuccess();
                if (isSuccessSub) {
                    // The caption is the evection bill name substituted into the "{0}" placeholder
                    // of the localised text.
                    String applyName = ResManager.loadKDString("{0}申请", "BusiTripMobOtherPlugin_1",
                            "wtc-wtam-formplugin", new Object[]{BillTypeEnum.EVECTIONBILL.getBillName()});
                    // The success page links to the self detail form by the id of the bill just
                    // submitted.
                    BillContainerService.getInstance().openSuccessPage(this.getView(), applyName,
                            "wtam_busitripselfdetail", this.getModel().getDataEntity().getLong("id"));
                }
                break;
            default:
                break;
        }

    }
}
