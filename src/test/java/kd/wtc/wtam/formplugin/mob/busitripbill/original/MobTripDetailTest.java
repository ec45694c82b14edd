/*
 * Tests the shared detail page wtam_busitripdetail on bills for others. savedTwoTrips saves a real
 * bill through the mobile edit page, and setStatus rewrites the stored status. Each test then
 * opens the detail page in VIEW status with MobTrip.open. A detail page reads the bill only when
 * it opens, so every change to storage has to come before the open that should see it, which is
 * why the tests reopen the page after each storage change.
 */
package kd.wtc.wtam.formplugin.mob.busitripbill.original;

import static kd.wtc.wtam.formplugin.mob.busitripbill.original.MobTrip.text;
import static kd.wtc.wtam.formplugin.mob.busitripbill.original.MobTrip.trip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtam.Seed;

/** The shared detail plug-in (MBTD) and detail helper (BTDC) on wtam_busitripdetail. */
class MobTripDetailTest {

    /**
     * Builds a bill from the edit page with two trips. The first runs 21–23 Dec, which is 3 days,
     * and the second is 25 Dec alone, which is 1 day, so the detail page should show a total of
     * 4.00天. newentry has to run before the second trip call, because row 1 does not exist until
     * then. The method returns the stored key.
     */
    static Object savedTwoTrips(Seed s) {
        FormView page = MobTripEditTest.otherBillWithPerson(s);
        page.invokeOperation("newentry");
        trip(page, 0, s.tripType, "2026-12-21", "2026-12-23");
        trip(page, 1, s.tripType, "2026-12-25", "2026-12-25");
        assertTrue(page.invokeOperation("save").isSuccess());
        return page.getModel().getDataEntity().getPkValue();
    }

    /**
     * Changes the status in storage only. Pages that are already open keep the old status, so
     * callers must open a new detail page afterwards.
     */
    static void setStatus(Object pk, String status) {
        HRBaseServiceHelper bills = new HRBaseServiceHelper("wtam_busitripbill");
        kd.bos.dataentity.entity.DynamicObject bill = bills.loadSingle(pk);
        bill.set("billstatus", status);
        bills.saveOne(bill);
    }

    /** MBTD-1..6: header, buttons, card numbers, date strings; collapse and expand with the double-tap guard. */
    @Test
    void detailCardsCollapseAndExpand() {
        Seed s = Seed.standard();
        Object pk = savedTwoTrips(s);
        FormView detail = MobTrip.open("wtam_busitripdetail", pk, OperationStatus.VIEW);
        assertEquals("AF-E001", detail.getModel().getDataEntity().getString("attfile.number"));
        assertEquals("Zhang San", text(detail, "headername"));
        assertEquals("000001", text(detail, "headerbillno")); // numbered on save
        assertEquals("4.00天", text(detail, "triptotaltimeflex"));
        // With two cards, the collapse control panelup shows and the expand control paneldown is
        // hidden.
        assertTrue(detail.isVisible("panelup"));
        assertFalse(detail.isVisible("paneldown"));
        // seqtext counts from 1, so row index 1 shows 2.
        assertEquals(2, detail.getModel().getValue("seqtext", 1));
        assertEquals("2026-12-25", detail.getModel().getValue("enddatestr", 1));

        CardEntry cards = detail.getControl("entryentity");
        // Collapsing hides every card except the first and swaps which of the two panels shows.
        detail.click("panelup");
        assertFalse(cards.isChildVisible(1, "cardviewpanel"));
        assertTrue(cards.isChildVisible(0, "cardviewpanel"));
        assertFalse(detail.isVisible("flexdownup"));
        assertTrue(detail.isVisible("paneldown"));
        assertFalse(detail.isVisible("panelup"));
        detail.click("paneldown");
        assertTrue(cards.isChildVisible(1, "cardviewpanel"));
        assertTrue(detail.isVisible("panelup"));
        assertFalse(detail.isVisible("paneldown"));
        // Tapping collapse again right after expanding leaves every card expanded. This is the
        // double-tap guard.
        detail.click("panelup");
        assertTrue(cards.isChildVisible(1, "cardviewpanel"));
        assertTrue(detail.isVisible("panelup"));

        // The second row is removed in storage and the page is reopened. With a single card,
        // neither panel shows.
        HRBaseServiceHelper bills = new HRBaseServiceHelper("wtam_busitripbill");
        kd.bos.dataentity.entity.DynamicObject stored = bills.loadSingle(pk);
        stored.getDynamicObjectCollection("entryentity").remove(1);
        bills.saveOne(stored);
        FormView one = MobTrip.open("wtam_busitripdetail", pk, OperationStatus.VIEW);
        assertFalse(one.isVisible("panelup"));
        assertFalse(one.isVisible("paneldown"));
    }

