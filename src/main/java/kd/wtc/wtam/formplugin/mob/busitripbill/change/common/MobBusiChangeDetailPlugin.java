/*
 * Drives the mobile read-only detail page of a business-trip change bill. preOpenForm resolves the
 * bill id and forces view mode. beforeBindData zeroes durations for voided changes, shows or hides
 * the page areas by bill status and editability, and numbers the entry rows. click handles
 * collapsing and expanding the entry cards and opens the history page. beforeDoOperation
 * intercepts the modify and changerecord buttons to open edit or change pages instead of running
 * the operations. afterDoOperation navigates after a successful delete, submit or unsubmit.
 */
package kd.wtc.wtam.formplugin.mob.busitripbill.change.common;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtam.business.busitrip.BusiTripBillService;
import kd.wtc.wtam.business.busitripmobile.BusiTripBillUtil;
import kd.wtc.wtam.business.busitripmobile.MobBusiEntityRelationHelper;
import kd.wtc.wtam.business.busitripmobile.MobBusiTripBusiness;
import kd.wtc.wtam.business.busitripmobile.MobBusiTripHelper;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.BillUnifyKDStringHelper;
import kd.wtc.wtbs.business.bill.BillUnifyService;
import kd.wtc.wtbs.business.mobile.BillContainerService;
import kd.wtc.wtbs.business.mobile.MobileCommonServiceHelper;
import kd.wtc.wtbs.common.constants.WTCBaseKDString;
import kd.wtc.wtbs.common.enums.bill.BillApplyTypeEnum;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;

