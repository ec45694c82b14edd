/*
 * Tests the attendance confirm bill page wtam_attconfirmbill, opened through the custom params
 * attConfirmBillId and source. The tests check how the page reacts to the record it is given. A
 * failed check on open shows the default panel with a tip, or shows the content with a
 * notification. The layout depends on the record's type, status and source. The result grid comes
 * from the saved bill or from fresh daily and period values, and the diff grid compares against
 * the last confirmed record. The static helpers build open parameters, open pages, read label
 * text, check visibility and save rows.
 */
package kd.wtc.wtam.formplugin.web.attconfirm;

import static kd.wtc.wtam.formplugin.web.attconfirm.AttConfirmData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtam.Seed;

class AttConfirmBillEditTest {
    /**
     * The source param chooses the layout. Tests use "detail", "personhome" and "waitconfirmlist".
     */
    static FormShowParameter param(Object recordId, String source) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("wtam_attconfirmbill");
        p.setCustomParam("attConfirmBillId", recordId);
        p.setCustomParam("source", source);
        return p;
    }

    static FormView open(DynamicObject record, String source) {
        return Host.open(param(record.getPkValue(), source));
    }

    /**
     * Casts to Label, so the key must name a label control or the cast throws.
     */
    static String text(FormView v, String key) {
        return ((Label) v.getControl(key)).getText();
    }

    /**
     * Each key is used as the assert message, so a failure names the control.
     */
    static void hidden(FormView v, String... keys) {
        for (String k : keys) {
            assertFalse(v.isVisible(k), k);
        }
    }

    static void shown(FormView v, String... keys) {
        for (String k : keys) {
            assertTrue(v.isVisible(k), k);
        }
    }

    /**
     * values holds name/value pairs. An odd count throws on values[i + 1]. The row is saved
     * through a helper for its own entity type.
     */
    static void save(DynamicObject row, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        new HRBaseServiceHelper(row.getDynamicObjectType().getName()).saveOne(row);
    }

    @Test
    void checksOnOpenShowTheDefaultPage() { // ACBE-1 .. ACBE-7
        AttConfirmData d = new AttConfirmData();
        // An unknown record id shows the default panel with an empty tip and hides all content.
        FormView missing = Host.open(param(999L, "detail"));
        hidden(missing, "contentflex", "latestvalue", "lastvalue", "isshowdiff", "diffentryentity");
        shown(missing, "defaultflex");
        assertEquals("", text(missing, "defaulttips"));
        assertEquals("您不是该考勤确认单的接收人。", text(open(day(d.file2, SEND, "2026-03-02"), "personhome"), "defaulttips"));
        // A revoked record is refused from personhome but still shows its content from detail.
        DynamicObject revoked = day(d.s.file, REVOKE, "2026-03-02");
        assertEquals("该考勤确认单已撤销。", text(open(revoked, "personhome"), "defaulttips"));
        shown(open(revoked, "detail"), "contentflex");
        DynamicObject period = period(d.s.file, "2026-02-01", "2026-02-28");
        // The record ends on 2026-02-27 while its period ends on 2026-02-28, so the page says the
        // period has changed.
        DynamicObject byPeriod = record(d.s.file, BY_PERIOD, SEND, EFFECT, "2026-02-01", "2026-02-27", period.getLong("id"), null);
        assertEquals("考勤期间已变更，该考勤确认单不再有效。", text(open(byPeriod, "detail"), "defaulttips"));
        // Once confirmed, the same mismatch opens the content and only leaves the message as a
        // notification.
        save(byPeriod, "status", CONFIRM);
        FormView confirmed = open(byPeriod, "detail");
        shown(confirmed, "contentflex");
        assertEquals("tip:考勤期间已变更，该考勤确认单不再有效。", confirmed.getNotifications().get(0));
        // The record date 2999-12-31 falls after the file's new end date 2999-12-30, so an
        // unconfirmed record gets the period-ended tip. A confirmed one opens with no
        // notification.
        DynamicObject ended = day(d.s.file, GEN, "2999-12-31");
        save(d.s.file, "enddate", Seed.date("2999-12-30"));
        assertEquals("考勤档案的核算期间已结束。", text(open(ended, "detail"), "defaulttips"));
        save(ended, "status", CONFIRM);
        assertTrue(open(ended, "detail").getNotifications().isEmpty());
        // A disabled file blocks unconfirmed records and still notifies on the confirmed ended
        // record, unlike the ended-period check.
        save(d.s.file, "enable", "0");
        assertEquals("考勤档案已作废。", text(open(day(d.s.file, GEN, "2026-03-03"), "detail"), "defaulttips"));
        assertEquals(Arrays.asList("tip:考勤档案已作废。"), open(ended, "detail").getNotifications());
    }

    @Test
    void failedCheckInTheSelfServiceTabRenamesTheTab() { // ACBE-8, ACBE-12
        AttConfirmData d = new AttConfirmData();
        FormView tabs = Host.openNew("wtss_attconfirmlistpc");
        // In the self-service tab page, a failed check writes tab metadata for that record id
        // containing the deleted-status name, and the OK button stays hidden.
        tabs.showForm(param(999L, "waitconfirmlist"));
        assertTrue(tabs.getPageCache().get("controlmeta:999").contains(kd.wtc.wtbs.common.enums.HisDataStatus.DELETE.getName()));
        assertFalse(tabs.isVisible("bar_ok"));
        // A by-period record of another file adds its date range to its tab's metadata.
        DynamicObject byPeriod = record(d.file2, BY_PERIOD, SEND, EFFECT, "2026-02-01", "2026-02-28", 5L, null);
        tabs.showForm(param(byPeriod.getPkValue(), "waitconfirmlist"));
        assertTrue(tabs.getPageCache().get("controlmeta:" + byPeriod.getPkValue()).contains("2026-02-01~2026-02-28"));
        FormView tabs2 = Host.openNew("wtss_attconfirmlistpc");
        DynamicObject invalid = record(d.s.file, BY_DATE, SEND, INVALID, "2026-03-02", "2026-03-02", 0L, null);
        // An invalid record opens as a page in the tab, with the invalid tip panel and its buttons
        // and values hidden.
        tabs2.showForm(param(invalid.getPkValue(), "waitconfirmlist"));
        FormView bill = tabs2.lastShownForm();
        assertEquals("已失效", text(bill, "status"));
        hidden(bill, "detailbuttonflex", "value", "confirm", "perbuttonflex", "defaultflex");
        shown(bill, "perinvalidtipflex");
        assertFalse(tabs2.isVisible("bar_ok"));
        FormView discarded = open(record(d.s.file, BY_DATE, GEN, DISCARD, "2026-03-03", "2026-03-03", 0L, null), "detail");
        assertEquals("已作废", text(discarded, "status"));
        hidden(discarded, "perbuttonflex", "resultvalue", "push", "proxy", "rollback", "perinvalidtipflex");
        shown(discarded, "perdiscardtipflex");
    }

    @Test
    void detailLayoutFollowsTypeAndStatus() { // ACBE-9, ACBE-10, ACBE-13, ACBE-18
        AttConfirmData d = new AttConfirmData();
        // A generated by-date record shows push, proxy and rollback. Its status label style is
        // kept in the page cache, and opening leaves the model unchanged.
        FormView gen = open(day(d.s.file, GEN, "2026-03-02"), "detail");
        hidden(gen, "defaultflex", "flexpanelap", "perbuttonflex", "resultvalue", "sumattitem", "sumunit", "perconfirmtipflex");
        shown(gen, "contentflex", "startdate", "push", "proxy", "rollback", "attitem", "unit", "pernotconfirmtipflex");
        assertEquals("已生成", text(gen, "status"));
        assertTrue(gen.getPageCache().get("controlmeta:status").contains("1px_solid_#FF991C"));
        assertFalse(gen.getModel().getDataChanged());
        // Confirmed hides push and proxy. Overdue hides only push. Revoked hides all three.
        FormView confirmed = open(day(d.s.file, CONFIRM, "2026-03-03"), "detail");
        hidden(confirmed, "push", "proxy");
        shown(confirmed, "rollback", "perconfirmtipflex");
        FormView overdue = open(day(d.s.file, NOT_CONFIRM, "2026-03-04"), "detail");
        hidden(overdue, "push");
        shown(overdue, "proxy", "peroverduetipflex");
        FormView revoked = open(day(d.s.file, REVOKE, "2026-03-05"), "detail");
        hidden(revoked, "push", "proxy", "rollback");
        shown(revoked, "perrevokertipflex");
        long period = period(d.s.file, "2026-02-01", "2026-02-28").getLong("id");
        // By-period records swap the date and item columns for the period and sum columns.
        FormView byPeriod = open(record(d.s.file, BY_PERIOD, GEN, EFFECT, "2026-02-01", "2026-02-28", period, null), "detail");
        hidden(byPeriod, "startdate", "attitem", "diff_attitem");
        shown(byPeriod, "flexpanelap", "sumattitem", "diff_sumunit");
        record(d.s.file, BY_DATE, REVOKE, INVALID, "2026-03-06", "2026-03-06", 0L, "2026-03-06 07:00"); // older: not the last
        // Of the two invalid records for 2026-03-06, this confirmed one is the latest, so a new
        // record for that day shows the re-confirm label. The 2026-03-02 page has no label text.
        DynamicObject replaced = record(d.s.file, BY_DATE, CONFIRM, INVALID, "2026-03-06", "2026-03-06", 0L, "2026-03-06 08:00");
        save(replaced, "confirmtime", Seed.date("2026-03-06 09:00"));
        assertNull(text(gen, "labelap211"));
        assertEquals("上一次确认的结果已失效，请重新确认。", text(open(day(d.s.file, SEND, "2026-03-06"), "detail"), "labelap211"));
    }

    @Test
    void employeeLayoutFollowsStatusAndSource() { // ACBE-11, ACBE-19
        AttConfirmData d = new AttConfirmData();
        // From personhome, an unconfirmed record shows the confirm button and status. Overdue
        // hides the confirm button and the status control, while the label still holds its text.
        FormView sent = open(day(d.s.file, SEND, "2026-03-02"), "personhome");
        hidden(sent, "detailbuttonflex", "value");
        shown(sent, "confirm", "perbuttonflex", "status");
        assertEquals("待确认", text(sent, "status"));
        FormView overdue = open(day(d.s.file, NOT_CONFIRM, "2026-03-03"), "personhome");
        hidden(overdue, "confirm", "status");
        assertEquals("逾期未确认", text(overdue, "status"));
        // From the wait-confirm list, the employee button bar is hidden.
        hidden(open(day(d.s.file, SEND, "2026-03-04"), "waitconfirmlist"), "perbuttonflex");
    }

    @Test
    void gridComesFromTheSavedBillOrFreshItems() { // ACBE-14, ACBE-15
        AttConfirmData d = new AttConfirmData();
        DynamicObject r = day(d.s.file, SEND, "2026-03-02");
        DynamicObject late = daily(d.s.file, "2026-03-02", "late", 2);
        daily(d.s.file, "2026-03-03", "other day", 5);
        // A fresh open builds one row from the record's own day. The 2026-03-03 value is left out.
        FormView fresh = open(r, "detail");
        DynamicObjectCollection rows = fresh.getModel().getEntryEntity("entryentity");
        assertEquals(1, rows.size());
        assertEquals("2", rows.get(0).getString("resultvalue"));
        assertEquals(late.getLong("attitem"), rows.get(0).getLong("attitem"));
        assertEquals(r.getPkValue(), fresh.getModel().getDataEntity().getDynamicObject("attconrecord").getPkValue());
        ListView list = list("wtam_attconrecord");
        list.selectRows(r.getPkValue());
        // Confirming by proxy stores the grid. After the daily value changes to 4, the record
        // still shows 2, while a new confirmed record for the same day reads 4.
        list.invokeOperation("proxy");
        list.answerOk();
        save(late, "value", 4);
        assertEquals("2", open(r, "detail").getModel().getEntryEntity("entryentity").get(0).getString("value"));
        assertEquals("4", open(day(d.s.file, CONFIRM, "2026-03-02"), "personhome").getModel().getEntryEntity("entryentity").get(0).getString("value"));
        DynamicObject period = period(d.s.file, "2026-02-01", "2026-02-28");
        DynamicObject sum = persum(period.getLong("id"), d.s.file, "absence", 1.5);
        // A by-period record takes its row from the period sum: the item goes to sumattitem and
        // 1.5 to value.
        FormView byPeriod = open(record(d.s.file, BY_PERIOD, GEN, EFFECT, "2026-02-01", "2026-02-28", period.getLong("id"), null), "detail");
        DynamicObject row = byPeriod.getModel().getEntryEntity("entryentity").get(0);
        assertEquals(sum.getLong("attitem"), row.getLong("sumattitem"));
        assertEquals("1.5", row.getString("value"));
    }

    @Test
    void diffAgainstTheLastConfirmedThenRevokedRecord() { // ACBE-16, ACBE-17, ACBE-26
        AttConfirmData d = new AttConfirmData();
        DynamicObject last = record(d.s.file, BY_DATE, SEND, EFFECT, "2026-03-02", "2026-03-02", 0L, "2026-03-03 08:00");
        DynamicObject late = daily(d.s.file, "2026-03-02", "late", 1);
        DynamicObject absent = daily(d.s.file, "2026-03-02", "absent", 2);
        DynamicObject gone = daily(d.s.file, "2026-03-02", "gone", 4);
        DynamicObject same = daily(d.s.file, "2026-03-02", "same", 3);
        ListView list = list("wtam_attconrecord");
        list.selectRows(last.getPkValue());
        // The proxy confirm and the rollback make this the last confirmed-then-revoked record,
        // which the new record compares against.
        list.invokeOperation("proxy");
        list.answerOk();
        list.invokeOperation("rollback");
        list.answerOk();
        // After the confirm, late goes from 1 to 5, absent and gone are deleted, early is added,
        // and same is unchanged. That gives four diff rows and none for same.
        save(late, "value", 5);
        new HRBaseServiceHelper("wtp_dailyvalue").delete(absent.getPkValue());
        new HRBaseServiceHelper("wtp_dailyvalue").delete(gone.getPkValue());
        daily(d.s.file, "2026-03-02", "early", 1);
        DynamicObject current = day(d.s.file, GEN, "2026-03-02");
        FormView bill = open(current, "detail");
        DynamicObjectCollection diff = bill.getModel().getEntryEntity("diffentryentity");
        assertEquals(4, diff.size());
        // Row 0 is the changed item: the description plus the new and old values reads B5/1.
        assertEquals("B5/1", diff.get(0).getString("changedescription") + diff.get(0).getString("diff_latestvalue") + "/" + diff.get(0).getString("diff_lastvalue"));
        assertEquals(late.getLong("attitem"), diff.get(0).getLong("diff_attitem"));
        assertEquals("A1", diff.get(1).getString("changedescription") + diff.get(1).getString("diff_latestvalue"));
        // The order of the two removed rows is not fixed, so they are sorted before comparing.
        assertEquals("[Cabsent2, Cgone4]", diff.subList(2, 4).stream().map(r -> r.getString("changedescription")
                + r.getString("diff_attitem.number") + r.getString("diff_lastvalue")).sorted().collect(Collectors.toList()).toString());
        assertEquals("3", bill.getModel().getEntryEntity("entryentity").get(1).getString("latestvalue"));
        shown(bill, "latestvalue", "isshowdiff", "entryentity");
        hidden(bill, "value", "resultvalue", "diffentryentity");
        // Ticking isshowdiff swaps the result grid for the diff grid without marking the model
        // changed.
        bill.getModel().setValue("isshowdiff", true);
        shown(bill, "diffentryentity");
        hidden(bill, "entryentity");
        assertFalse(bill.getModel().getDataChanged());
        bill.getModel().setValue("isshowdiff", false);
        shown(bill, "entryentity");
        // Refresh rebuilds the diff from the same data and keeps four rows.
        bill.invokeOperation("refresh");
        assertEquals(4, bill.getModel().getEntryEntity("diffentryentity").size());
        // With showlast off, no diff is built and the diff controls are hidden.
        save(current, "showlast", false);
        FormView plain = open(current, "detail");
        assertTrue(plain.getModel().getEntryEntity("diffentryentity").isEmpty());
        hidden(plain, "changedescription", "isshowdiff");
        assertTrue(same.getPkValue() != null);
    }
}
