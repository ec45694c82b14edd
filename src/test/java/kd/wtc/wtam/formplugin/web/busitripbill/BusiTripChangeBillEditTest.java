/*
 * Tests the change bill edit page opened from a stored trip bill. They check how it copies its
 * parent and the parent's attachments, how it locks the parent per user, and how it takes over a
 * newer attendance file version and archive periods. They also check cancelling and restoring rows
 * and the "not travelling" treatment. change() reproduces the user's path of opening the stored
 * bill and running "change", and returns whatever page that shows. rows() and time() read the
 * entry rows of any page, so the tests can compare entries and trip times the same way for new and
 * reopened change bills.
 */
package kd.wtc.wtam.formplugin.web.busitripbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtam.Seed;

class BusiTripChangeBillEditTest {

    /** The user opens the stored bill and runs "change": the change page it opened. */
    static FormView change(DynamicObject bill) {
        // The change operation runs on the stored bill's page, so the returned page is the form it
        // opened, or a page that did not open when the parent is locked.
        FormView view = Host.openBill("wtam_busitripbill", bill.getPkValue());
        view.invokeOperation("change");
        return view.lastShownForm();
    }

    static DynamicObjectCollection rows(FormView view) {
        return view.getModel().getEntryEntity("entryentity");
    }

    static BigDecimal time(FormView view, int row) {
        // stripTrailingZeros makes a stored 2.00 equal new BigDecimal(2) under BigDecimal.equals,
        // which also compares scale.
        return rows(view).get(row).getBigDecimal("triptime").stripTrailingZeros();
    }

    @Test
    void newChangeBillIsFilledFromItsParentWhichItLocks() { // BTCE-1, BTCE-2, BTCE-3, BTCE-4, BTCE-8, BTCE-9
        Seed s = Seed.standard();
        // The parent has one 2-day trip from 12-21. The change row ends 12-22, points at the
        // parent row through entryparentid, and caches "2.00" as triptime0.
        DynamicObject parent = BusiTripBillEditTest.savedBill(s, "wtam_busitripbill", "2026-12-21");
        Seed.row("bos_attachment", "finterid", parent.getPkValue().toString(), "fbilltype", "wtam_busitripbill", "fattachmentname", "ticket.pdf");
        FormView change = change(parent);
        assertTrue(change.isOpened());
        DynamicObject bill = change.getModel().getDataEntity();
        assertEquals(parent.getPkValue(), bill.getLong("parent"));
        assertEquals(s.employee.getPkValue(), bill.getDynamicObject("employee").getPkValue());
        DynamicObject row = rows(change).get(0);
        DynamicObject parentRow = parent.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(parentRow.getPkValue(), row.getLong("entryparentid"));
        assertEquals(Seed.date("2026-12-22"), row.getDate("enddate"));
        assertEquals("2.00", change.getPageCache().get("triptime0"));
        // The parent's attachment is copied to the change bill's id with fbilltype switched to
        // wtam_busibillchange and the file name kept.
        DynamicObject[] copies = new kd.hr.hbp.business.servicehelper.HRBaseServiceHelper("bos_attachment")
                .query("", new QFilter("finterid", "=", bill.getPkValue().toString()).toArray());
        assertEquals(1, copies.length);
        assertEquals("wtam_busibillchange", copies[0].getString("fbilltype"));
        assertEquals("ticket.pdf", copies[0].getString("fattachmentname"));
        // The chain list is shown in the "trip" target of the change page and holds only the
        // parent.
        ListView chain = (ListView) change.getShownForms().get(0);
        assertEquals("wtbs_rimlesslist", chain.getFormId());
        assertEquals("trip", chain.getFormShowParameter().getOpenStyle().getTargetKey());
        assertEquals(1, chain.getRows().size());
        assertEquals(parent.getPkValue(), chain.getRows().get(0).getPkValue());

        // While user 1 has the change page open, user 2 gets a page that is not opened and a tip
        // that the bill is being used by another user. After user 1 closes the page, user 2 can
        // open a change. A new change bill with no parent also opens.
        RequestContext.get().setCurrUserId(2L);
        FormView second = change(parent);
        assertFalse(second.isOpened());
        assertEquals("tip:单据正在被其他用户操作，请稍后再试。", second.getNotifications().get(0));
        RequestContext.get().setCurrUserId(1L);
        change.close();
        RequestContext.get().setCurrUserId(2L);
        assertTrue(change(parent).isOpened());
        assertTrue(Host.openNew("wtam_busibillchange").isOpened()); // no parent to list
    }