public final class MobBusiChangeDetailPlugin extends AbstractMobBillPlugIn {
    private static final Log LOG = LogFactory.getLog(MobBusiChangeDetailPlugin.class);
    /**
     * Shared business instance, used to release the edit mutex before the modify flow opens the
     * edit page.
     */
    private MobBusiTripBusiness mobBusiTripBusiness = MobBusiTripBusiness.getInstance();

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        this.addClickListeners(new String[]{"historyflex", "tblmodity", "tblchange", "panelup", "paneldown"});
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs evt) {
        super.preOpenForm(evt);
        MobileCommonServiceHelper.getInstance().preOpenForm(evt);
        MobileBillShowParameter formShowParameter = (MobileBillShowParameter) evt.getFormShowParameter();
        // 获取变更单id
        long pkId = BusiTripBillService.getInstance().getTpBillId(formShowParameter);
        LOG.info("MobBusiBillChangeDetaPlugin.preOpenForm.pkId:{}", pkId);
        formShowParameter.setBillStatus(BillOperationStatus.VIEW);
        formShowParameter.setCaption(ResManager.loadKDString("变更申请", "MobBusiChangeDetailPlugin_0",
                "wtc-wtam-formplugin", new Object[0]));
        formShowParameter.setPkId(pkId);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        IFormView view = this.getView();
        DynamicObject busiTripBill = this.getModel().getDataEntity();
        DynamicObjectCollection busiTripBillEntry = busiTripBill.getDynamicObjectCollection("entryentity");
        // 单据作废的时候，显示的时长置为0
        if (busiTripBill.getBoolean("ischange")
                && busiTripBill.getBoolean("isnottrip")) {
            String VaTime = "0.00";
            for (DynamicObject abandonment : busiTripBillEntry) {
                if (HRStringUtils.equals(abandonment.getString("unit"), "A")) {
                    String unit = ResManager.loadKDString("天", "MobBusiChangeDetailPlugin_7",
	                        "wtc-wtam-formplugin", new Object[0]);
                    abandonment.set("strapplytime", VaTime + unit);
                } else {
                    String unit = ResManager.loadKDString("小时", "MobBusiChangeDetailPlugin_8",
	                        "wtc-wtam-formplugin", new Object[0]);
                    abandonment.set("strapplytime", VaTime + unit);
                }
            }
        }

        MobBusiTripHelper.getInstance().setHeaderInfo(busiTripBill, view);
        String billStatus = busiTripBill.getString("billstatus");

        // 按单据状态控制各区域的可见性，先全部隐藏
        this.getView().setVisible(Boolean.FALSE, new String[]{"approvalflex", "headerflex", "buttonflex",
                "changebuttonflex", "leftflex", "rightflex", "unsubmitbuttonflex"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"leftflex"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"rightflex"});
        // 获取操作按钮显示
        boolean editable = MobileCommonServiceHelper.getInstance().isEditable(this.getModel());
        if (editable) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"approvalflex", "headerflex", "buttonflex"});
        } else {
            // 只显示审批流,单据头信息
            this.getView().setVisible(Boolean.TRUE, new String[]{"approvalflex", "headerflex"});
            // When not editable, the change buttons are shown only for status "C" and the unsubmit
            // button only for "D" or "B". Any other status shows no button group here.
            if ("C".equals(billStatus)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"changebuttonflex"});
            } else if ("D".equals(billStatus) || "B".equals(billStatus)) {
                // 撤回按钮
                this.getView().setVisible(Boolean.TRUE, new String[]{"unsubmitbuttonflex"});
            }
        }
        // Statuses "A" and "G" show the header and main buttons whatever isEditable returned.
        if ("A".equals(billStatus) || "G".equals(billStatus)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"headerflex", "buttonflex"});
        }
        if ("A".equals(billStatus)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"approvalflex"});
        }
        // Cards start fully expanded. panelup (collapse) is offered only when there are at least
        // two rows, and paneldown stays hidden until a collapse happens.
        boolean showUp = busiTripBillEntry.size() > 1;
        this.getView().setVisible(showUp, new String[]{"panelup"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"paneldown"});

        BillUnifyService.setBillEntryStatus(this.getView(), "entryentity",
                "isnottrip", -1);
        // 设置分录序号
        for (int index = 0; index < busiTripBillEntry.size(); index++) {
            // seqtext is 1-based for display, while the row index passed to setValue is 0-based.
            this.getModel().setValue("seqtext", index + 1, index);
        }
        boolean treatMethod = this.getModel().getDataEntity().getBoolean("isnottrip");
        // 设置处理方式
        Label treatMethodLab = getView().getControl("treatmethodlab");
        if (!treatMethod) {
            treatMethodLab.setText(ResManager.loadKDString("单据调整", "MobBusiChangeDetailPlugin_1",
	                "wtc-wtam-formplugin", new Object[0]));
        } else {
            treatMethodLab.setText(ResManager.loadKDString("单据作废", "MobBusiChangeDetailPlugin_3",
	                "wtc-wtam-formplugin", new Object[0]));
        }

        MobBusiTripHelper.dateStrCut(busiTripBillEntry, this.getModel());
        BillCommonService.getInstance().setMobWfsVisible(this.getView(), "approvalflex");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        DynamicObjectCollection entryEntity =
                this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        CardEntry cardEntry = this.getView().getControl("entryentity");
        if ("panelup".equals(key)) {
            // When setNotDoubleClick returns true the click is ignored, so a rapid second tap does
            // not toggle the cards twice.
            boolean isDoubleClick = CommonUtils.setNotDoubleClick(getView(), "panelup");
            if (isDoubleClick) {
                return;
            }
            // 除第一条数据，其余的收起
            for (int index = 1; index < entryEntity.size(); index++) {
                cardEntry.setChildVisible(false, index, new String[]{"cardviewpanel"});
            }
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexdownup"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"paneldown"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"panelup"});
        } else if ("paneldown".equals(key)) {
            boolean isDoubleClick = CommonUtils.setNotDoubleClick(getView(), "paneldown");
            if (isDoubleClick) {
                return;
            }
            // 除第一条数据，其余的展开
            for (int index = 1; index < entryEntity.size(); index++) {
                cardEntry.setChildVisible(true, index, new String[]{"cardviewpanel"});
            }
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexdownup"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"panelup"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"paneldown"});
        } else if ("historyflex".equals(key)) {
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.setFormId("wtam_busitriphistory");
            // 参数传递
            showParameter.setCustomParam("pkId", this.getModel().getDataEntity().getLong("id"));
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if (HRStringUtils.equals("modify", operateKey)) {
            // 阻止按钮行为
            args.setCancel(true);
            // 判断人员是否可以进行变更
            if (!MobileCommonServiceHelper.getInstance().judgeAttFile(this.getView(),
                    BillTypeEnum.EVECTIONBILL.getBillName())) {
                return;
            }
            MobileBillShowParameter formShowParameter = (MobileBillShowParameter) this.getView().getFormShowParameter();
            // Releases the current user's lock on this bill before the edit page opens.
            mobBusiTripBusiness.releaseMutexIfIsCurrentUser((Long) formShowParameter.getPkId(),
	                getView().getEntityId());
            showBusiTripBillMob(MobBusiEntityRelationHelper.getChangeEntityChangeedit(getView().getEntityId()));
        } else if (HRStringUtils.equals("changerecord", operateKey)) {
            // 阻止按钮行为
            args.setCancel(true);
            // 判断人员是否可以进行变更
            if (!MobileCommonServiceHelper.getInstance().judgeAttFile(this.getView(),
                    BillTypeEnum.EVECTIONBILL.getBillName())) {
                return;
            }
            // 跳转至变更界面
            long id = this.getModel().getDataEntity().getLong("id");
            HRBaseServiceHelper helper = new HRBaseServiceHelper("wtam_busitripbill");
            // Re-reads the stored bill rather than the form model, so the void and isnewbill
            // checks use persisted values.
            DynamicObject dynamicObject = helper.queryOne(id);
            //单据作废不允许调整
            if (dynamicObject.getBoolean("isnottrip")) {
                getView().showTipNotification(WTCBaseKDString.invalidNotChange());
                return;
            }
            boolean isNewBill = dynamicObject.getBoolean("isnewbill");
            //判断是否生成新单
            if (!isNewBill) {
                getView().showTipNotification(BillUnifyKDStringHelper.changeRepeat(
                        BillTypeEnum.EVECTIONBILL.getBillName()));
                return;
            }
            // 数据填充
            Map<String, Object> returnMap = BusiTripBillUtil.getReturnMap(this.getModel().getDataEntity(true));
            BillCommonService commonService = new BillCommonService();
            BillApplyTypeEnum billApplyTypeEnum = commonService.billChangeOpenType(this.getModel().getDataEntity(true));
            // Bills filed for oneself open the self change form; every other apply type opens the
            // general change detail form.
            String targetFormId = billApplyTypeEnum == BillApplyTypeEnum.SELF ? "wtam_buchangeselfmob" :
                    "wtam_busichangedetail";
            Map<String, Object> customParams = new HashMap<>(2);
            customParams.put("wtam_busitripbill", returnMap);
            customParams.put("pkId", id);
            BillContainerService.getInstance().openChangePage(getView(), targetFormId, customParams);
        } else {
            // 回写分录的起止日期字符串
            DynamicObject busiTripBill = this.getModel().getDataEntity();
            DynamicObjectCollection busiTripBillEntry = busiTripBill.getDynamicObjectCollection("entryentity");
            for (int index = 0; index < busiTripBillEntry.size(); index++) {
                // Every other operation first re-sets each row's start and end date strings
                // through the model, using the row's current values, before the operation
                // proceeds.
                this.getModel().setValue("startdatestr", busiTripBillEntry.get(index).getString(
						"startdatestr"), index);
                this.getModel().setValue("enddatestr", busiTripBillEntry.get(index).getString(
						"enddatestr"), index);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Each branch acts only when the operation succeeded. Failed results and other operation
        // keys leave the page as it is.
        if ("delete".equals(operateKey) && operationResult.isSuccess()) {
            // 返回上一页
            BillContainerService.getInstance().returnSource(getView());
        } else if ("submit".equals(operateKey) && operationResult.isSuccess()) {
            // 提交
            String applyName = ResManager.loadKDString("{0}变更申请", "MobBusiChangeDetailPlugin_6",
                    "wtc-wtam-formplugin",
                    new Object[]{BillTypeEnum.EVECTIONBILL.getBillName()});
            String applyFormId = MobBusiEntityRelationHelper.getChangeEntityDetail(getView().getEntityId());
            // The success page gets the change-detail form id for this entity and the saved bill's
            // id, so the user can navigate back to this bill.
            BillContainerService.getInstance().openSuccessPage(getView(), applyName, applyFormId,
                    this.getModel().getDataEntity().getLong("id"));
        } else if ("unsubmit".equals(operateKey) && operationResult.isSuccess()) {
            // 撤回后打开详情页
            String targetFormId = MobBusiEntityRelationHelper.getChangeEntityDetail(getView().getEntityId());
            long pkId = this.getModel().getDataEntity(true).getLong("id");
            Map<String, Object> customParams = new HashMap<>(2);
            // After unsubmit, the detail page reopens with the my-bill flag on and the workflow
            // flag off.
            customParams.put("flagFromMyBill", Boolean.TRUE);
            customParams.put("flagWorkFlow", Boolean.FALSE);
            BillContainerService.getInstance().openDetailPage(this.getView(), targetFormId, pkId, customParams);
        }
    }

    /**
     * 打开单据编辑页面
     *
     * @param formId 目标单据编辑器id
     */
    private void showBusiTripBillMob(String formId) {
        long pkId = this.getModel().getDataEntity().getLong("id");
        Map<String, Object> customParams = new HashMap<>(2);
        customParams.put("isAbnormal", Boolean.FALSE);
        // The edit page receives the current bill's id as the page pk. The pkId parameter carries
        // the parent id when one is set and falls back to the bill's own id otherwise.
        long parentId = this.getModel().getDataEntity().get("parent") != null
                ? this.getModel().getDataEntity().getLong("parent")
                : this.getModel().getDataEntity().getLong("id");
        customParams.put("pkId", parentId);
        BillContainerService.getInstance().openEditPage(this.getView(), formId, pkId, customParams);
    }
}
