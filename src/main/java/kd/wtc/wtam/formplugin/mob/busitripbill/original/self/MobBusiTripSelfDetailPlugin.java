/*
 * Shows a saved self-service business-trip bill on mobile in read-only form. preOpenForm resolves
 * which bill to load and forces view status and the caption. beforeBindData hands button setup to
 * BusiTripMobDetailCommon. The "modify" operation is always intercepted and, after an
 * attendance-file check, redirected to the edit page, while a successful "change" operation opens
 * the change flow.
 */
package kd.wtc.wtam.formplugin.mob.busitripbill.original.self;

import java.util.EventObject;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.wtc.wtam.business.busitrip.BusiTripBillService;
import kd.wtc.wtam.formplugin.mob.busitripbill.original.common.BusiTripMobDetailCommon;
import kd.wtc.wtbs.business.mobile.MobileCommonServiceHelper;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;

/**
 * @description: 手机端自助新增公出详情页显示
 */
public final class MobBusiTripSelfDetailPlugin extends AbstractMobBillPlugIn {

    private static final Log LOG = LogFactory.getLog(MobBusiTripSelfDetailPlugin.class);

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        BusiTripMobDetailCommon common = new BusiTripMobDetailCommon();
        common.handleDetailButton(this.getModel(), this.getView());
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        addClickListeners("tblchange");
        addClickListeners("tblmodity");
    }
    @Override
    public void preOpenForm(PreOpenFormEventArgs evt) {
        super.preOpenForm(evt);
        MobileBillShowParameter formShowParameter = (MobileBillShowParameter) evt.getFormShowParameter();
        // The primary key comes from the show parameters through BusiTripBillService. It is
        // applied together with VIEW status, so this page always opens read-only, whatever status
        // it was opened with.
        long pkId = BusiTripBillService.getInstance().getTpBillId(formShowParameter);
        formShowParameter.setBillStatus(BillOperationStatus.VIEW);
        // The caption uses the evection bill name in the "{0}" placeholder, the same text the
        // submit success page uses.
        formShowParameter.setCaption(ResManager.loadKDString("{0}申请", "MobBusiTripSelfDetailPlugin_0",
                "wtc-wtam-formplugin", new Object[]{BillTypeEnum.EVECTIONBILL.getBillName()}));
        formShowParameter.setPkId(pkId);
    }

    /**
     * 修改操作前校验考勤档案，通过后跳转到编辑页
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if ("modify".equals(operateKey)) {
            // Cancelling first means the platform's own modify never runs. Either the
            // attendance-file check fails and nothing further happens, or control passes to
            // jumpToEdit with false.
            args.setCancel(true);
            // 校验考勤档案
            if (!MobileCommonServiceHelper.getInstance().judgeAttFile(this.getView(), BillTypeEnum.EVECTIONBILL.getBillName())) {
                return;
            }
            BusiTripMobDetailCommon.jumpToEdit(false, this.getView(), this.getModel());
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A null result is guarded against, and only a successful "change" opens the change flow;
        // other operations fall through untouched.
        if (operationResult != null && operationResult.isSuccess()) {
            String operateKey = afterDoOperationEventArgs.getOperateKey();
            if ("change".equals(operateKey)) {
                BusiTripMobDetailCommon common = new BusiTripMobDetailCommon();
                common.openChange(this.getModel(), this.getView());
            }
        }
    }

}
