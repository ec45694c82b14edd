/*
 * Tests the admin confirmation record list wtam_attconrecord. It covers the rows shown under org
 * permissions and the centerIds parameter, the default status filter, and the file-version
 * hyperlink. It also covers the gen, viewdetail, rollback, proxy and push operations with their
 * popups and result pages. Each scenario opens a new list through the list helper, selects records
 * by key and answers any confirmation box. It then reloads rows through load or Store to check
 * stored statuses. Closing a child form refreshes the list, which lets tests see rows that were
 * added while the child was open.
 */
package kd.wtc.wtam.formplugin.web.attconfirm;

import static kd.wtc.wtam.formplugin.web.attconfirm.AttConfirmData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.wtc.wtam.Seed;

class AttConfirmRecordListTest {
    @Test
    void listKeepsPermittedOrgsAndRequestedRecordsWithoutFilterDefaults() { // ACRL-1, ACRL-2, ACRL-3
        AttConfirmData d = new AttConfirmData();
        DynamicObject r1 = day(d.s.file, GEN, "2026-03-02");
        DynamicObject r2 = day(d.file2, GEN, "2026-03-02");
        DynamicObject r3 = day(d.file2, GEN, "2026-03-03");
        // With no permission rows, all three records across both orgs are visible.
        assertEquals(3, list("wtam_attconrecord").getRows().size());
        // The first common filter defaults to "D", the GEN status.
        assertEquals("D", list("wtam_attconrecord").getFilterInit().getCommonFilterColumns().get(0).getDefaultValues().get(0));
        // An org2 permission hides the standard file's record and leaves file2's two records.
        Seed.row("perm_userorg", "user", 1L, "org", d.org2.getPkValue());
        ListView byOrg = list("wtam_attconrecord");
        assertEquals(2, byOrg.getRows().size());
        assertTrue(byOrg.getRows().stream().noneMatch(r -> r.getPkValue().equals(r1.getPkValue())));
        // centerIds is a JSON array of record keys. The list then shows only those rows and drops
        // the status filter default.
        ListView requested = list("wtam_attconrecord", "centerIds", JSON.toJSONString(Collections.singleton(r3.getPkValue())));
        assertEquals(1, requested.getRows().size());
        assertEquals(r3.getPkValue(), requested.getRows().get(0).getPkValue());
        assertTrue(requested.getFilterInit().getCommonFilterColumns().get(0).getDefaultValues().isEmpty());
        assertTrue(r2.getPkValue() != null);
    }

    @Test
    void fileLinkOpensTheFileVersionInsteadOfTheRecord() { // ACRL-4
        AttConfirmData d = new AttConfirmData();
        DynamicObject r = day(d.s.file, GEN, "2026-03-02");
        day(d.file2, GEN, "2026-03-02");
        ListView list = list("wtam_attconrecord");
        list.selectRows(r.getPkValue());
        list.hyperLinkClick("attfileversion_textname", 1); // the clicked row's file, not the selected row's
        // Exactly one form opens, so the link does not also open the selected record.
        assertEquals(1, list.getShownForms().size());
        FormView file = list.lastShownForm();
        assertEquals("wtp_attfilebase", file.getFormId());
        assertEquals("E002", file.getModel().getDataEntity().getString("personnum"));
    }

    @Test
    void genAndViewDetailOpenTheirPopups() { // ACRL-5, ACRL-9
        AttConfirmData d = new AttConfirmData();
        DynamicObject r = day(d.s.file, GEN, "2026-03-02");
        ListView list = list("wtam_attconrecord");
        list.invokeOperation("gen");
        assertEquals("wtam_attconfirmrecordgen", list.lastShownForm().getFormId());
        // gen opens the generation popup as a modal form.
        assertEquals(ShowType.Modal, list.lastShownForm().getFormShowParameter().getOpenStyle().getShowType());
        list.selectRows(r.getPkValue());
        list.invokeOperation("viewdetail");
        FormView bill = list.lastShownForm();
        assertEquals("wtam_attconfirmbill", bill.getFormId());
        // The admin entry point sends source "detail", while the employee bill list sends
        // "personhome". The record key and the list page id are passed along with it.
        assertEquals("detail", bill.getFormShowParameter().getCustomParam("source"));
        assertEquals(r.getPkValue(), bill.getFormShowParameter().getCustomParam("attConfirmBillId"));
        assertEquals(list.getPageId(), bill.getFormShowParameter().getCustomParam("confirmListPageId"));
    }

