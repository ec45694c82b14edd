/*
 * Tests the single-style self trip bill, where the trip row is edited in an embedded child page
 * whose page id the bill keeps in its page cache. Helpers turn the single-style system parameter
 * on and open a new bill with a file picked, reopen a stored bill in a given status, and resolve
 * the current child page. Each test then drives the bill and its child through saving, reopening,
 * the change operation and closing. The bill replaces its child page on several events, so tests
 * fetch it again through child(bill) after each such step instead of keeping an old reference.
 */
package kd.wtc.wtam.formplugin.web.busitripbill;

import static kd.wtc.wtam.formplugin.web.busitripbill.BusiTripBillEditTest.range;
import static kd.wtc.wtam.formplugin.web.busitripbill.BusiTripBillEditTest.savedBill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtam.Seed;

class BusiTripStylePluginTest {
    /**
     * Page-cache key under which the bill keeps the page id of its current child page.
     */
    static final String CHILD = "CACHE_SINGLE_FLEX_PAGE_ID";

    /** A new self bill in the single style with its file picked. */
    static FormView singleBill(Seed s) {
        Seed.row("wtbs_billsysparam", "singlestyle", true);
        FormView bill = Host.openNew("wtam_busitripselfbill");
        bill.getModel().setValue("attfilebasef7", s.file.getPkValue());
        return bill;
    }

    static FormView child(FormView bill) {
        // Looks the page up again on every call, because a reference taken earlier may point to a
        // child the bill has since closed and replaced.
        return Host.page(bill.getPageCache().get(CHILD));
    }

