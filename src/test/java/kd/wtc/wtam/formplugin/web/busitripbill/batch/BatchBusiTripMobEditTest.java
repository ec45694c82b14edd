/*
 * Drives a batch business-trip bill from creation to its mobile entry list. It opens the bill on
 * the web form, adds Zhang and Li through the add-entry dialog and saves the bill. It then reopens
 * the saved bill by its pk as the mobile bill and checks the bill's display. Finally it opens the
 * floating entry list from the search image and checks how its search text filters the rows.
 */
package kd.wtc.wtam.formplugin.web.busitripbill.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.list.MobileSearch;
import kd.bos.mvc.form.FormView;
import kd.wtc.wtam.Seed;

class BatchBusiTripMobEditTest {

    /** BBME-1, BBME-2, BBME-3, then BBMEE-1..4 on the entry list it opens. */
    @Test
    void mobileBillOpensItsEntryListWhichFiltersBySearchText() {
        // Constructing the fixture seeds admin orgs A and B, four attendance files and the trips'
        // trip type before any page is opened.
        BatchFixture f = new BatchFixture();
        FormView web = f.newBill();
        // The same steps as BatchFixture.addTrips, except that the period is entered through the
        // dialog's startdate, enddate, startmethod and endmethod fields instead of the time-range
        // control's custom event.
        web.invokeOperation("addentry");
        FormView dialog = web.lastShownForm();
        dialog.invokeOperation("addentry");
        ((kd.bos.mvc.list.ListView) dialog.lastShownForm()).pick(f.zhang.getPkValue(), f.li.getPkValue());
        dialog.getModel().setValue("busitriptype", f.s.tripType.getPkValue());
        dialog.getModel().setValue("startdate", Seed.date("2024-05-06"));
        dialog.getModel().setValue("enddate", Seed.date("2024-05-07"));
        dialog.getModel().setValue("startmethod", "1");
        dialog.getModel().setValue("endmethod", "1");
        dialog.invokeOperation("ensure");
        // Saving gives the bill the pk that the mobile page loads below.
        web.invokeOperation("save");

        MobileBillShowParameter parameter = new MobileBillShowParameter();
        parameter.setFormId("wtam_batchbusitripmob");
        parameter.setPkId(web.getModel().getDataEntity().getPkValue());
        FormView bill = Host.open(parameter);
        // The page cache must hold control meta that gives the trip-time field a scale of 1.
        assertEquals("{\"scale\":1}", bill.getPageCache().get("controlmeta:sumtriptime"));
        // The summary label must report both rows and a total of three days.
        assertEquals("共2条出差明细，合计3天", BatchFixture.summary(bill));
        assertEquals(Seed.date("2024-05-06"), BatchFixture.row(bill, 0).getDate("sdate"));
        assertFalse(bill.isVisible("flexchangetype"));

        // Clicking the search image opens the entry list as a view-only floating page holding both
        // rows.
        bill.click("searchimage");
        FormView entries = bill.lastShownForm();
        assertEquals("wtam_batchbuentrymob", entries.getFormId());
        assertEquals(OperationStatus.VIEW, entries.getFormShowParameter().getStatus());
        assertEquals(ShowType.Floating, entries.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals(2, entries.getModel().getEntryRowCount("entryentity"));
        // The panel stays hidden while the list has rows and appears once a search leaves none.
        assertFalse(entries.isVisible("flexpanelap1"));

        MobileSearch search = entries.getControl("mobilesearchap");
        // A search by name keeps only the row whose attendance file is Li's.
        search.search("Li Si");
        assertEquals(1, entries.getModel().getEntryRowCount("entryentity"));
        assertEquals(f.li.getPkValue(), BatchFixture.row(entries, 0).getDynamicObject("attfile").getPkValue());
        // This text brings both rows back, so each search filters the full set rather than
        // narrowing the previous result.
        search.search("AF-E00");
        assertEquals(2, entries.getModel().getEntryRowCount("entryentity"));
        search.search("nobody");
        assertEquals(0, entries.getModel().getEntryRowCount("entryentity"));
        assertTrue(entries.isVisible("flexpanelap1"));
        // Cancelling the search closes the entry-list page.
        search.cancel();
        assertTrue(entries.isClosed());
    }
}
