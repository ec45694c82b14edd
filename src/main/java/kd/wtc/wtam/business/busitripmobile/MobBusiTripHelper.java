/*
 * Display helpers of the mobile trip bill pages. dateStrCut rebuilds each trip row's start and end
 * display strings from its dates and start/end options (the same forms the web page shows), so it
 * can run on every bind and after every operation; rows whose dates or options are not complete
 * keep their strings. setHeaderInfo fills the header of a detail page: the applicant, the bill
 * number and the total trip time. loadDynamicObject reads a trip bill, original or change, from their
 * shared store.
 */
package kd.wtc.wtam.business.busitripmobile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtam.business.busitrip.BusiTripBillService;
import kd.wtc.wtbs.common.util.Tuple;

/**
 * 移动端出差单显示工具类
 */
public final class MobBusiTripHelper {

    private static final MobBusiTripHelper INSTANCE = new MobBusiTripHelper();

    public static MobBusiTripHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 出差时间转换成normal格式
     */
    public static void dateStrCut(DynamicObjectCollection entries, IDataModel model) {
        for (int index = 0; index < entries.size(); index++) {
            BusiTripBillService.getInstance().setEntryDateDisplayStr(model, entries.get(index), index);
        }
    }

    /**
     * 日期（yyyy-MM-dd HH:mm）加时段选项的显示文本
     */
    public static String dateTransformation(String dateStr, String methodValue) {
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(dateStr);
            Tuple<String, String> display = BusiTripBillService.getInstance().getEntryStartEndDateDisplayStr(date, date, methodValue, methodValue);
            return display == null ? dateStr : display.getKey();
        } catch (ParseException e) {
            return dateStr;
        }
    }

    /**
     * 设置查看页面头部信息
     */
    public void setHeaderInfo(DynamicObject bill, IFormView view) {
        DynamicObject attFile = bill.getDynamicObject("attfile");
        ((Label) view.getControl("headername")).setText(attFile == null ? "" : attFile.getString("name"));
        ((Label) view.getControl("headerbillno")).setText(bill.getString("billno"));
        BusiTripBillUtil.tripTotalTimeLineFeed(bill, view, "triptotaltimeflex", "apply");
    }

    /**
     * 查询出差单（原单或变更单）
     */
    public DynamicObject loadDynamicObject(QFilter filter) {
        return new HRBaseServiceHelper("wtam_busitripbill").loadDynamicObject(filter);
    }
}
