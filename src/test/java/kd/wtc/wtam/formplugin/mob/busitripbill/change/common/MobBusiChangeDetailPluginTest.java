/*
 * Tests the read-only mobile change detail page wtam_buchangeotherdetail. storedChange saves a
 * change of a two-trip original through the mobile change page and then forces its billstatus.
 * detail opens that bill in view status. The tests check which button panels each status shows,
 * card numbering, collapsing and expanding, and the history link. They then check starting a
 * further change from the detail page, which is refused for an older change (isnewbill false) or a
 * voided one (isnottrip true). Finally they check modify, submit, unsubmit and delete, and that
 * modify opens nothing once the attendance file's status is changed.
 */
package kd.wtc.wtam.formplugin.mob.busitripbill.change.common;

import static kd.wtc.wtam.formplugin.mob.busitripbill.change.common.MobChange.bill;
import static kd.wtc.wtam.formplugin.mob.busitripbill.change.common.MobChange.change;
import static kd.wtc.wtam.formplugin.mob.busitripbill.change.common.MobChange.lastTip;
import static kd.wtc.wtam.formplugin.mob.busitripbill.change.common.MobChange.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtam.Seed;

/** The mobile change detail pages (wtam_buchangeotherdetail, wtam_buchangeselfdetail): MBCD. */
class MobBusiChangeDetailPluginTest {

    /**
     * One helper for the bill entity, used to re-save a bill after a field is set and to confirm a
     * deletion.
     */
    static final HRBaseServiceHelper BILLS = new HRBaseServiceHelper("wtam_busitripbill");

    /** A stored change bill of a two-trip original, saved on the mobile change page, then given the status. */
    static DynamicObject storedChange(Seed s, String status) {
        DynamicObject change = MobChange.saved(change(bill(s, "1", s.tripType, "2026-12-21", "2026-12-24")));
        // The status is set after the save on the change page, and it alone picks the panels the
        // detail page shows: "A", "B" and "C" are each checked below.
        change.set("billstatus", status);
        BILLS.saveOne(change);
        return change;
    }

    static FormView detail(DynamicObject change) {
        // Opened in OperationStatus.VIEW; the page reports this as BillOperationStatus.VIEW in its
        // show parameter.
        return MobChange.open("wtam_buchangeotherdetail", change.getPkValue(), OperationStatus.VIEW);
    }

    /** MBCD-1, 3, 4, 5, 6, 7: a read-only page, panels by status, numbered cards, collapse, expand, history. */
    @Test
    void detailShowsTheChange() {
        Seed s = Seed.standard();
        DynamicObject change = storedChange(s, "A");
        FormView page = detail(change);
        MobileBillShowParameter param = (MobileBillShowParameter) page.getFormShowParameter();
        assertEquals(BillOperationStatus.VIEW, param.getBillStatus());
        assertEquals("变更申请", param.getCaption());
        assertEquals("单据调整", text(page, "treatmethodlab"));
        // seqtext counts from 1, so the card at index 1 shows 2.
        assertEquals(2, page.getModel().getValue("seqtext", 1));
        assertEquals("2026-12-21", page.getModel().getValue("startdatestr", 0));
        // The entry stays enabled for a change that is not voided; the voided case further down
        // disables it.
        assertTrue(page.isEnabled("entryentity"));
        assertTrue(page.isVisible("buttonflex"));
        assertFalse(page.isVisible("approvalflex"));
        assertFalse(page.isVisible("changebuttonflex"));
        assertTrue(page.isVisible("panelup"));
        assertFalse(page.isVisible("paneldown"));
        // panelup collapses the cards after the first and hides flexdownup; paneldown expands them
        // again and brings panelup back.
        page.click("panelup");
        CardEntry cards = page.getControl("entryentity");
        assertFalse(cards.isChildVisible(1, "cardviewpanel"));
        assertFalse(page.isVisible("flexdownup"));
        page.click("paneldown");
        assertTrue(cards.isChildVisible(1, "cardviewpanel"));
        assertTrue(page.isVisible("panelup"));
        page.click("paneldown");
        page.click("panelup");
        assertTrue(cards.isChildVisible(1, "cardviewpanel"));
        // The history opens floating, with the change's own id as pkId.
        page.click("historyflex");
        assertEquals("wtam_busitriphistory", page.lastShownForm().getFormId());
        assertEquals(ShowType.Floating, page.lastShownForm().getFormShowParameter().getOpenStyle().getShowType());
        assertEquals(change.getPkValue(), page.lastShownForm().getFormShowParameter().getCustomParam("pkId"));

        // With status "C" the change and approval panels show and the edit buttons hide; with "B"
        // the unsubmit panel shows instead.
        change.set("billstatus", "C");
        BILLS.saveOne(change);
        page = detail(change);
        assertTrue(page.isVisible("changebuttonflex"));
        assertTrue(page.isVisible("approvalflex"));
        assertFalse(page.isVisible("buttonflex"));
        assertFalse(page.isVisible("unsubmitbuttonflex"));
        change.set("billstatus", "B");
        BILLS.saveOne(change);
        assertTrue(detail(change).isVisible("unsubmitbuttonflex"));
    }

