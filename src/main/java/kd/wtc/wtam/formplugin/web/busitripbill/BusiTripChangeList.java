/*
 * Lists the change history of a business trip bill and opens the clicked row as a view-only bill
 * in a new main tab. The list uses BusiTripListChangeProvider and drops the org and custom
 * filters. It takes its root page, app id, rights flag and open source from the parent view that
 * showed it.
 */
package kd.wtc.wtam.formplugin.web.busitripbill;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.wtc.wtbs.business.bill.BillUnifyKDStringHelper;
import kd.wtc.wtbs.common.util.third.collect.Lists;

public final class BusiTripChangeList extends HRCoreBaseBillList {

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        // With the main-org filter and all custom filters cleared, rows are limited only by the
        // filter passed in when the list is shown, such as the id list built by BusiTripBillList.
        event.setMainOrgQFilter(null);
        event.setCustomQFilters(Lists.newArrayList());
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new BusiTripListChangeProvider());
    }

    @Override
    public void setEnableCustomSum(EnableCustomSumEvent args) {
        super.setEnableCustomSum(args);
        args.setEnableCustomSum(false);
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default link action is always cancelled. The bill is opened here, and nothing opens
        // when the parent view cannot be found.
        args.setCancel(true);
        BillListHyperLinkClickEvent billListHyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        IFormView parentView = this.getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
        if (parentView == null) {
            return;
        }
        String rootPageId = parentView.getFormShowParameter().getRootPageId();
        String appId = parentView.getFormShowParameter().getAppId();
        // The opened bill takes the parent's root page and app, so it is placed as if opened from
        // the parent.
        this.getView().getFormShowParameter().setRootPageId(rootPageId);
        this.getView().getFormShowParameter().setAppId(appId);
        Object primaryKeyValue = billListHyperLinkClickEvent.getCurrentRow().getPrimaryKeyValue();
        // The clicked id is looked up in the trip bill entity; if no row is found, the stale-data
        // message is shown and nothing opens.
        DynamicObject[] dys = HRBaseServiceHelper.create("wtam_busitripbill").query("ischange,applytyperadio,billno",
                new QFilter("id", "=", primaryKeyValue).toArray());
        if (dys == null || dys.length < 1) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("数据已不存在，请刷新页面。", "BusiTripBillList_02", "wtc-wtam-formplugin", new Object[0]));
            return;
        }
        DynamicObject billDy = dys[0];
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setPkId(primaryKeyValue);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Change bills open the change forms and others open the original forms. In each pair,
        // applytyperadio "0" selects the self-service form.
        if (billDy.getBoolean("ischange")) {
            if ("0".equals(billDy.getString("applytyperadio"))) {
                showParameter.setFormId("wtam_busiselfbillchange");
            } else {
                showParameter.setFormId("wtam_busibillchange");
            }
        } else {
            if ("0".equals(billDy.getString("applytyperadio"))) {
                showParameter.setFormId("wtam_busitripselfbill");
            } else {
                showParameter.setFormId("wtam_busitripbill");
            }
        }
        String curBillNo = billDy.getString("billno");
        String billNo = (String) this.getView().getFormShowParameter().getCustomParam("billno");
        // If the clicked bill has the number given to this list as the billno parameter, a repeat
        // tip is shown and nothing opens.
        if (HRStringUtils.equals(curBillNo, billNo)) {
            this.getView().showTipNotification(BillUnifyKDStringHelper.repeat(curBillNo));
            args.setCancel(true);
            return;
        }
        String hasRight = (String) parentView.getFormShowParameter().getCustomParam("wtcbill_hasright");
        String hasRight2 = (String) this.getView().getFormShowParameter().getCustomParam("wtcbill_hasright");
        // If either this list or its parent carries wtcbill_hasright "1", the flag is passed on
        // and the bill opens in view status with hasRight set.
        if (HRStringUtils.equals("1", hasRight) || HRStringUtils.equals("1", hasRight2)) {
            showParameter.setCustomParam("wtcbill_hasright", "1");
            showParameter.setBillStatus(BillOperationStatus.VIEW);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setHasRight(true);
        }
        // billopenfrom is copied from the parent's parameters as is, including when it is absent.
        showParameter.setCustomParam("billopenfrom",
                parentView.getFormShowParameter().getCustomParam("billopenfrom"));
        this.getView().showForm(showParameter);

    }

}
