/*
 * Hides the summed-duration panels on the listed mobile trip and trip-change pages when the bound
 * bill is in single style. The static map ties each form id to the panel keys to hide, and forms
 * not in it are left unchanged.
 */
package kd.wtc.wtam.formplugin.mob.busitripbill.common;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.hr.hbp.common.util.guava.ImmutableMapUtil;
import kd.wtc.wtam.business.busitrip.TripBillStyleService;

/**
 * <p>
 * 申请单单独使用，要隐藏汇总时长模块
 * </p>
 */
public final class BusiTripSingleTypePlugin extends AbstractMobBillPlugIn {
    private static Map<String,String[]> pageSumTimeMap = ImmutableMapUtil.of("wtam_buchangeselfdetail", new String[]{"flexpanelap6"},
                                                                            "wtam_buchangeselfmob", new String[]{"flexpanelap", "flexpanelap81"},
                                                                            "wtam_busitripselfdetail", new String[]{"flexpanelap"},
                                                                            "wtam_busitripselfbillmob" , new String[]{"flexpanelap8"});
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        String formId = this.getView().getFormShowParameter().getFormId();
        // The fully loaded bill goes to the style check, and both the style and the form id must
        // match before anything is hidden.
        if(TripBillStyleService.singleStyle(this.getModel().getDataEntity(true)) && pageSumTimeMap.containsKey(formId)){
            String[] sumTimeControlId = pageSumTimeMap.get(formId);
            if(sumTimeControlId != null && sumTimeControlId.length > 0){
                this.getView().setVisible(Boolean.FALSE, sumTimeControlId);
            }
        }
    }
}