    @Test
    void newerFileVersionAndArchivedPeriodsAreTakenOver() { // BTCE-5, BTCE-6
        Seed s = Seed.standard();
        DynamicObject parent = BusiTripBillEditTest.savedBill(s, "wtam_busitripbill", "2026-12-21");
        // The seeded file is marked not current and a current version "AF-E001-2" is stored. An
        // archive period ending 12-21 cuts the 12-21 to 12-22 trip.
        s.file.set("iscurrentversion", false);
        new kd.hr.hbp.business.servicehelper.HRBaseServiceHelper("wtp_attfilebase").saveOne(s.file);
        DynamicObject version = Seed.row("wtp_attfilebase", "boid", s.file.getPkValue(), "number", "AF-E001-2",
                "employee", s.employee.getPkValue(), "org", s.org.getPkValue(), "iscurrentversion", true, "status", "C",
                "startdate", Seed.date("2020-01-01"), "enddate", Seed.date("2999-12-31"));
        Seed.row("wtp_archiveperiod", "attfile", s.file.getPkValue(), "startdate", Seed.date("2026-12-01"), "enddate", Seed.date("2026-12-21"));
        FormView change = change(parent);
        // The change takes the current file version and reports it. The trip is split into 12-21
        // and 12-22 rows of 1 day each, both pointing at the same parent row.
        assertEquals(version.getPkValue(), change.getModel().getDataEntity().getDynamicObject("attfilebasef7").getPkValue());
        assertTrue(change.getNotifications().contains("tip:考勤档案已变更，已更新为当前版本“AF-E001-2”。"));
        assertEquals(2, rows(change).size());
        assertEquals(Seed.date("2026-12-21"), rows(change).get(0).getDate("enddate"));
        assertEquals(Seed.date("2026-12-22"), rows(change).get(1).getDate("startdate"));
        assertEquals(rows(change).get(0).getLong("entryparentid"), rows(change).get(1).getLong("entryparentid"));
        assertEquals(BigDecimal.ONE, time(change, 0));
        assertEquals(BigDecimal.ONE, time(change, 1));
        assertEquals("0", change.getModel().getValue("billstyle"));
        assertTrue(change.getNotifications().contains("tip:第1行出差时段跨越考勤归档期间，已按归档期间拆分。"));
    }

    @Test
    void reopenedChangeBillRebuildsItsParentMapAndSplitsOnBind() { // BTCE-7, BTCE-6, BTCE-2 (S9)
        Seed s = Seed.standard();
        DynamicObject parent = BusiTripBillEditTest.savedBill(s, "wtam_busitripbill", "2026-12-21");
        FormView change = change(parent);
        // The change is saved and closed before the archive period exists, so the split below
        // happens when the saved bill is loaded.
        Object id = change.invokeOperation("save").getSuccessPkIds().get(0);
        change.close();
        Seed.row("wtp_archiveperiod", "attfile", s.file.getPkValue(), "startdate", Seed.date("2026-12-01"), "enddate", Seed.date("2026-12-21"));
        // User 2 opens, and so locks, another change of the same parent. User 1 can still open the
        // saved change.
        RequestContext.get().setCurrUserId(2L);
        FormView locker = change(parent);
        assertTrue(locker.isOpened());
        RequestContext.get().setCurrUserId(1L);
        FormView saved = Host.openBill("wtam_busibillchange", id);
        // The reopened change rebuilds its parent map in the custom parameter "wtam_busitripbill"
        // and splits its row into two, and its chain list shows two rows.
        Map<?, ?> map = (Map<?, ?>) saved.getFormShowParameter().getCustomParam("wtam_busitripbill");
        assertEquals(parent.getPkValue(), map.get("parent"));
        assertEquals("0", saved.getModel().getValue("treatmethodgroup"));
        assertEquals(2, rows(saved).size());
        assertEquals(2, ((ListView) saved.getShownForms().get(0)).getRows().size());
        saved.close();
        // User 2's page is still open, so user 3 is still refused.
        RequestContext.get().setCurrUserId(3L);
        assertFalse(change(parent).isOpened());
    }

