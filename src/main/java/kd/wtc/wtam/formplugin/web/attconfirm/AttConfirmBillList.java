/*
 * Drives the list of employee attendance confirmation bills. Filtering and the pre-open permission
 * check are handed to AttConfirmHelper. A successful view_detail operation opens the bill's linked
 * attconrecord in a modal wtam_attconfirmbill form, and closing that form refreshes this list
 * through the shared action id. filterContainerInit and packageData trim the status and datastatus
 * combos the same way: the filter panel and the list column both offer only statuses A, B and C,
 * with A relabelled, and only data statuses 0 and 1. Both methods edit the item lists the
 * framework hands them in place.
 */
package kd.wtc.wtam.formplugin.web.attconfirm;

import java.util.Iterator;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.BaseDataColumnDesc;
import kd.bos.entity.list.column.ComboColumnDesc;
import kd.bos.entity.property.ComboProp;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtp.business.attconfirm.AttConfirmHelper;
import kd.wtc.wtp.common.kdstring.AttConfirmKDString;

/**
 * Description: 员工考勤确认单列表插件
 */
public final class AttConfirmBillList extends HRDataBaseList {

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        // The list's filter conditions are built entirely by the helper; nothing else in this
        // class adds conditions.
        AttConfirmHelper.getInstance().searchSetFilter(setFilterEvent);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // A missing or failed operation result stops here, so the detail form only opens after the
        // operation itself succeeded.
        if ((afterDoOperationEventArgs.getOperationResult() == null) || !afterDoOperationEventArgs.getOperationResult().isSuccess()){
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // 查看明细
        if ("view_detail".equals(operateKey)){
            // The detail form is modal, opened in edit status, and parented to this list page.
            FormShowParameter detailParameter = new FormShowParameter();
            OpenStyle openStyle = new OpenStyle();
            openStyle.setShowType(ShowType.Modal);
            detailParameter.setOpenStyle(openStyle);
            detailParameter.setStatus(OperationStatus.EDIT);
            detailParameter.setParentPageId(this.getView().getPageId());
            detailParameter.setFormId("wtam_attconfirmbill");
            // The callback's action id equals the form id; closedCallBack compares against this
            // same string to decide whether to refresh.
            detailParameter.setCloseCallBack(new CloseCallBack(this, "wtam_attconfirmbill"));
            Object focusRowPkId = this.getFocusRowPkId();
            HRBaseServiceHelper helper = new HRBaseServiceHelper("wtam_attconfirmbill");
            // The focused row's primary key loads only the attconrecord field of the bill. If no
            // bill is found, nothing is shown and the operation ends silently.
            DynamicObject dynamicObject = helper.queryOne("attconrecord", focusRowPkId);
            if (dynamicObject != null) {
                long attConRecordId = WTCDynamicObjectUtils.getBaseDataId(dynamicObject, "attconrecord");
                // The id passed as attConfirmBillId is the referenced attconrecord's id, not the
                // list row's own id.
                detailParameter.setCustomParam("attConfirmBillId", attConRecordId);
                // attfile is forwarded unchanged from this list's own show parameters, so it is
                // null when the list itself was opened without it.
                detailParameter.setCustomParam("attfile", getView().getFormShowParameter().getCustomParam("attfile"));
                detailParameter.setCustomParam("source","personhome");
                this.getView().showForm(detailParameter);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (closedCallBackEvent == null){
            return;
        }
        // Only the callback registered in afterDoOperation triggers a refresh; other child forms
        // closing leave the list as it is.
        if ("wtam_attconfirmbill".equals(closedCallBackEvent.getActionId())){
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> schemeFilterColumns = args.getSchemeFilterColumns();
        if (WTCCollections.isEmpty(schemeFilterColumns)) {
            return;
        }
        // Only scheme filter columns are processed; common filter columns keep whatever the
        // framework built.
        for (FilterColumn schemeFilterColumn : schemeFilterColumns) {
            String fieldName = schemeFilterColumn.getFieldName();
            // Only SchemeFilterColumn exposes combo items, so other FilterColumn kinds are
            // skipped.
            if(schemeFilterColumn instanceof SchemeFilterColumn) {
                List<ComboItem> comboItems = ((SchemeFilterColumn) schemeFilterColumn).getComboItems();
                if (WTCCollections.isNotEmpty(comboItems)) {
                    // 员工考勤确认单状态
                    if ("attconrecord.status".equals(fieldName)) {
                        // Iterator.remove drops items in place while walking the list; calling
                        // list.remove inside a for-each would throw
                        // ConcurrentModificationException. For example, items A, B, C, D become A,
                        // B, C, with A's caption replaced.
                        Iterator<ComboItem> iterator = comboItems.iterator();
                        while (iterator.hasNext()) {
                            ComboItem comboItem = iterator.next();
                            if (comboItem == null) {
                                // Null entries are skipped and stay in the list.
                                continue;
                            }
                            if ("A".equals(comboItem.getValue())){
                                LocaleString name = comboItem.getCaption();
                                // The existing LocaleString is changed for the current locale
                                // only, so other language values of the caption are kept.
                                name.setLocaleValue(AttConfirmKDString.toBeConfirmed());
                            }
                            if (!"A".equals(comboItem.getValue())
                                    && !"B".equals(comboItem.getValue())
                                    && !"C".equals(comboItem.getValue())) {
                                iterator.remove();
                            }
                        }
                    }
                    // 数据状态
                    if ("attconrecord.datastatus".equals(fieldName)) {
                        // Only data status values 0 and 1 survive; for example, items 0, 1, 2
                        // become 0, 1.
                        Iterator<ComboItem> iterator = comboItems.iterator();
                        while (iterator.hasNext()) {
                            ComboItem comboItem = iterator.next();
                            if (comboItem == null) {
                                continue;
                            }
                            if ("0".equals(comboItem.getValue()) || "1".equals(comboItem.getValue())){
                                continue;
                            }
                            iterator.remove();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        Object source = packageDataEvent.getSource();
        // packageData fires for every packaged cell; anything whose source is not a base-data
        // column is ignored.
        if (!(source instanceof BaseDataColumnDesc)) {
            return;
        }
        BaseDataColumnDesc baseDataColumnDesc = (BaseDataColumnDesc)source;
        // 员工考勤确认单状态
        if ("attconrecord.status".equals(baseDataColumnDesc.getKey())) {
            AbstractColumnDesc columnDesc = baseDataColumnDesc.getColumnDesc();
            if (!(columnDesc instanceof ComboColumnDesc)){
                // Returning ends the whole method. The datastatus branch below could not match
                // anyway, because the key already equalled the status key.
                return;
            }
            ComboColumnDesc comboColumnDesc = (ComboColumnDesc)columnDesc;
            ComboProp comboProp = comboColumnDesc.getComboProp();
            if (comboProp == null){
                return;
            }
            List<ValueMapItem> comboItems = comboProp.getComboItems();
            if (WTCCollections.isEmpty(comboItems)) {
                return;
            }
            // This applies the same rule as the status filter in filterContainerInit, but to the
            // column's ComboProp items: keep A, B and C and rename A, so the column display
            // matches the filter.
            Iterator<ValueMapItem> iterator = comboItems.iterator();
            while (iterator.hasNext()) {
                ValueMapItem comboItem = iterator.next();
                if (comboItem == null) {
                    continue;
                }
                // 更换名称
                if ("A".equals(comboItem.getValue())){
                    LocaleString name = comboItem.getName();
                    name.setLocaleValue(AttConfirmKDString.toBeConfirmed());
                }
                if (!"A".equals(comboItem.getValue())
                        && !"B".equals(comboItem.getValue())
                        && !"C".equals(comboItem.getValue())) {
                    iterator.remove();
                }
            }
        }
        // 数据状态
        if ("attconrecord.datastatus".equals(baseDataColumnDesc.getKey())) {
            AbstractColumnDesc columnDesc = baseDataColumnDesc.getColumnDesc();
            if (!(columnDesc instanceof ComboColumnDesc)){
                return;
            }
            ComboColumnDesc comboColumnDesc = (ComboColumnDesc)columnDesc;
            ComboProp comboProp = comboColumnDesc.getComboProp();
            if (comboProp == null){
                return;
            }
            List<ValueMapItem> comboItems = comboProp.getComboItems();
            if (WTCCollections.isEmpty(comboItems)) {
                return;
            }
            // This mirrors the datastatus filter: every non-null item whose value is not 0 or 1 is
            // removed from the column's combo items.
            Iterator<ValueMapItem> iterator = comboItems.iterator();
            while (iterator.hasNext()) {
                ValueMapItem comboItem = iterator.next();
                if (comboItem == null) {
                    continue;
                }
                if ("0".equals(comboItem.getValue()) || "1".equals(comboItem.getValue())){
                    continue;
                }
                iterator.remove();
            }
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs preOpenFormEventArgs) {
        super.preOpenForm(preOpenFormEventArgs);
        // super runs first; the helper then checks list permission and may show a tip before the
        // form opens.
        AttConfirmHelper.getInstance().checkAttConListAuthAndShowTips(preOpenFormEventArgs);
    }
}