    /** BTDC-1: which panels show for each status of a bill that cannot be edited. */
    @Test
    void panelsFollowTheStatus() {
        Seed s = Seed.standard();
        Object pk = savedTwoTrips(s);
        // In status "C", only the change button and the approval and left panels show.
        setStatus(pk, "C");
        FormView audited = MobTrip.open("wtam_busitripdetail", pk, OperationStatus.VIEW);
        assertTrue(audited.isVisible("changebuttonflex"));
        assertFalse(audited.isVisible("unsubmitbuttonflex"));
        assertFalse(audited.isVisible("buttonflex"));
        assertTrue(audited.isVisible("approvalflex"));
        assertTrue(audited.isVisible("leftflex"));
        // In status "D", the unsubmit button shows and the change button is hidden.
        setStatus(pk, "D");
        FormView rejected = MobTrip.open("wtam_busitripdetail", pk, OperationStatus.VIEW);
        assertTrue(rejected.isVisible("unsubmitbuttonflex"));
        assertFalse(rejected.isVisible("changebuttonflex"));
    }

    /** MBTD-7, MBTD-8, MBTD-10, MBTD-11, MBTD-12, MBTD-9: submit, unsubmit and delete from the detail page. */
    @Test
    void submitUnsubmitAndDelete() {
        Seed s = Seed.standard();
        Object pk = savedTwoTrips(s);
        HRBaseServiceHelper bills = new HRBaseServiceHelper("wtam_busitripbill");
        kd.bos.dataentity.entity.DynamicObject stored = bills.loadSingle(pk);
        // The trip type is cleared on the second row in storage, so submit is refused with a tip
        // that counts rows from 1.
        stored.getDynamicObjectCollection("entryentity").get(1).set("busitriptype", null);
        bills.saveOne(stored);
        FormView detail = MobTrip.open("wtam_busitripdetail", pk, OperationStatus.VIEW);
        assertFalse(detail.invokeOperation("submit").isSuccess());
        assertEquals("tip:第2条出差信息请填写出差类型。", detail.getNotifications().get(0));

        // The type is restored in the model only, and submit stores it.
        detail.getModel().setValue("busitriptype", s.tripType.getPkValue(), 1);
        // This marks the seeded file version as not current and adds a current version with the
        // same boid. The assertion on v2 shows that submit rebinds attfilebasef7 to that newest
        // version.
        s.file.set("iscurrentversion", false);
        new HRBaseServiceHelper("wtp_attfilebase").saveOne(s.file);
        Object v2 = Seed.row("wtp_attfilebase", "boid", s.file.getPkValue(), "employee", s.employee.getPkValue(),
                "status", "C", "iscurrentversion", true).getPkValue();
        assertTrue(detail.invokeOperation("submit").isSuccess());
        assertTrue(detail.getConfirms().isEmpty());
        assertEquals(v2, bills.loadSingle(pk).getLong("attfilebasef7.id"));
        // A successful submit opens the success page. Its detailFormId points back to this detail
        // page, and the stored status becomes "B".
        FormView success = detail.lastShownForm();
        assertEquals("wtbs_mobsuccess", success.getFormId());
        assertEquals("wtam_busitripdetail", success.getFormShowParameter().getCustomParam("detailFormId"));
        assertEquals("B", bills.loadSingle(pk).getString("billstatus"));
        assertEquals("2026-12-25", bills.loadSingle(pk).getDynamicObjectCollection("entryentity").get(1).getString("startdatestr"));

        // Unsubmit reopens the detail page on the same bill with flagFromMyBill true and
        // flagWorkFlow false.
        assertTrue(detail.invokeOperation("unsubmit").isSuccess());
        FormView reopened = detail.lastShownForm();
        assertEquals("wtam_busitripdetail", reopened.getFormId());
        assertEquals(Boolean.TRUE, reopened.getFormShowParameter().getCustomParam("flagFromMyBill"));
        assertEquals(Boolean.FALSE, reopened.getFormShowParameter().getCustomParam("flagWorkFlow"));
        assertEquals(pk, reopened.getModel().getDataEntity().getPkValue());

        // Delete closes the page and removes the only stored bill, so the store is left empty.
        assertTrue(reopened.invokeOperation("delete").isSuccess());
        assertTrue(reopened.isClosed());
        assertTrue(Store.query("wtam_busitripbill").isEmpty());
    }
}
