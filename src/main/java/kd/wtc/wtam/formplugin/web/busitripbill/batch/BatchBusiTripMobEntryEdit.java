/*
 * Mobile entry list with a search box. Typed text is stored in the page cache under
 * "mobilesearchap" and a refresh is triggered. After the refresh rebinds the data, afterBindData
 * reads the text back and removes non-matching entries from the model. The empty-state panel shows
 * when no entries are left, and cancelling the search closes the view.
 */
package kd.wtc.wtam.formplugin.web.busitripbill.batch;

import java.util.EventObject;

import kd.bos.form.control.events.MobileSearchCancelListener;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.list.MobileSearch;
import kd.wtc.wtam.business.busitrip.batch.BatchBusiTripService;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.wtabm.common.utils.VaScaleUtils;

/**
 *
 * 批量出差（手机端分录）
 *
 */
public final class BatchBusiTripMobEntryEdit extends AbstractMobFormPlugin implements MobileSearchTextChangeListener, MobileSearchCancelListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        MobileSearch mobileSearch = (MobileSearch)this.getView().getControl("mobilesearchap");
        mobileSearch.addMobileSearchTextChangeListener(this);
        mobileSearch.addMobileSearchCancelListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        VaScaleUtils.setMobEntryFieldScale(this.getView(), "sumtriptime");
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        BatchBusiTripService.getInstance().fillBusiEntryDateInfo(this.getView(), -1);
        // Filtering runs after the date info is filled; with no cached text, all entries stay.
        if(WTCStringUtils.isNotEmpty(this.getView().getPageCache().get("mobilesearchap"))){
            this.entryFilter(this.getView().getPageCache().get("mobilesearchap" ));
        }
        // Visibility is checked after filtering, so a search with no matches also shows
        // "flexpanelap1".
        this.getView().setVisible(WTCCollections.isEmpty(this.getModel().getEntryEntity("entryentity")), new String[]{"flexpanelap1"});
        this.getView().updateView("entryentity");
        this.getModel().setDataChanged(false);
    }

    @Override
    public void click(MobileSearchTextChangeEvent evt) {
        // This is the text-change callback. The text goes into the page cache because the refresh
        // rebinds the data, which would otherwise drop the filter.
        String searchText = evt.getText();
        this.getPageCache().put("mobilesearchap", searchText);
        this.getView().invokeOperation("refresh");
    }

    // keeps only entries whose file name or number contains the search text
    private void entryFilter(String searchText) {
        // A row is removed only when both fields fail to match. For example, with the search text
        // "AB", a null textname and the number "XAB1", the row is kept. Matching is a
        // case-sensitive contains.
        this.getModel().getEntryEntity("entryentity").removeIf((dy) -> {
            return (!(dy.get("attfile.textname") instanceof String) || !WTCStringUtils.isNotEmpty(dy.getString("attfile.textname")) || !dy.getString("attfile.textname").contains(searchText))
                && (!(dy.get("attfile.number") instanceof String) || !((String)dy.get("attfile.number")).contains(searchText));
        });
    }

    @Override
    public void cancel() {
        // Cancelling the search closes the whole view rather than clearing the filter.
        this.getView().close();
    }
}
