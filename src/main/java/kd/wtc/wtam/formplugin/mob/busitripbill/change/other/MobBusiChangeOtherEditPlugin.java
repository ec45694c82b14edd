/*
 * Mobile plugin for the trip change bill: before the form opens it lets MobileCommonServiceHelper
 * adjust the open arguments, and after data binding it checks whether the user may still act on
 * the bill's attendance file, showing the rights-change box when not.
 */
package kd.wtc.wtam.formplugin.mob.busitripbill.change.other;

import java.util.EventObject;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.wtc.wtam.formplugin.mob.busitripbill.common.BusiTripMobCommon;
import kd.wtc.wtbs.business.mobile.MobileCommonServiceHelper;

/**
 * 出差变更移动端单据编辑插件
 */
public final class MobBusiChangeOtherEditPlugin extends AbstractMobBillPlugIn {

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        MobileCommonServiceHelper.getInstance().preOpenForm(args);
    }

	@Override
	public void afterBindData(EventObject eventObject) {
		boolean haveRight = BusiTripMobCommon.handleCheckAttFileRight(this.getView(), this.getModel());
		if (!haveRight) {
			BusiTripMobCommon.showAttFileRightChangeBox(this);
		}
	}

}