    /**
     * Opening the same stored pk in VIEW or in EDIT lets a test compare the two paths, for example
     * the force_close cache value, which is "1" in VIEW and "0" in EDIT.
     */
    static FormView open(Object pk, OperationStatus status) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("wtam_busitripselfbill");
        parameter.setPkId(pk);
        parameter.setStatus(status);
        return Host.open(parameter);
    }

    @Test
    void singleStyleBillSavesTheTripOfItsChildPage() { // BTSP-1, BTSP-3, BTSP-4, BTSP-6, BTSP-7
        Seed s = Seed.standard();
        assertEquals("", Host.openNew("wtam_busitripselfbill").getModel().getValue("billstyle"));
        FormView bill = singleBill(s);
        assertEquals("1", bill.getModel().getValue("billstyle"));
        FormView child = child(bill);
        assertEquals("wtam_singlebusitripinfo", child.getFormId());
        assertEquals(s.file.getPkValue(), child.getModel().getValue("attfile"));
        assertEquals(Boolean.TRUE, child.getFormShowParameter().getCustomParam("singleStyle"));
        child.getModel().setValue("busitriptype", s.tripType.getPkValue());
        // With only the trip type set, confirming leaves the child open, and the bill's save fails
        // with the date-range tip and stores nothing, so the dates are required before a save.
        child.click("btnok");
        assertFalse(child.isClosed());
        assertFalse(bill.invokeOperation("save").isSuccess());
        assertTrue(bill.getNotifications().contains("tip:请填写日期范围。"));
        assertTrue(Store.query("wtam_busitripbill").isEmpty());
        // Once the child has a range from 21 to 22 December, the save succeeds and the stored row
        // gets end date 22 December and a trip time of 2.
        range(child, 2, 2, "2026-12-21", "2026-12-22");
        assertTrue(bill.invokeOperation("save").isSuccess());
        DynamicObject saved = Store.load("wtam_busitripbill", bill.getModel().getDataEntity().getPkValue());
        DynamicObject row = saved.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(Seed.date("2026-12-22"), row.getDate("enddate"));
        // compareTo is used because BigDecimal.equals also compares scale, so 2 and 2.00 would not
        // be equal.
        assertEquals(0, new BigDecimal(2).compareTo(row.getBigDecimal("triptime")));
        // A successful save rebuilds the child: the new page has another page id and opens in
        // EDIT, and the old page is closed.
        assertNotEquals(child.getPageId(), child(bill).getPageId());
        assertTrue(child.isClosed());
        assertEquals(OperationStatus.EDIT, child(bill).getFormShowParameter().getStatus());
        DynamicObject colleague = Seed.row("hrpi_employee", "number", "E002", "name", "Li Si");
        FormView before = child(bill);
        DynamicObject file = Seed.file(colleague, s.org, "E002");
        // Switching the bill to another person's file clears the bill's entry rows, closes the old
        // child and opens a new one bound to the new file with no start date.
        bill.getModel().setValue("attfilebasef7", file.getPkValue());
        assertTrue(bill.getModel().getEntryEntity("entryentity").isEmpty());
        assertTrue(before.isClosed());
        assertEquals(file.getPkValue(), child(bill).getModel().getValue("attfile"));
        assertNull(child(bill).getModel().getValue("startdate"));
    }

    /** A stored self bill in the single style. */
    static DynamicObject savedSingle(Seed s) {
        // The stored bill is given billstyle "1" and saved again, so that reopening it takes the
        // single-style path.
        DynamicObject stored = savedBill(s, "wtam_busitripselfbill", "2026-12-21");
        stored.set("billstyle", "1");
        new HRBaseServiceHelper("wtam_busitripselfbill").saveOne(stored);
        return stored;
    }

    @Test
    void savedSingleBillShowsItsTripAndLocksItWhenNotTravelling() { // BTSP-2, BTSP-3, BTSP-5
        Seed s = Seed.standard();
        DynamicObject stored = savedSingle(s);
        assertEquals("1", open(stored.getPkValue(), OperationStatus.VIEW).getPageCache().get("force_close"));
        FormView bill = open(stored.getPkValue(), OperationStatus.EDIT);
        assertEquals("0", bill.getPageCache().get("force_close"));
        FormView child = child(bill);
        assertEquals(Seed.date("2026-12-21"), child.getModel().getValue("startdate"));
        // The child reloads the stored row: its start date, and rowindex 1.
        assertEquals(1, child.getModel().getValue("rowindex"));
        // Setting treatmethodgroup to "1" replaces the child with a VIEW page whose trip type and
        // time range are disabled.
        bill.getModel().setValue("treatmethodgroup", "1");
        FormView locked = child(bill);
        assertEquals(OperationStatus.VIEW, locked.getFormShowParameter().getStatus());
        assertFalse(locked.isEnabled("busitriptype") || locked.isEnabled("wtctimerange"));
        bill.getModel().setValue("treatmethodgroup", "0");
        // The assertions use the same locked reference, so setting "0" turns that page back to
        // EDIT in place instead of building a new child.
        assertEquals(OperationStatus.EDIT, locked.getFormShowParameter().getStatus());
        assertTrue(locked.isEnabled("busitriptype"));
        // The applied time is shown with two decimals and a unit suffix: "2.00天" for the two-day
        // trip.
        assertEquals("2.00天", locked.getModel().getValue("strapplytime"));
    }

    @Test
    void changeOfASingleSelfBillShowsItsTripAndLocksItWhenNotTravelling() { // BTSP-3, BTSP-5 on change bills
        Seed s = Seed.standard();
        FormView bill = open(savedSingle(s).getPkValue(), OperationStatus.VIEW);
        // The change operation opens a change form, and its child loads the start date of the
        // original bill; the same locking through treatmethodgroup applies there.
        bill.invokeOperation("change");
        FormView change = bill.lastShownForm();
        assertEquals("wtam_busiselfbillchange", change.getFormId());
        assertEquals(Seed.date("2026-12-21"), child(change).getModel().getValue("startdate"));
        change.getModel().setValue("treatmethodgroup", "1");
        FormView locked = child(change);
        assertFalse(locked.isEnabled("busitriptype"));
        change.getModel().setValue("treatmethodgroup", "0");
        assertTrue(locked.isEnabled("busitriptype"));
        assertEquals("2.00天", locked.getModel().getValue("strapplytime"));
    }

    @Test
    void leavingWithUnsavedTripInfoAsksFirst() { // BTSP-8, BTSP-9
        Seed s = Seed.standard();
        FormView bill = singleBill(s);
        child(bill).getModel().setValue("busitriptype", s.tripType.getPkValue());
        // The failed save leaves the bill with unsaved changes, so the close that follows raises
        // the "back" confirm instead of closing.
        assertFalse(bill.invokeOperation("save").isSuccess()); // no dates yet
        bill.close();
        assertFalse(bill.isClosed());
        assertEquals("back", bill.getConfirms().get(0).callBackId);
        assertTrue(bill.getConfirms().get(0).message.startsWith("检测到您有更改内容，是否不保存直接退出？"));
        // Answering Cancel keeps the bill open; only a second close answered with OK closes it.
        bill.answer(kd.bos.form.MessageBoxResult.Cancel);
        assertFalse(bill.isClosed());
        bill.close();
        bill.answerOk();
        assertTrue(bill.isClosed());
    }
}