    /** MBCD-2, 9: a voided change shows no time and cannot be changed; an older change neither. */
    @Test
    void voidedAndOlderChangesAreNotChanged() {
        Seed s = Seed.standard();
        DynamicObject change = storedChange(s, "C");
        FormView page = detail(change);
        // tblchange opens a new change in ADDNEW status: its parent is this change, its originalid
        // carries over, and both trip rows are copied.
        page.click("tblchange");
        FormView next = page.lastShownForm();
        assertEquals("wtam_busichangedetail", next.getFormId());
        assertEquals(OperationStatus.ADDNEW, next.getFormShowParameter().getStatus());
        assertEquals(change.getPkValue(), next.getModel().getDataEntity().getLong("parent"));
        assertEquals(change.getLong("originalid"), next.getModel().getDataEntity().getLong("originalid"));
        assertEquals(2, next.getModel().getEntryRowCount("entryentity"));

        // With isnewbill false, a newer change exists, so the click only gives the tip.
        change.set("isnewbill", false);
        BILLS.saveOne(change);
        page = detail(change);
        page.click("tblchange");
        assertEquals("tip:该出差单已变更，请对最新的变更单进行变更。", lastTip(page));
        // A voided change shows each row as 0.00天, the voided treatment and a disabled entry;
        // changerecord is refused with a tip and opens no page at all.
        change.set("isnottrip", true);
        BILLS.saveOne(change);
        page = detail(change);
        assertEquals("0.00天", page.getModel().getEntryRowEntity("entryentity", 0).getString("strapplytime"));
        assertEquals("单据作废", text(page, "treatmethodlab"));
        assertFalse(page.isEnabled("entryentity"));
        page.invokeOperation("changerecord");
        assertEquals("tip:单据已作废，不允许变更。", lastTip(page));
        assertTrue(page.getShownForms().isEmpty());
    }

    /** MBCD-8, 10..13: modify opens the edit page; delete, submit and unsubmit move on. */
    @Test
    void modifyDeleteSubmitUnsubmit() {
        Seed s = Seed.standard();
        DynamicObject change = storedChange(s, "A");
        FormView page = detail(change);
        // tblmodity opens the edit page on this same bill in EDIT status, with isAbnormal false,
        // the change's parent as pkId and treatment "0".
        page.click("tblmodity");
        FormView edit = page.lastShownForm();
        assertEquals("wtam_busichangedetail", edit.getFormId());
        assertEquals(OperationStatus.EDIT, edit.getFormShowParameter().getStatus());
        assertEquals(change.getPkValue(), edit.getModel().getDataEntity().getPkValue());
        Map<String, Object> params = edit.getFormShowParameter().getCustomParams();
        assertEquals(Boolean.FALSE, params.get("isAbnormal"));
        assertEquals(change.getLong("parent"), params.get("pkId"));
        assertEquals("0", edit.getModel().getValue("treatmethodgroup"));

        // A successful submit opens a page captioned as a trip change request.
        assertTrue(page.invokeOperation("submit").isSuccess());
        assertEquals("出差变更申请", page.lastShownForm().getFormShowParameter().getCaption());
        assertEquals("2026-12-22", page.getModel().getValue("enddatestr", 0));
        // Unsubmit reopens the detail page in VIEW status, flagged as coming from my bills and not
        // from the workflow; deleting from there closes it and removes the bill.
        assertTrue(page.invokeOperation("unsubmit").isSuccess());
        FormView again = page.lastShownForm();
        assertEquals("wtam_buchangeotherdetail", again.getFormId());
        assertEquals(OperationStatus.VIEW, again.getFormShowParameter().getStatus());
        assertEquals(Boolean.TRUE, again.getFormShowParameter().getCustomParam("flagFromMyBill"));
        assertEquals(Boolean.FALSE, again.getFormShowParameter().getCustomParam("flagWorkFlow"));
        assertTrue(again.invokeOperation("delete").isSuccess());
        assertTrue(again.isClosed());
        assertNull(BILLS.loadSingle(change.getPkValue()));

        // With the attendance file's status set to "A", modify opens no page.
        s.file.set("status", "A");
        new HRBaseServiceHelper("wtp_attfilebase").saveOne(s.file);
        page = detail(storedChange(s, "A"));
        page.click("tblmodity");
        assertTrue(page.getShownForms().isEmpty());
    }
}
