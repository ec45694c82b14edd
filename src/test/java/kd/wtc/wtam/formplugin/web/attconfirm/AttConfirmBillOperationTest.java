/*
 * Tests the actions on a confirmation bill that was opened from a list: push, rollback and proxy
 * from the admin record list, and confirm from the employee's own bill list. Each test opens the
 * bill through a list so that the bill carries that list's page id. It then invokes an operation
 * and answers any confirmation box. Finally it checks the stored status through load, whether the
 * bill closed, and what reached the parent list, which is either a notification or a result form
 * with success and fail counts.
 */
package kd.wtc.wtam.formplugin.web.attconfirm;

import static kd.wtc.wtam.formplugin.web.attconfirm.AttConfirmData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.wtc.wtam.Seed;

class AttConfirmBillOperationTest {
    /**
     * Opens a record's bill through the admin list's viewdetail operation. The record's own key is
     * selected because that list's rows are the records themselves.
     */
    static FormView detail(ListView list, DynamicObject record) {
        list.selectRows(record.getPkValue());
        list.invokeOperation("viewdetail");
        return list.lastShownForm();
    }

    @Test
    void actionsAreCancelledWhenTheListPermissionChanged() { // ACBE-20
        AttConfirmData d = new AttConfirmData();
        DynamicObject r = day(d.s.file, GEN, "2026-03-02");
        FormView bill = detail(list("wtam_attconrecord"), r);
        // A user-org permission row is added after the bill opened. Even though it names the
        // record's own org, both push and rollback are expected to fail without showing a popup or
        // a confirmation box.
        Seed.row("perm_userorg", "user", 1L, "org", d.s.org.getPkValue());
        assertFalse(bill.invokeOperation("push").isSuccess());
        assertFalse(bill.invokeOperation("rollback").isSuccess());
        assertTrue(bill.getShownForms().isEmpty());
        assertTrue(bill.getConfirms().isEmpty());
    }

    @Test
    void pushFromTheBillNotifiesTheListAndCloses() { // ACBE-21, ACBE-22
        AttConfirmData d = new AttConfirmData();
        DynamicObject r = day(d.s.file, GEN, "2026-03-02");
        ListView list = list("wtam_attconrecord");
        FormView bill = detail(list, r);
        // Push from a bill opens the push popup instead of pushing at once.
        bill.invokeOperation("push");
        FormView push = bill.lastShownForm();
        // The selected ids arrive as an array text holding the one record key; a record with key
        // 42 gives "[42]".
        assertEquals("[" + r.getPkValue() + "]", push.getFormShowParameter().getCustomParam("selectedRowIds"));
        // The list's page id is passed through the bill to the popup so that the result is
        // reported to the list, not to the closing bill.
        assertEquals(list.getPageId(), push.getFormShowParameter().getCustomParam("confirmListPageId"));
        // Confirming the popup moves the record from GEN to SEND, closes the bill and posts the
        // success text as the list's first notification.
        push.click("btnok");
        assertEquals(SEND, load("wtam_attconrecord", r).getString("status"));
        assertTrue(bill.isClosed());
        assertEquals("success:操作成功。", list.getNotifications().get(0));
    }

    @Test
    void rollbackAndProxyFromTheBillReturnTheResultToTheList() { // ACBE-23, ACBE-24
        AttConfirmData d = new AttConfirmData();
        DynamicObject r1 = day(d.s.file, SEND, "2026-03-02");
        DynamicObject r2 = day(d.s.file, CONFIRM, "2026-03-03");
        ListView list = list("wtam_attconrecord");
        FormView bill = detail(list, r1);
        // Rollback asks first. answerOk accepts, the bill closes, and the result form then appears
        // on the list rather than on the bill.
        bill.invokeOperation("rollback");
        bill.answerOk();
        assertTrue(bill.isClosed());
        assertEquals(REVOKE, load("wtam_attconrecord", r1).getString("status"));
        // One revoked record gives a successnum of 1 on the list's result form.
        assertEquals("1", ((Label) list.lastShownForm().getControl("successnum")).getText());
        FormView bill2 = detail(list, r2);
        // r2 is already CONFIRM, so proxy is expected to report one failure, with the fail caption
        // set.
        bill2.invokeOperation("proxy");
        bill2.answerOk();
        assertTrue(bill2.isClosed());
        FormView result = list.lastShownForm();
        assertEquals("1", ((Label) result.getControl("failnum")).getText());
        assertEquals("失败条数：", ((Label) result.getControl("failnametxt")).getText());
    }

    @Test
    void employeeConfirmsFromTheirList() { // ACBE-25
        AttConfirmData d = new AttConfirmData();
        DynamicObject r = day(d.s.file, SEND, "2026-03-02");
        // A second sent record is used to check that confirm rechecks the status while its bill is
        // already open.
        DynamicObject stale = day(d.s.file, SEND, "2026-03-03");
        // Stores a daily late value of 2 on the first record's day. After confirming, the bill's
        // first entry row shows "2".
        daily(d.s.file, "2026-03-02", "late", 2);
        DynamicObject row = Seed.row("wtam_attconfirmbill", "attconrecord", r.getPkValue());
        DynamicObject staleRow = Seed.row("wtam_attconfirmbill", "attconrecord", stale.getPkValue());
        ListView list = list("wtam_attconfirmbill");
        list.selectRows(row.getPkValue());
        list.invokeOperation("view_detail");
        FormView bill = list.lastShownForm();
        // Confirm on a SEND record stores CONFIRM, updates the status label and hides the confirm
        // button.
        bill.invokeOperation("confirm");
        DynamicObject record = load("wtam_attconrecord", r);
        assertEquals(CONFIRM, record.getString("status"));
        assertEquals("已确认", ((Label) bill.getControl("status")).getText());
        assertFalse(bill.isVisible("confirm"));
        assertEquals("2", bill.getModel().getEntryEntity("entryentity").get(0).getString("value"));
        list.selectRows(staleRow.getPkValue());
        list.invokeOperation("view_detail");
        FormView staleBill = list.lastShownForm();
        // The stored status is changed while the bill stays open. Confirm is then refused with a
        // tip, so the check uses the stored status, not the one the form shows.
        AttConfirmBillEditTest.save(stale, "status", REVOKE);
        staleBill.invokeOperation("confirm");
        assertEquals("tip:考勤确认单当前状态不允许该操作。", staleBill.getNotifications().get(0));
        AttConfirmBillEditTest.save(stale, "status", GEN); // not sent: the employee can't confirm it
        // Only the stored status is asserted for this case; no notification text is checked.
        staleBill.invokeOperation("confirm");
        assertEquals(GEN, load("wtam_attconrecord", stale).getString("status"));
    }
}