    @Test
    void rowsAreCancelledRestoredAndTheirHistoryShown() { // BTCE-10, BTCE-11, BTCE-12, BTCE-13
        Seed s = Seed.standard();
        // Two 2-day trips give a 4-day total.
        DynamicObject parent = BusiTripBillEditTest.savedBill(s, "wtam_busitripbill", "2026-12-21", "2026-12-25");
        FormView change = change(parent);
        assertTrue(change.isVisible("cancelentry"));
        assertFalse(change.isVisible("revokecancelentry"));
        change.selectRows("entryentity", 0);
        // The change detail form gets the parent bill id and the selected row's id.
        change.invokeOperation("changeddetail");
        FormView detail = change.lastShownForm();
        assertEquals("wtbs_showchangedetail", detail.getFormId());
        assertEquals(parent.getPkValue(), detail.getFormShowParameter().getCustomParam("parentid"));
        assertEquals(rows(change).get(0).getPkValue(), detail.getFormShowParameter().getCustomParam("entryid"));
        // Cancelling the row sets its time to 0 and its text to "0.00天". The summary counts 2 rows
        // but 2 days, and the restore button appears. Restoring gives the row back its 2 days and
        // the 4-day total.
        change.invokeOperation("cancelentry");
        assertTrue(rows(change).get(0).getBoolean("cancelstatus"));
        assertEquals(BigDecimal.ZERO, time(change, 0));
        assertEquals("0.00天", rows(change).get(0).getString("strapplytime"));
        assertEquals("共2条出差信息，合计2天", BusiTripBillEditTest.text(change, "sumstr"));
        assertTrue(change.isVisible("revokecancelentry"));
        change.invokeOperation("revokecancelentry");
        assertFalse(rows(change).get(0).getBoolean("cancelstatus"));
        assertEquals(new BigDecimal(2), time(change, 0));
        assertEquals("共2条出差信息，合计4天", BusiTripBillEditTest.text(change, "sumstr"));
        assertFalse(change.isVisible("revokecancelentry"));

        // A ledger row on the parent's second entry makes cancelling that row fail with a tip, and
        // the row stays uncancelled.
        Seed.row("wtam_busitripledger", "entryid", parent.getDynamicObjectCollection("entryentity").get(1).getPkValue());
        change.selectRows("entryentity", 1);
        assertFalse(change.invokeOperation("cancelentry").isSuccess());
        assertFalse(rows(change).get(1).getBoolean("cancelstatus"));
        assertTrue(change.getNotifications().contains("tip:出差信息已落入台账，不允许操作。"));
    }

    @Test
    void notTravellingZeroesTheRowsAfterAConfirmWhenRowsChanged() { // BTCE-14, BTCE-15, BTCE-16, BTCE-17
        Seed s = Seed.standard();
        DynamicObject parent = BusiTripBillEditTest.savedBill(s, "wtam_busitripbill", "2026-12-21");
        FormView change = change(parent);
        // Treatment "1" sets isnottrip and zeros the row time; "0" brings back the 2 days.
        change.getModel().setValue("treatmethodgroup", "1");
        assertTrue(change.getModel().getDataEntity().getBoolean("isnottrip"));
        assertEquals(BigDecimal.ZERO, time(change, 0));
        change.getModel().setValue("treatmethodgroup", "0");
        assertFalse(change.getModel().getDataEntity().getBoolean("isnottrip"));
        assertEquals(new BigDecimal(2), time(change, 0));

        change.selectRows("entryentity", 0);
        change.invokeOperation("cancelentry");
        // Once a row was cancelled, changing the treatment asks to confirm clearing the operation
        // records. Cancel puts the value back to "0". OK sets isnottrip, clears the row's cancel
        // flag and zeros its time.
        change.getModel().setValue("treatmethodgroup", "1");
        assertEquals("更改变更处理方式，会清空操作记录，是否继续", change.getConfirms().get(0).message);
        change.answer(MessageBoxResult.Cancel);
        assertEquals("0", change.getModel().getValue("treatmethodgroup"));
        assertFalse(change.getModel().getDataEntity().getBoolean("isnottrip"));
        change.getModel().setValue("treatmethodgroup", "1");
        change.answerOk();
        assertTrue(change.getModel().getDataEntity().getBoolean("isnottrip"));
        assertFalse(rows(change).get(0).getBoolean("cancelstatus"));
        assertEquals(BigDecimal.ZERO, time(change, 0));

        // The entity and the property ordinal are captured before close so the check can run on
        // the page's data after it is closed.
        DynamicObject bill = change.getModel().getDataEntity();
        int ordinal = bill.getDataEntityType().getProperties().get("isnottrip").getOrdinal();
        change.close();
        assertFalse(bill.getDataEntityState().isBizChanged(ordinal));
    }

    @Test
    void rowsInTheLedgerKeepTheBillTravelling() { // BTCE-14
        Seed s = Seed.standard();
        DynamicObject parent = BusiTripBillEditTest.savedBill(s, "wtam_busitripbill", "2026-12-21");
        // A ledger row on the only trip entry makes treatment "1" revert to "0" with a tip, and
        // the row keeps its 2 days.
        Seed.row("wtam_busitripledger", "entryid", parent.getDynamicObjectCollection("entryentity").get(0).getPkValue());
        FormView change = change(parent);
        change.getModel().setValue("treatmethodgroup", "1");
        assertEquals("0", change.getModel().getValue("treatmethodgroup"));
        assertFalse(change.getModel().getDataEntity().getBoolean("isnottrip"));
        assertEquals(new BigDecimal(2), time(change, 0));
        assertTrue(change.getNotifications().contains("tip:出差信息已落入台账，不允许操作。"));
    }
}
