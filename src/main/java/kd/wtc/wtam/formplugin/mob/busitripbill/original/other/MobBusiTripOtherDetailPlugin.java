/*
 * Shows a submitted business trip bill filed for another person as a read-only mobile detail page.
 * preOpenForm resolves the bill id from the show parameter and forces VIEW status with a localized
 * caption, and beforeBindData sets the detail buttons, hiding the button area when the bill is not
 * editable. The standard modify operation is always cancelled and replaced by attendance file
 * checks followed by a jump to the edit form; when the rights check fails, a box is shown and its
 * answer reaches confirmCallBack. A successful change operation opens the change flow.
 */
package kd.wtc.wtam.formplugin.mob.busitripbill.original.other;

import java.util.EventObject;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.wtc.wtam.business.busitrip.BusiTripBillService;
import kd.wtc.wtam.formplugin.mob.busitripbill.common.BusiTripMobCommon;
import kd.wtc.wtam.formplugin.mob.busitripbill.original.common.BusiTripMobDetailCommon;
import kd.wtc.wtbs.business.mobile.MobileCommonServiceHelper;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;

public final class MobBusiTripOtherDetailPlugin extends AbstractMobBillPlugIn {

    private static final Log LOG = LogFactory.getLog(MobBusiTripOtherDetailPlugin.class);

    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        BusiTripMobDetailCommon common = new BusiTripMobDetailCommon();
        common.handleDetailButton(this.getModel(), this.getView());
        // Editability is judged from the model, so a non-editable bill shows no action buttons at
        // all.
        if (!MobileCommonServiceHelper.getInstance().isEditable(this.getModel())) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"buttonflex"});
        }
    }

    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        this.addClickListeners(new String[]{"tblchange"});
        this.addClickListeners(new String[]{"tblmodity"});
    }

    public void preOpenForm(PreOpenFormEventArgs evt) {
        super.preOpenForm(evt);
        MobileCommonServiceHelper.getInstance().preOpenForm(evt);
        MobileBillShowParameter formShowParameter = (MobileBillShowParameter) evt.getFormShowParameter();
        // The id comes from the service's reading of the show parameter and replaces any pk the
        // parameter held before.
        long pkId = BusiTripBillService.getInstance().getTpBillId(formShowParameter);
        LOG.info("MobBusiTripDetailPlugin.preOpenForm.pkId:{}", pkId);
        // The page always opens in view status; editing happens only in the form opened by
        // jumpToEdit.
        formShowParameter.setBillStatus(BillOperationStatus.VIEW);
        formShowParameter.setCaption(ResManager.loadKDString("为他人申请{0}","MobBusiTripOtherDetailPlugin_0",
                "wtc-wtam-formplugin",new Object[]{BillTypeEnum.EVECTIONBILL.getBillName()}));
        formShowParameter.setPkId(pkId);
    }


    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if ("modify".equals(operateKey)) {
            // Cancelled first so the platform's own modify never runs, whichever check below
            // fails.
            args.setCancel(true);
            if (!MobileCommonServiceHelper.getInstance().judgeAttFile(this.getView(), BillTypeEnum.EVECTIONBILL.getBillName())) {
                // When the attendance file check fails, nothing more happens here.
                return;
            }

            if (!BusiTripMobCommon.handleCheckAttFileRight(this.getView(), this.getModel())) {
                // The box's answer comes back through confirmCallBack, which performs the jump
                // with true.
                BusiTripMobCommon.showAttFileRightChangeBox(this);
                return;
            }
            BusiTripMobDetailCommon.jumpToEdit(false, this.getView(), this.getModel());
        }
    }

    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A null or failed result opens nothing.
        if (operationResult != null && operationResult.isSuccess()) {
            String operateKey = afterDoOperationEventArgs.getOperateKey();
            if ("change".equals(operateKey)) {
                BusiTripMobDetailCommon common = new BusiTripMobDetailCommon();
                common.openChange(this.getModel(), this.getView());
            }
        }
    }


    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Any confirm box closing on this form jumps to edit with true, whatever its result or
        // callback id.
        BusiTripMobDetailCommon.jumpToEdit(true, this.getView(), this.getModel());
    }

}
