// Stand-in for the vendor's bill-style service: single-trip or multi-trip page, from the bill or the system parameter.
package kd.wtc.wtbs.business.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.wtc.wtbs.common.enums.bill.BillOpenStyleEnum;
import kd.wtc.wtbs.common.util.SystemParamQueryUtil;

public class BillStyleService {

    private static final BillStyleService INSTANCE = new BillStyleService();

    public static BillStyleService getInstance() {
        return INSTANCE;
    }

    /**
     * True when the system parameter "singlestyle" opens new bills of the page in the single-trip
     * style; the stand-in has one parameter for every bill page.
     */
    public boolean sysSingleStyle(IFormView view) {
        return SystemParamQueryUtil.getBillSystemParam().isSingleStyle();
    }

    /**
     * True when the bill uses the single-trip style. A bill whose "billstyle" is still empty gets
     * the style of the system parameter "singlestyle" first.
     */
    public boolean isOpenSingleStyle(DynamicObject bill) {
        boolean systemSingle = SystemParamQueryUtil.getBillSystemParam().isSingleStyle();
        if (bill == null || !bill.containsProperty("billstyle")) {
            return systemSingle;
        }
        String style = bill.getString("billstyle");
        if (style == null || style.isEmpty()) {
            style = systemSingle ? BillOpenStyleEnum.SINGLE.getCode() : BillOpenStyleEnum.MULTI.getCode();
            bill.set("billstyle", style);
        }
        return BillOpenStyleEnum.SINGLE.getCode().equals(style);
    }
}
