/*
 * Backs the business trip bill list. The row operation buttons appear only on change rows. The
 * "showhisbill" operation opens a modal list holding the focused change bill and every bill
 * reached by following its "parent" links. Any child form that closes causes the grid to refresh
 * and drop its selection.
 */
package kd.wtc.wtam.formplugin.web.busitripbill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;

/**
 * 出差申请列表插件
 *
 */
public final class BusiTripSelfBillList extends HRDataBaseList {

    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        // Only the operation column keyed "listoperationcolumnap" is touched. Every item in it is
        // shown or hidden by the row's "ischange" flag, so rows that are not changes show no
        // operation buttons.
        if ("listoperationcolumnap".equals(((AbstractColumnDesc) evt.getSource()).getKey())) {
            DynamicObject rowData = evt.getRowData();
            Object formatValue = evt.getFormatValue();
            ArrayList<OperationColItem> operationColItems = (ArrayList) formatValue;
            operationColItems.forEach(col -> col.setVisible(rowData.getBoolean("ischange")));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // This check runs after super, so a cancel set by the base class also stops the history
        // view.
        if (args.isCancel()) {
            return;
        }
        if ("showhisbill".equals(operateKey)){
            // 查看历史变更
            showHisBill(args);
        }
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
    	BillList billlistap = (BillList) this.getView().getControl("billlistap");
        if (billlistap != null) {
        	billlistap.refresh();
        	billlistap.clearSelection();
        }
    }
    
    /**
     * 查看历史变更
     * @param args 前置操作参数
     * */
    private void showHisBill(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        ListSelectedRow listFocusRow = operate.getListFocusRow();
        // The focused row is reloaded from wtam_busibillchange by its primary key, and the result
        // is used without a null check.
        DynamicObject currentRow = new HRBaseServiceHelper("wtam_busibillchange").queryOne(listFocusRow.getPrimaryKeyValue());
        // Cancelling keeps the operation itself from running; only the history form is opened.
        args.setCancel(true);
        // 根据变更单id查找他所有父单id
        Long parentId = currentRow.getLong("parent");
        List<Long> list = new ArrayList<>();
        list.add((Long) currentRow.getPkValue());
        // The list starts with the current id, and getIdList appends the parent chain. Example:
        // current 30 with parent 20, bill 20 is a change with parent 10, and bill 10 is not a
        // change, giving [30, 20, 10].
        getIdList(list, parentId);

        ListShowParameter lsp = new ListShowParameter();
        ListFilterParameter fParameter = new ListFilterParameter();
        QFilter filter = new QFilter("id", "in", list);
        fParameter.setFilter(filter);
        lsp.setListFilterParameter(fParameter);
        lsp.getOpenStyle().setShowType(ShowType.Modal);

        String formId;
        // When applytyperadio is "0", the self-service change list opens; every other value opens
        // the general change list.
        if ("0".equals(currentRow.getString("applytyperadio"))) {
            formId = "wtam_busiselfbillchange";
        } else {
            // 从自助出差列表打开时带上权限标识
            formId = "wtam_busibillchange";
            ListView listView = (ListView) this.getView();
            if (HRStringUtils.equals("wtam_busitripselfbill", listView.getBillFormId())) {
                // The right flag is passed only when the hosting list is wtam_busitripselfbill.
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
        lsp.setCaption(ResManager.loadKDString("{0}变更历史", "BusiTripBillList_13", "wtc-wtam-formplugin", BillTypeEnum.EVECTIONBILL.getBillName()));
        this.getView().showForm(lsp);
    }

    /**
     * 获取变更单id
     * @param param  传递的列表入参参数
     * @param parentId 父单id
     * */
    private void getIdList(List<Long> param, Long parentId) {
        // Each call appends parentId first. It recurses only while the loaded parent has ischange
        // true, so the chain ends with the first bill that is not a change, and that bill is
        // included.
        DynamicObject parentDynamicObject = new HRBaseServiceHelper("wtam_busibillchange").loadDynamicObject(new QFilter("id","=", parentId));
        boolean isChange = parentDynamicObject.getBoolean("ischange");
        param.add(parentId);
        if(isChange){
            Long id = parentDynamicObject.getLong("parent");
            getIdList(param, id);
        }
    }
}
