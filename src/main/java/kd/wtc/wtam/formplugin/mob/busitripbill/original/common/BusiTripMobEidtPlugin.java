/*
 * Drives the mobile edit form of a business-trip bill. After binding it shows the card header,
 * sets the total trip length, splits the entry date strings, and hides flexpanelap1 when the
 * caller passed isAbnormal as true. When the employee changes, it builds a save-style check
 * context from the current bill and runs only the attendance-file check, showing the first message
 * as a tip on failure. Before save or submit it runs required-field validation and then calls
 * setModelId over the entryentity rows.
 */
package kd.wtc.wtam.formplugin.mob.busitripbill.original.common;

import java.util.EventObject;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtam.business.busitripmobile.MobBusiTripBusiness;
import kd.wtc.wtam.business.busitripmobile.MobBusiTripHelper;
import kd.wtc.wtam.common.constants.busitripbill.BusiTripConstants;
import kd.wtc.wtam.common.constants.busitripbill.BusiTripMConstants;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.web.applybill.service.BillEntityCheckService;
import kd.wtc.wtbs.business.web.applybill.service.BustripEntityCheckService;
import kd.wtc.wtbs.common.enums.ApplyBillCheckEnum;
import kd.wtc.wtbs.common.enums.bill.unify.UnifyBillEnum;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillEntityCheckContext;
import kd.wtc.wtbs.common.util.WTCCollections;

/**
 * 移动端公务出差单编辑界面插件
 *
 */
public final class BusiTripMobEidtPlugin extends AbstractMobBillPlugIn implements BusiTripMConstants, BusiTripConstants {

    /**
     * 日志对象
     */
    private static final Log LOG = LogFactory.getLog(BusiTripMobEidtPlugin.class);

    /**
     * 移动端公务出差业务服务类
     */
    private MobBusiTripBusiness mobBusiTripBusiness = MobBusiTripBusiness.getInstance();

    /**
     * 加载除分录外的其他数据完成后触发
     * @param eventObject 事件
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        // 控制头卡部分内容是否展示
        this.mobBusiTripBusiness.showEntryCardHeader(getView());
        // The bound bill entity is fetched once here and used for both the log line and the
        // total-duration calculation.
        DynamicObject mainEntity = this.getView().getModel().getDataEntity(true);
        LOG.info("BusiTripMobDetailsPlugin.afterBindData.mainEntity:{}", mainEntity);
        /**
         * 设置出差总时长
         */
        BusiTripMobEditCommon.setTripTotal(mainEntity, this.getView());
        // The entry rows are read again from the model, and dateStrCut is given both the rows and
        // the model.
        DynamicObjectCollection busChangeBillEntry = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        //字符串切分
        MobBusiTripHelper.dateStrCut(busChangeBillEntry, this.getModel());
        // The null check must come first, because the boolean cast below unboxes the parameter and
        // would throw on a missing value.
        if (this.getView().getFormShowParameter().getCustomParam("isAbnormal") != null) {
            final boolean isAbnormal = (boolean) this.getView().getFormShowParameter().getCustomParam("isAbnormal");
            if (isAbnormal) {
                // Only an explicit true hides flexpanelap1; false or an absent parameter leaves it
                // as designed.
                this.getView().setVisible(false, new String[]{"flexpanelap1"});
            }
        }
    }

    /**
     * 值改变时
     * @param args 改变事件属性
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs args) {
        final String name = args.getProperty().getName();
        // Only attfile and employee changes are handled; every other field falls to default and
        // does nothing.
        switch (name) {
            // 考勤档案
            case "attfile":
                // The last argument is false only when this plugin runs on the wtam_busitripbill
                // entity, and true on any other entity it is attached to.
                BusiTripMobEditCommon.changeAttFileAndCleanInfo(getView(), getModel(), !HRStringUtils.equals("wtam_busitripbill", this.getView().getEntityId()));
                break;
            // 员工
            case "employee":
                DynamicObject mainDataEntity = this.getView().getModel().getDataEntity(true);
                LOG.info("BusiTripMobCommonPlugin.propertyChanged.mainDataEntity.FEMPLOYEE:{}", mainDataEntity == null ? null : mainDataEntity.get("employee"));
                // Clearing the employee ends the handler with no check; a null data entity does
                // not stop it and goes on with attFileBo at 0.
                if (mainDataEntity != null && mainDataEntity.get("employee") == null) {
                    return;
                }
                // attFileBo stays 0 when no attendance file is set, and that 0 is passed to the
                // check service as is.
                Long attFileBo=0L;
                if (mainDataEntity != null&&mainDataEntity.getDynamicObject("attfile")!=null) {
                    attFileBo=mainDataEntity.getDynamicObject("attfile").getLong("id");
                }
                // 主实体校验
                UnifyBillEnum infoEnum =  UnifyBillEnum.TP;
                ApplyBillCheckEnum checkEnum=ApplyBillCheckEnum.BUSTRIP;
                LOG.info("BusiTripMobCommonPlugin.propertyChanged.attFileBo:{}", attFileBo);
                // The app id comes from the view and is paired with the form's entity id to
                // describe the bill being checked.
                String appId = BillCommonService.getInstance().getAuthAppIdForFormPlugin(this.getView());
                /** 封装校验入参属性 */
                UnifyBillApplyAttr applyAttr = new UnifyBillApplyAttr(appId, this.getView().getEntityId());
                applyAttr.setEntityNumber(this.getView().getEntityId());
                // The check is set up as if for a save, with the single current bill as the batch
                // and entryentity named as the entry.
                applyAttr.setOpKey("save");
                applyAttr.setBillDys(WTCCollections.modifiableList(new DynamicObject[]{mainDataEntity}));
                applyAttr.setBillEntityCheckContext(new UnifyBillEntityCheckContext(mainDataEntity, null, 0, "entryentity"));
                // 封装业务校验服务
                BillEntityCheckService billCommonCheckHelper = BustripEntityCheckService.createService(attFileBo, checkEnum, null, false, applyAttr);
                // Only checkAttfile runs here. On failure the first message is shown as a tip, and
                // the changed value is kept.
                BillResponse response = billCommonCheckHelper.checkAttfile();
                if (!response.isSuccess()) {
                    this.getView().showTipNotification(response.getMessage().get(0));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Both save and submit pass through here. Required-field validation receives the event
        // args, and setModelId then runs on entryentity in the same branch.
        if ("submit".equals(operateKey)||"save".equals(operateKey)) {
            //校验
            MobBusiTripBusiness.getInstance().customMustInputVal(args, this.getModel(), this.getView());
            BillCommonService.getInstance().setModelId(this.getModel().getDataEntity(true), true, "entryentity");
        }
    }
}
