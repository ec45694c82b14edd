/*
 * Reader of the trip change bills for the mobile pages. Original bills and their changes share one
 * store, so the same reader returns an original bill too (the oldest bill of a change history, the
 * parent a new change is filled from). The header of a change page is filled as that of a detail
 * page.
 */
package kd.wtc.wtam.business.busitripmobile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 移动端出差变更单数据帮助类
 */
public final class MobBusiChangeHelper extends HRBaseServiceHelper {

    private static final MobBusiChangeHelper INSTANCE = new MobBusiChangeHelper();

    private MobBusiChangeHelper() {
        super("wtam_busibillchange");
    }

    public static MobBusiChangeHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 设置变更页面头部信息
     */
    public void setHeaderInfo(DynamicObject bill, IFormView view) {
        MobBusiTripHelper.getInstance().setHeaderInfo(bill, view);
    }
}
