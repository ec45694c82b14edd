/*
 * Drives the mobile form for a business trip bill filed on behalf of another person. A new bill
 * starts with one trip entry, its entry card header shown and the apply type set to OTHER. Picking
 * the org field runs a fixed chain: beforeF7Select caches the filters and cancels the standard
 * picker, confirmCallBack opens a floating mobile org list when the user answers Yes, and
 * closedCallBack writes the chosen org back. The resulting org change then clears attendance file
 * information in propertyChanged. After save or submit, entry date strings are cut and either the
 * detail form or a success page is opened.
 */
package kd.wtc.wtam.formplugin.mob.busitripbill.original.other;

import java.util.EventObject;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtam.business.busitrip.BusiTripBillKDStringHelper;
import kd.wtc.wtam.business.busitripmobile.BusiTripBillUtil;
import kd.wtc.wtam.business.busitripmobile.MobBusiTripBusiness;
import kd.wtc.wtam.business.busitripmobile.MobBusiTripHelper;
import kd.wtc.wtam.common.constants.busitripbill.BusiTripConstants;
import kd.wtc.wtam.common.constants.busitripbill.BusiTripMConstants;
import kd.wtc.wtam.formplugin.mob.busitripbill.original.common.BusiTripMobEditCommon;
import kd.wtc.wtbs.business.mobile.BillContainerService;
import kd.wtc.wtbs.business.mobile.MobileCommonServiceHelper;
import kd.wtc.wtbs.common.enums.bill.BillApplyTypeEnum;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;
import kd.wtc.wtbs.common.util.WTCCollectionIndexUtil;

public final class BusiTripMobOtherPlugin extends AbstractMobBillPlugIn implements BusiTripMConstants, BusiTripConstants, BeforeF7SelectListener {

    private static final Log LOG = LogFactory.getLog(BusiTripMobOtherPlugin.class);

    /**
     * Shared business helper used to show the entry card header when a bill is created.
     */
    private MobBusiTripBusiness mobBusiTripBusiness = MobBusiTripBusiness.getInstance();

    /**
     * One key used as both the confirm callback id and the close callback action id, linking
     * beforeF7Select, confirmCallBack and closedCallBack.
     */
    private static String CHANGEORG = "changeOrg";

    @Override
    public void preOpenForm(PreOpenFormEventArgs ee) {
        super.preOpenForm(ee);
        MobileCommonServiceHelper.getInstance().preOpenForm(ee);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        // Creates exactly one entry row before the header is shown, so a new bill opens with a
        // single trip entry.
        this.getView().getModel().batchCreateNewEntryRow("entryentity", 1);
        //分录卡片头显示
        this.mobBusiTripBusiness.showEntryCardHeader(getView());
        this.getView().getModel().setValue("applytyperadio", BillApplyTypeEnum.OTHER.getCode());
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Assumes the org control is a BasedataEdit; registering this plugin makes every org pick
        // go through beforeF7Select.
        BasedataEdit orgEdit = (BasedataEdit)this.getView().getControl("org");
        orgEdit.addBeforeF7SelectListener(this);

    }

    @Override
    public void propertyChanged (PropertyChangedArgs args){
        String name = args.getProperty().getName();
        // Only org changes clear attendance file info, including the change written by
        // closedCallBack after a new org is picked.
        if(name.equals("org")) {
            MobBusiTripBusiness.getInstance().cleanAttFileInfo(getModel(), false);
        }
    }