    @Test
    void rollbackAfterYesRevokesAndShowsTheResult() { // ACRL-6, ACRL-10
        AttConfirmData d = new AttConfirmData();
        DynamicObject sent = day(d.s.file, SEND, "2026-03-02");
        DynamicObject revoked = day(d.file2, REVOKE, "2026-03-02");
        ListView list = list("wtam_attconrecord");
        list.selectRows(sent.getPkValue(), revoked.getPkValue());
        list.invokeOperation("rollback");
        // Answering No cancels the rollback, so the sent record stays SEND.
        list.answer(kd.bos.form.MessageBoxResult.No);
        assertEquals(SEND, load("wtam_attconrecord", sent).getString("status"));
        list.invokeOperation("rollback");
        // After Yes, the sent record is revoked and the already revoked one fails, giving 1
        // success and 1 failure.
        list.answerOk();
        assertEquals(REVOKE, load("wtam_attconrecord", sent).getString("status"));
        // The list row itself shows REVOKE, which proves the list refreshed after the operation.
        assertEquals(REVOKE, list.getRows().stream().filter(x -> x.getPkValue().equals(sent.getPkValue())).findAny().get().getString("status"));
        FormView result = list.lastShownForm();
        assertEquals("wtam_attconopresult", result.getFormId());
        assertEquals("1", ((Label) result.getControl("successnum")).getText());
        assertEquals("1", ((Label) result.getControl("failnum")).getText());
        // Closing the result page opens nothing more on the list, so the shown form count stays
        // the same.
        int shown = list.getShownForms().size();
        result.close();
        assertEquals(shown, list.getShownForms().size());
    }

    @Test
    void proxyConfirmsAndKeepsTheConfirmedBill() { // ACRL-7
        AttConfirmData d = new AttConfirmData();
        DynamicObject r = day(d.s.file, GEN, "2026-03-02");
        // The day's late value of 2 is expected to be copied into the bill's first entry row when
        // proxy confirms.
        daily(d.s.file, "2026-03-02", "late", 2);
        ListView list = list("wtam_attconrecord");
        list.selectRows(r.getPkValue());
        list.invokeOperation("proxy");
        // Proxy works directly on a GEN record: it stores CONFIRM, sets a confirm time and reports
        // 1 success.
        list.answerOk();
        DynamicObject record = load("wtam_attconrecord", r);
        assertEquals(CONFIRM, record.getString("status"));
        assertTrue(record.getDate("confirmtime") != null);
        // The bill is found through its attconrecord link, because its own key is not known to the
        // test.
        DynamicObject bill = new kd.hr.hbp.business.servicehelper.HRBaseServiceHelper("wtam_attconfirmbill")
                .loadDynamicObject(new kd.bos.orm.query.QFilter("attconrecord", "=", r.getPkValue()));
        assertEquals("2", bill.getDynamicObjectCollection("entryentity").get(0).getString("value"));
        assertEquals("1", ((Label) list.lastShownForm().getControl("successnum")).getText());
    }

    @Test
    void pushRefusesMixedTypesAndOpensThePushPopup() { // ACRL-8
        AttConfirmData d = new AttConfirmData();
        DynamicObject byDay = day(d.s.file, GEN, "2026-03-02");
        DynamicObject byDay2 = day(d.file2, SEND, "2026-03-02");
        // A by-period record of file2 with per-person period key 7.
        DynamicObject byPeriod = record(d.file2, BY_PERIOD, GEN, EFFECT, "2026-03-01", "2026-03-31", 7L, null);
        ListView list = list("wtam_attconrecord");
        // Mixing a by-date and a by-period record is refused with an error, and no popup opens.
        list.selectRows(byDay.getPkValue(), byPeriod.getPkValue());
        list.invokeOperation("push");
        assertTrue(list.getNotifications().get(0).startsWith("error:"));
        assertTrue(list.getShownForms().isEmpty());
        // Two by-date records are accepted even though they differ in status and file.
        list.selectRows(byDay.getPkValue(), byDay2.getPkValue());
        list.invokeOperation("push");
        FormView push = list.lastShownForm();
        assertEquals("wtam_attconpushrecordgen", push.getFormId());
        // selectedRowIds arrives as JSON array text with two keys, and this list passes
        // isHiddenSuccessTips as TRUE.
        assertEquals(2, JSON.parseArray((String) push.getFormShowParameter().getCustomParam("selectedRowIds")).size());
        assertEquals(Boolean.TRUE, push.getFormShowParameter().getCustomParam("isHiddenSuccessTips"));
    }

    @Test
    void closingAChildWithoutDataOnlyRefreshes() { // ACRL-10
        AttConfirmData d = new AttConfirmData();
        DynamicObject r = day(d.s.file, GEN, "2026-03-02");
        ListView list = list("wtam_attconrecord");
        list.selectRows(r.getPkValue());
        list.invokeOperation("viewdetail");
        // A second record is added while the detail is open.
        day(d.file2, GEN, "2026-03-02");
        // Closing the bill without return data only refreshes the list to 2 rows. No result form
        // opens, so the shown count stays 1 and the last form has null return data.
        list.lastShownForm().close();
        assertEquals(2, list.getRows().size());
        assertEquals(1, list.getShownForms().size());
        assertNull(list.lastShownForm().getReturnData());
    }
}
