/*
 * Tests the employee's own confirmation bill list. Each test seeds data through AttConfirmData,
 * wraps confirmation records in wtam_attconfirmbill rows with bill, and opens the list through the
 * shared list helper. It then checks the visible rows, cell texts, filter combo items, the detail
 * form that opens and any notifications. Records of file2 and a user switch serve as the negative
 * cases, so only the standard file's own bills are expected.
 */
package kd.wtc.wtam.formplugin.web.attconfirm;

import static kd.wtc.wtam.formplugin.web.attconfirm.AttConfirmData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.wtc.wtam.Seed;

class AttConfirmBillListTest {
    /**
     * Links a new bill row to the record through its attconrecord field, which holds the record's
     * primary key. The list shows the returned bill row's key, not the record's key.
     */
    static DynamicObject bill(DynamicObject record) {
        return Seed.row("wtam_attconfirmbill", "attconrecord", record.getPkValue());
    }

    @Test
    void employeeSeesOwnBillsInEmployeeStatuses() { // ACBL-1, ACBL-4, ACBL-5, ACBL-6, ACBL-7
        AttConfirmData d = new AttConfirmData();
        // Five bills are seeded, four of them on the standard file. Only the sent one and the
        // invalid-but-confirmed one are expected in the list, so the revoked record, the discarded
        // record and the other employee's record must all be filtered out.
        DynamicObject sent = bill(day(d.s.file, SEND, "2026-03-02"));
        bill(day(d.s.file, REVOKE, "2026-03-03"));
        bill(record(d.s.file, BY_DATE, CONFIRM, DISCARD, "2026-03-04", "2026-03-04", 0L, null));
        DynamicObject invalid = bill(record(d.s.file, BY_DATE, CONFIRM, INVALID, "2026-03-05", "2026-03-05", 0L, null));
        bill(day(d.file2, SEND, "2026-03-02"));
        ListView list = list("wtam_attconfirmbill");
        assertEquals(2, list.getRows().size());
        // Row order is asserted: the sent bill comes first and the invalid one second.
        assertEquals(sent.getPkValue(), list.getRows().get(0).getPkValue());
        assertEquals(invalid.getPkValue(), list.getRows().get(1).getPkValue());
        assertEquals("待确认", list.getCell(0, "attconrecord.status"));
        assertEquals("生效", list.getCell(0, "attconrecord.datastatus"));
        assertEquals("已失效", list.getCell(1, "attconrecord.datastatus"));
        // Flattens the first scheme filter column's combo items into value plus caption. Only the
        // codes A, B and C (SEND, CONFIRM, NOT_CONFIRM) may appear, so GEN and REVOKE are never
        // offered to employees.
        List<String> status = ((SchemeFilterColumn) list.getFilterInit().getSchemeFilterColumns().get(0)).getComboItems().stream()
                .map(i -> i.getValue() + i.getCaption()).collect(Collectors.toList());
        assertEquals("[A待确认, B已确认, C逾期未确认]", status.toString());
        assertEquals(2, ((SchemeFilterColumn) list.getFilterInit().getSchemeFilterColumns().get(1)).getComboItems().size());
    }

    @Test
    void viewDetailOpensTheRecordAndRefreshesOnClose() { // ACBL-2, ACBL-3
        AttConfirmData d = new AttConfirmData();
        DynamicObject record = day(d.s.file, SEND, "2026-03-02");
        DynamicObject row = bill(record);
        // The attfile custom parameter is passed so that the list can forward it to the detail
        // form, as asserted below.
        ListView list = list("wtam_attconfirmbill", "attfile", d.s.file.getPkValue());
        list.selectRows(row.getPkValue());
        // On this list the operation key is view_detail, with an underscore; the record list uses
        // viewdetail.
        list.invokeOperation("view_detail");
        FormView detail = list.lastShownForm();
        // The detail form receives the record's key under attConfirmBillId, not the bill row's
        // key.
        assertEquals(record.getPkValue(), detail.getFormShowParameter().getCustomParam("attConfirmBillId"));
        assertEquals("personhome", detail.getFormShowParameter().getCustomParam("source"));
        assertEquals(d.s.file.getPkValue(), detail.getFormShowParameter().getCustomParam("attfile"));
        // A second bill is added while the detail is open. It must appear after the close, which
        // shows that closing the detail refreshes the list.
        bill(day(d.s.file, SEND, "2026-03-03"));
        detail.close();
        assertEquals(2, list.getRows().size());
    }

    @Test
    void listIsRefusedToAUserWithoutAttendanceFile() { // ACBL-8
        new AttConfirmData();
        // Switches to user 3, who has no attendance file in the seeded data. Opening is then
        // refused with a tip notification instead of showing an empty list.
        RequestContext.get().setCurrUserId(3L);
        ListView list = list("wtam_attconfirmbill");
        assertFalse(list.isOpened());
        assertTrue(list.getNotifications().get(0).startsWith("tip:"));
    }
}