    /**
     * confirm回调监听
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // The two attendance file branches do not check the dialog result, so any close of those
        // boxes takes their action.
        if (HRStringUtils.equals("CONFIRM_TYPE_ATT_RIGHT", callBackId)) {
            getModel().setValue("attfile", null);
            BusiTripMobEditCommon.changeAttFileAndCleanInfo(getView(), getModel(), false);
        } else if (HRStringUtils.equals("CONFIRM_TYPE_ATT_VERSION", callBackId)) {
            String customVal = messageBoxClosedEvent.getCustomVaule();
            // The custom value carries an operation key to run again; an empty value runs nothing.
            if (HRStringUtils.isNotEmpty(customVal)) {
                getView().invokeOperation(customVal);
            }
        } else if (MessageBoxResult.Yes.equals(result) && CHANGEORG.equals(messageBoxClosedEvent.getCallBackId())) {
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.setLocate(false);
            showParameter.setDebugModel(false);
            showParameter.setFormId("bos_mobileorglist");
            showParameter.getOpenStyle().setNoSwitchFocus(false);
            showParameter.setCaption(BusiTripBillKDStringHelper.mainOrgName());
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.getOpenStyle().setClientShowType(ShowType.Floating);
            // Closing the org list sends its selection to closedCallBack under the same key.
            CloseCallBack closeCallBack = new CloseCallBack(this, CHANGEORG);
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.setShowTitle(true);
            showParameter.setShowClose(true);
            // Filters cached by beforeF7Select are reused here so the mobile org list applies the
            // same restrictions the standard F7 would have.
            String otherFilters = getView().getPageCache().get("otherFilters");
            showParameter.setCustomParams(MobileCommonServiceHelper.getInstance().generateMobOrgSelectParam(otherFilters));
            getView().showForm(showParameter);
        }


    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        LOG.info("BusiTripMobOtherPlugin.afterDoOperation.currentTime:{}", System.currentTimeMillis());
        switch (operateKey) {
            case "save": {
                DynamicObjectCollection busSaveChangeBillEntry = this.getView().getModel().getDataEntity().getDynamicObjectCollection("entryentity");
                // Date strings on the entries are cut whether or not the save succeeded; only the
                // detail form depends on success.
                MobBusiTripHelper.dateStrCut(busSaveChangeBillEntry, this.getModel());
                boolean isSuccess = args.getOperationResult().isSuccess();
                if (isSuccess) {
                    BusiTripBillUtil.showBusTripDetail("wtam_busitripdetail", this.getModel(),this.getView());
                }
                break;
            }
            case "submit": {
                DynamicObjectCollection busChangeBillEntry = this.getView().getModel().getDataEntity().getDynamicObjectCollection("entryentity");
                MobBusiTripHelper.dateStrCut(busChangeBillEntry, this.getModel());
                boolean isSuccessSub = args.getOperationResult().isSuccess();
                if (isSuccessSub) {
                    // The page title is built by inserting the business trip bill name into the
                    // localized template.
                    String applyName = ResManager.loadKDString("{0}申请",
                            "BusiTripMobOtherPlugin_1", "wtc-wtam-formplugin",
                        BillTypeEnum.EVECTIONBILL.getBillName());
                    // The success page is bound to the id of the submitted bill and the
                    // wtam_busitripdetail form.
                    BillContainerService.getInstance().openSuccessPage(getView(), applyName, "wtam_busitripdetail", this.getModel().getDataEntity().getLong("id"));
                }
                break;
            }
            default:
                break;
        }
    }



    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
        // Reads the filter set the platform prepared for the standard org picker so it can be
        // handed on to the mobile org list.
        Object otherFilters = formShowParameter.getCustomParams().get("_otherFilters_");
        this.getView().getPageCache().put("otherFilters", otherFilters.toString());
        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(CHANGEORG,this);
        // Asks the user to confirm, because switching org clears the bill's data; the answer
        // returns to confirmCallBack under CHANGEORG.
        this.getView().showConfirm(ResManager.loadKDString("切换组织将清除单据信息，是否确认？",
                "BusiTripMobOtherPlugin_0", "wtc-wtam-formplugin"
                ,new Object[0]), MessageBoxOptions.OKCancel, confirmCallBackListener);
        // Cancelling stops the standard picker, which is replaced by the confirm and then the
        // mobile org list.
        beforeF7SelectEvent.setCancel(true);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
        super.closedCallBack(closedCallBackEvent);
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (HRStringUtils.equalsIgnoreCase(actionId,CHANGEORG)){
            // Takes the primary key of the first returned row; when no first element is present,
            // org is set to null.
            this.getModel().setValue("org",(WTCCollectionIndexUtil.getEleFromList((ListSelectedRowCollection)closedCallBackEvent.getReturnData(),0).isPresent() ? WTCCollectionIndexUtil.getEleFromList((ListSelectedRowCollection)closedCallBackEvent.getReturnData(),0).get().getPrimaryKeyValue():null));
        }
    }
}
