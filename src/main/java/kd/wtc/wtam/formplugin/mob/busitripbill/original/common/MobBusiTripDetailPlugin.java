/*
 * Drives the read-only detail card of a mobile business-trip bill. Before binding it fills the
 * header, numbers each entry card, splits the date strings, and sets up the collapse and expand
 * buttons. Clicks on panelup and paneldown hide or show every card but the first and swap which
 * button is visible, with a double-click guard. Before any operation the date strings are written
 * back into the rows and submit is validated. After a successful delete, submit or unsubmit the
 * view returns, opens a success page or reopens the detail page, and the date strings are split
 * again.
 */
package kd.wtc.wtam.formplugin.mob.busitripbill.original.common;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.wtc.wtam.business.busitripmobile.MobBusiEntityRelationHelper;
import kd.wtc.wtam.business.busitripmobile.MobBusiTripBusiness;
import kd.wtc.wtam.business.busitripmobile.MobBusiTripHelper;
import kd.wtc.wtam.formplugin.mob.busitripbill.change.common.CommonUtils;
import kd.wtc.wtbs.business.mobile.BillContainerService;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;

/**
 * 移动端公务出差单明细界面插件
 *
 */
public final class MobBusiTripDetailPlugin extends AbstractMobBillPlugIn {

    /**
     * 日志对象
     */
    private static final Log LOG = LogFactory.getLog(MobBusiTripDetailPlugin.class);

    @Override
    public void registerListener(final EventObject evt) {
        super.registerListener(evt);
        // Of these keys, only panelup and paneldown have a branch in this class's click handler.
        addClickListeners(new String[]{"panelup", "paneldown", "lbl_up", "lbl_down", "tblchange"});
    }

    /**
     * 加载除分录外的其他数据之前触发
     * @param evt 事件
     */
    @Override
    public void beforeBindData(final EventObject evt) {
        super.beforeBindData(evt);
        IFormView view=this.getView();
        //获取数据
        DynamicObject busiTripBill = this.getModel().getDataEntity();
        DynamicObjectCollection busiTripBillEntry = busiTripBill.getDynamicObjectCollection("entryentity");
        //设置头部信息
        MobBusiTripHelper.getInstance().setHeaderInfo(busiTripBill,view);
        //分录行数不大于1，则不显示收起按钮
        if (busiTripBillEntry.size() <= 1) {
            // With zero or one entry row there is nothing to collapse, so panelup is hidden.
            // Paneldown is always hidden, so the form opens expanded.
            this.getView().setVisible(false, new String[]{"panelup"});
        }
        //默认隐藏展开按钮
        this.getView().setVisible(false, new String[]{"paneldown"});
        // 设置卡片中的序号
        for (int index = 0; index < busiTripBillEntry.size(); ++index) {
            // seqtext is 1-based: row index 0 shows 1, and index 2 shows 3.
            this.getModel().setValue("seqtext", index + 1, index);
        }
        //字符串切分
        MobBusiTripHelper.dateStrCut(busiTripBillEntry, this.getModel());
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        CardEntry cardEntry = (CardEntry)this.getView().getControl("entryentity");
        if ("panelup".equals(key)) {
            // A true result from setNotDoubleClick ends the handler with no change to visibility.
            boolean isDoubleClick = CommonUtils.setNotDoubleClick(this.getView(), "panelup");
            if (isDoubleClick) {
                return;
            }
            //移动端卡片分录 childnames: 得到的值是子实体对应的卡片里面的控件id
            for (int index = 0; index < entryEntity.size(); ++index) {
                // The first card always stays visible. With 3 rows, collapsing hides cardviewpanel
                // in rows 1 and 2 only.
                if (index != 0) {
                    cardEntry.setChildVisible(false, index, new String[]{"cardviewpanel"});
                }
            }
            // After collapsing, flexdownup and panelup are hidden and paneldown is shown, the
            // reverse of the expand branch.
            this.getView().setVisible(false, new String[]{"flexdownup"});
            this.getView().setVisible(true, new String[]{"paneldown"});
            this.getView().setVisible(false, new String[]{"panelup"});
        } else if ("paneldown".equals(key)) {
            boolean isDoubleClick = CommonUtils.setNotDoubleClick(this.getView(), "paneldown");
            if (isDoubleClick) {
                return;
            }
            // Expanding mirrors collapsing: every row from index 1 on gets cardviewpanel back.
            for (int index = 0; index < entryEntity.size(); ++index) {
                if (index != 0) {
                    cardEntry.setChildVisible(true, index, new String[]{"cardviewpanel"});
                }
            }
            this.getView().setVisible(true, new String[]{"flexdownup"});
            this.getView().setVisible(true, new String[]{"panelup"});
            this.getView().setVisible(false, new String[]{"paneldown"});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        DynamicObject busiTripBill = this.getModel().getDataEntity();
        DynamicObjectCollection busiTripBillEntry = busiTripBill.getDynamicObjectCollection("entryentity");
        // Each row's startdatestr and enddatestr are written back with setValue by row index
        // before the operation key is read, so every operation, not just submit, goes through this
        // step.
        for (int index = 0; index < busiTripBillEntry.size(); ++index) {
            this.getModel().setValue("startdatestr", busiTripBillEntry.get(index).getString("startdatestr"), index);
            this.getModel().setValue("enddatestr", busiTripBillEntry.get(index).getString("enddatestr"), index);
        }
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Unlike the edit form, only submit runs required-field validation here; save does not.
        if ("submit".equals(operateKey)) {
            //校验
            MobBusiTripBusiness.getInstance().customMustInputVal(args, this.getModel(), this.getView());
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // 删除单据后处理
        if ("delete".equals(operateKey) && operationResult.isSuccess()) {
            // A successful delete returns to the source view.
            BillContainerService.getInstance().returnSource(this.getView());
            //提交操作
        } else if ("submit".equals(operateKey) && operationResult.isSuccess()) {
            // 打开提交成功页面
            String applyName = ResManager.loadKDString("{0}申请", "MobBusiTripDetailPlugin_0", "wtc-wtam-formplugin", new Object[]{BillTypeEnum.EVECTIONBILL.getBillName()});
            // The success page gets the original-entity detail form id mapped from the current
            // entity id, along with the bill id.
            String applyFormId = MobBusiEntityRelationHelper.getOriginalEntityDetail(this.getView().getEntityId());
            BillContainerService.getInstance().openSuccessPage(this.getView(), applyName, applyFormId, this.getModel().getDataEntity().getLong("id"));
        }else if ("unsubmit".equals(operateKey) && operationResult.isSuccess()) {
            //获取详情页面标识
            String targetFormId = MobBusiEntityRelationHelper.getOriginalEntityDetail(this.getView().getEntityId());
            long pkId = this.getModel().getDataEntity(true).getLong("id");
            // Capacity 2 matches the two flags passed as they stand: flagWorkFlow false and
            // flagFromMyBill true.
            Map<String, Object> customParams = new HashMap<String, Object>(2);
            customParams.put("flagWorkFlow", Boolean.FALSE);
            customParams.put("flagFromMyBill", Boolean.TRUE);
            BillContainerService.getInstance().openDetailPage(this.getView(), targetFormId, pkId, customParams);
        }
        //字符串切分
        DynamicObjectCollection dyEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // This split runs after every operation, whatever its key or result, so the date fields
        // are rebuilt after the copy-back done in beforeDoOperation.
        MobBusiTripHelper.dateStrCut(dyEntries, this.getModel());
    }
}
