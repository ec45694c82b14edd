/*
 * Mobile form for a batch business trip. Before binding it sets the display scale of
 * "sumtriptime". After binding it refreshes the trip summary and entry dates, shows the
 * change-type panel only on change bills, and clears the dirty flag. Tapping the search image
 * opens the entry list form for the same bill, read-only, in a floating window.
 */
package kd.wtc.wtam.formplugin.web.busitripbill.batch;

import java.util.EventObject;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.form.control.Image;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.wtc.wtam.business.busitrip.batch.BatchBusiTripService;
import kd.wtc.wtbs.wtabm.common.utils.VaScaleUtils;

/**
 *
 * 批量出差（手机端）
 *
 */
public final class BatchBusiTripMobEdit extends AbstractMobFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both item-click and click listeners are added, but only the plain click is handled here.
        this.addItemClickListeners(new String[]{"searchimage"});
        this.addClickListeners(new String[]{"searchimage"});
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        VaScaleUtils.setMobEntryFieldScale(this.getView(), "sumtriptime");
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        BatchBusiTripService batchBusiTripService = BatchBusiTripService.getInstance();
        batchBusiTripService.refreshBusiInfoSummary(this.getView());
        batchBusiTripService.fillBusiEntryDateInfo(this.getView(), -1);
        // "flexchangetype" is visible only when the bill's "ischangebill" flag is true.
        this.getView().setVisible(this.getModel().getDataEntity(true).getBoolean("ischangebill"), new String[]{"flexchangetype"});
        this.getView().updateView("entryentity");
        this.getModel().setDataChanged(false);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if(evt.getSource() instanceof Image && "searchimage".equals(((Image)evt.getSource()).getKey())){
            MobileBillShowParameter fsp = new MobileBillShowParameter();
            // The current bill's id is passed so that the entry form loads this same bill,
            // view-only and with access granted.
            fsp.setPkId(this.getModel().getDataEntity(true).getLong("id"));
            fsp.setStatus(OperationStatus.VIEW);
            fsp.setFormId("wtam_batchbuentrymob");
            fsp.setHasRight(true);
            fsp.getOpenStyle().setShowType(ShowType.Floating);
            this.getView().showForm(fsp);
        }
    }

}
