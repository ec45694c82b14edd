/*
 * Drives the change history page wtam_busitriphistory through the test host. Each test seeds an
 * original bill and change bills chained by "parent", opens the page with a bill id as the "pkId"
 * custom parameter, and reads the card rows back. changeOf builds one link of a chain, history
 * opens the page and value reads one field of one row. The first test checks that only the opened
 * bill's own parent chain is listed, newest first. The second checks that a change saved and
 * submitted on the mobile change page joins its original's history.
 */
package kd.wtc.wtam.formplugin.mob.busitripbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtam.Seed;
import kd.wtc.wtam.formplugin.mob.busitripbill.change.common.MobChange;

/** The change history page wtam_busitriphistory: BTH. */
class BusiTripHistoryPluginTest {

    /**
     * Makes a change bill that hangs off parent: ischange, the parent id and the originalid copied
     * from parent put it into that chain. created becomes createtime, and voided becomes
     * isnottrip, which the page shows as the row's treatment.
     */
    static DynamicObject changeOf(Seed s, DynamicObject parent, String created, boolean voided) {
        DynamicObject change = MobChange.bill(s, "1", s.tripType, "2026-12-21");
        // Field/value pairs, read two at a time by the loop below.
        Object[] values = {"ischange", true, "parent", parent.getPkValue(), "originalid", parent.getLong("originalid"),
            "createtime", Seed.date(created), "isnottrip", voided};
        for (int i = 0; i < values.length; i += 2) {
            change.set((String) values[i], values[i + 1]);
        }
        // Saved again because these fields were set after MobChange.bill returned the bill.
        new HRBaseServiceHelper("wtam_busitripbill").saveOne(change);
        return change;
    }

    /**
     * The page learns which bill to start from only through the "pkId" custom parameter.
     */
    static FormView history(Object pkId) {
        MobileFormShowParameter p = new MobileFormShowParameter();
        p.setFormId("wtam_busitriphistory");
        p.setCustomParam("pkId", pkId);
        return Host.open(p);
    }

    static Object value(FormView page, String field, int row) {
        return page.getModel().getValue(field, row);
    }

    /** BTH-1..5: the bill and its parents, newest first, numbered, titled and timed. */
    @Test
    void historyListsTheParentChain() {
        Seed s = Seed.standard();
        // textname is what the titles at rows 0 and 2 start with; the second test leaves it unset,
        // so its title starts with nothing.
        s.file.set("textname", "Zhang San");
        new HRBaseServiceHelper("wtp_attfilebase").saveOne(s.file);
        DynamicObject original = MobChange.bill(s, "1", s.tripType, "2026-12-21", "2026-12-24");
        // first and the 2026-02-15 change both hang off original, and second hangs off first.
        // Opening second must list second, first and original, three rows, and leave out the
        // sibling.
        DynamicObject first = changeOf(s, original, "2026-02-01", false);
        changeOf(s, original, "2026-02-15", false);
        DynamicObject second = changeOf(s, first, "2026-03-01", true);

        FormView page = history(second.getPkValue());
        assertEquals("变更历史", page.getFormShowParameter().getCaption());
        assertEquals(3, page.getModel().getEntryRowCount("entryentity"));
        // Row 0 is the newest bill. second was made with voided true, so its treatment reads as
        // voided, while first reads as adjusted.
        assertEquals("“第2次变更”", value(page, "changenum", 0));
        assertEquals("单据作废", value(page, "trestmethod", 0));
        assertEquals("“第1次变更”", value(page, "changenum", 1));
        assertEquals("单据调整", value(page, "trestmethod", 1));
        assertEquals("【原单】", value(page, "changenum", 2));
        CardEntry cards = page.getControl("entryentity");
        // The original's card hides the treatment panel; change cards show it.
        assertFalse(cards.isChildVisible(2, "trestmethodflex"));
        assertTrue(cards.isChildVisible(1, "trestmethodflex"));
        assertEquals("Zhang San的为他人申请出差变更单", value(page, "changetitle", 0));
        assertEquals("Zhang San的为他人申请出差单", value(page, "changetitle", 2));
        assertEquals("2026-12-21", value(page, "starttime", 2));
        assertEquals("2026-12-31", value(page, "endtime", 2));
        assertEquals("4.00天", value(page, "busitriptime", 2));
        assertEquals("2026-01-01 09:30", value(page, "submitdate", 2));

        // Opening first lists first and original only, and the id given as a string works too.
        assertEquals(2, history(first.getPkValue().toString()).getModel().getEntryRowCount("entryentity"));
        // A null pkId gives an empty list.
        assertEquals(0, history(null).getModel().getEntryRowCount("entryentity"));
    }

    /** BTH-2, BTH-5 for a change submitted on the mobile change page: it joins its original's history with its dates. */
    @Test
    void mobileChangeJoinsTheHistory() {
        Seed s = Seed.standard();
        DynamicObject original = MobChange.bill(s, "0", s.tripType, "2026-12-21");
        FormView edit = MobChange.change(original);
        // The change is saved before it is submitted, so its id is known when the history is
        // opened.
        DynamicObject change = MobChange.saved(edit);
        assertTrue(edit.invokeOperation("submit").isSuccess());
        FormView page = history(change.getPkValue());
        // The dates come from the change's own rows, set on save and submit.
        assertEquals("2026-12-21", value(page, "starttime", 0));
        assertEquals("2026-12-22", value(page, "endtime", 0));
        assertNotEquals("", value(page, "submitdate", 0));
        assertEquals(2, page.getModel().getEntryRowCount("entryentity"));
        assertEquals("“第1次变更”", value(page, "changenum", 0));
        assertEquals("【原单】", value(page, "changenum", 1));
        assertEquals("的出差变更单", value(page, "changetitle", 0));
    }
}
