/*
 * Tests the mobile change edit pages wtam_busichangedetail and wtam_buchangeselfmob.
 * MobChange.change opens the change page for a stored bill; the tests then drive it through model
 * values, clicks, operations and dialog answers. They read results back from the model, the page
 * cache, the children of the card entry "entryentity1" and the tips. Covered: a new change filled
 * from its parent, switching treatmethodgroup between adjust and void, cancelling and restoring
 * rows, the block once a row is in wtam_busitripledger, and rows cut at an archive period. Also
 * covered: the required check, choosing a file version, save and submit, the card pickers, the
 * rights confirm and the single-style pages.
 */
package kd.wtc.wtam.formplugin.mob.busitripbill.change.common;

import static kd.wtc.wtam.formplugin.mob.busitripbill.change.common.MobChange.bill;
import static kd.wtc.wtam.formplugin.mob.busitripbill.change.common.MobChange.change;
import static kd.wtc.wtam.formplugin.mob.busitripbill.change.common.MobChange.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.field.CityEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtam.Seed;

/** The mobile change edit pages (wtam_busichangedetail, wtam_buchangeselfmob): MBCE, MBCEE, MBCOE, BTMC, BTST. */
class MobBusiChangeEditPluginTest {

    /** MBCE-1, 2, 3, 5..8, 10 on bind; MBCEE-1: a new change filled from its parent, rows locked by the change rules. */
    @Test
    void newChangeIsFilledFromItsParent() {
        // Two trip types with one plan rule each; allowchange is true only for s.tripType, so a
        // row of the other type is locked on the change page.
        Seed s = Seed.standard();
        DynamicObject other = Seed.row("wtbd_traveltype", "number", "T02", "name", "Abroad", "enable", "1", "unit", "A");
        DynamicObject plan = Seed.row("wtp_tpplan", "number", "P1");
        for (DynamicObject type : new DynamicObject[] {s.tripType, other}) {
            DynamicObject rule = plan.getDynamicObjectCollection("entryentity").addNew();
            rule.set("traveltype", type.getPkValue());
            rule.set("allowchange", type == s.tripType);
            rule.set("isdestination", true);
        }
        new HRBaseServiceHelper("wtp_tpplan").saveOne(plan);
        // The plan reaches the page only through the file's tpplan field.
        s.file.set("tpplan", plan.getPkValue());
        new HRBaseServiceHelper("wtp_attfilebase").saveOne(s.file);
        DynamicObject parent = bill(s, "1", s.tripType, "2026-12-21", "2026-12-24");
        // Row 1 switched to the locked type, so its start date is disabled below while row 0's
        // stays open.
        parent.getDynamicObjectCollection("entryentity").get(1).set("busitriptype", other.getPkValue());
        new HRBaseServiceHelper("wtam_busitripbill").saveOne(parent);
        // An attachment of the parent. The new change gets its own copy, keyed by the change's id
        // with fbilltype wtam_busibillchange, and the panel lists it.
        Seed.row("bos_attachment", "finterid", parent.getPkValue().toString(), "fbilltype", "wtam_busitripbill", "fattachmentname", "ticket.pdf",
                "fattachmentpanel", "attachmentpanel");

        FormView page = change(parent);
        assertEquals("wtam_busichangedetail", page.getFormId());
        assertEquals("变更申请", page.getFormShowParameter().getCaption());
        DynamicObject bill = page.getModel().getDataEntity();
        // The parent is an original, so both parent and originalid point to it; the billno is kept
        // as it was.
        assertEquals(parent.getPkValue(), bill.getLong("parent"));
        assertEquals(parent.getPkValue(), bill.getLong("originalid"));
        assertEquals("BT-001", bill.getString("billno"));
        assertEquals(s.employee.getPkValue(), bill.getDynamicObject("employee").getPkValue());
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").get(1);
        // Each copied row keeps its source row's id in entryparentid and gets a new nonzero id of
        // its own.
        assertEquals(parent.getDynamicObjectCollection("entryentity").get(1).getPkValue(), row.getLong("entryparentid"));
        assertEquals("Meeting", row.getString("tripresontex"));
        // Two days per row, shown with two decimals and the 天 unit; the header total below adds
        // both rows up to 4.00天.
        assertEquals("2.00天", row.getString("strapplytime"));
        assertEquals(2, row.get("seqtext"));
        assertNotEquals(0L, row.getLong("id"));
        DynamicObject[] copies = new HRBaseServiceHelper("bos_attachment").loadDynamicObjectArray(
                new QFilter("finterid", "=", bill.getPkValue().toString()).toArray());
        assertEquals(1, copies.length);
        assertEquals("wtam_busibillchange", copies[0].getString("fbilltype"));
        assertEquals("ticket.pdf", ((AttachmentPanel) page.getControl("attachmentpanel")).getAttachmentData().get(0).get("fattachmentname"));
        assertEquals("0", bill.getString("treatmethodgroup"));
        assertEquals("实际出差时间与原出差单申请的时间不一致，请填写实际出差时间。", text(page, "treatmethodtips"));
        assertTrue(page.isVisible("adjustflex"));
        assertFalse(page.isVisible("invalidflex"));
        assertEquals("4.00天", text(page, "triptotaltimeflex"));
        assertEquals("BT-001", text(page, "headerbillno"));
        // The cache keeps the row time as a plain "2.00", so the time is still there after a void
        // zeroes the rows.
        assertEquals("2.00", page.getPageCache().get("triptime1"));
        assertTrue(page.getPageCache().get("oldentryentity") != null);
        assertTrue(page.isVisible("panelup"));
        assertFalse(page.isVisible("paneldown"));
        CardEntry cards = page.getControl("entryentity1");
        // Row 0 shows its header and delete button and hides restore; its trip tool and trip type
        // stay disabled because this rule sets neither isvehicle nor istypechange.
        assertTrue(cards.isChildVisible(0, "entryheadflex"));
        assertTrue(cards.isChildVisible(0, "mob_deleteentry"));
        assertFalse(cards.isChildVisible(0, "revokecancelentry"));
        assertFalse(cards.isChildEnable(0, "traveltool") || cards.isChildEnable(0, "busitriptype"));
        assertTrue(cards.isChildEnable(0, "startdate"));
        assertFalse(cards.isChildEnable(1, "startdate"));
        // Compared as JSON text, so the key and the order of the flex names must match exactly.
        assertEquals("{\"0\":[\"non\",\"flexbusitriptype\",\"flextraveltool\"]}", page.getPageCache().get("customMap"));
    }

    /** MBCE-9, 10, 11, 12: void against adjust, the storage veto, the cached times, the attachments kept and hidden. */
    @Test
    void voidAndAdjust() {
        Seed s = Seed.standard();
        DynamicObject parent = bill(s, "1", s.tripType, "2026-12-21", "2026-12-24");
        Seed.row("bos_attachment", "finterid", parent.getPkValue().toString(), "fbilltype", "wtam_busitripbill", "fattachmentname", "ticket.pdf",
                "fattachmentpanel", "attachmentpanel");
        FormView page = change(parent);
        DynamicObject row = page.getModel().getEntryRowEntity("entryentity", 1);
        // Collapsing also hides the attachment flex; expanding later shows it again and caches
        // "down" under "updown".
        page.click("panelup");
        assertFalse(((CardEntry) page.getControl("entryentity")).isChildVisible(1, "cardviewpanel"));
        assertFalse(page.isVisible("attachmentflex"));
        assertTrue(page.isVisible("paneldown"));
        // Treatment "1" sets isnottrip, shows the void tip, zeroes each row's time text and
        // triptime, blanks the total, and hides and disables the attachment panel while keeping
        // its one file.
        page.getModel().setValue("treatmethodgroup", "1");
        assertTrue(page.getModel().getDataEntity().getBoolean("isnottrip"));
        assertEquals("实际没有出差，无需维护出差信息，原出差单做失效处理。", text(page, "treatmethodtips"));
        assertEquals("0.00天", row.getString("strapplytime"));
        assertEquals(0, row.getBigDecimal("triptime").signum());
        // The cached time survives the void, which is how switching back to "0" restores 2.00天 per
        // row and 4.00天 in all.
        assertEquals("2.00", page.getPageCache().get("triptime1"));
        assertEquals("", text(page, "triptotaltimeflex"));
        assertFalse(page.isVisible("attachmentflex"));
        assertFalse(page.isEnabled("attachmentpanel"));
        assertTrue(page.isVisible("invalidflex"));
        assertFalse(page.isVisible("adjustflex"));
        assertEquals(1, ((AttachmentPanel) page.getControl("attachmentpanel")).getAttachmentData().size());
        page.click("paneldown");
        assertTrue(page.isVisible("attachmentflex"));
        assertEquals("down", page.getPageCache().get("updown"));

        page.getModel().setValue("treatmethodgroup", "0");
        assertFalse(page.getModel().getDataEntity().getBoolean("isnottrip"));
        assertEquals("2.00天", row.getString("strapplytime"));
        assertEquals("4.00天", text(page, "triptotaltimeflex"));
        assertTrue(page.isEnabled("attachmentpanel"));
        assertTrue(page.isVisible("adjustflex"));

        // With row 1 cancelled, row 1 offers restore and row 0, the only active row left, loses
        // its delete button.
        page.getModel().setValue("cancelstatus", true, 1);
        CardEntry cards = page.getControl("entryentity1");
        assertTrue(cards.isChildVisible(1, "revokecancelentry"));
        assertFalse(cards.isChildVisible(0, "mob_deleteentry"));

        // Once the parent's row 0 is in the ledger, the switch to void is refused: a tip,
        // treatment back to "0" and isnottrip still false.
        Seed.row("wtam_busitripledger", "entryid", parent.getDynamicObjectCollection("entryentity").get(0).getPkValue());
        page.getModel().setValue("treatmethodgroup", "1");
        assertEquals("tip:出差信息已落入台账，不允许操作。", MobChange.lastTip(page));
        assertEquals("0", page.getModel().getValue("treatmethodgroup"));
        assertFalse(page.getModel().getDataEntity().getBoolean("isnottrip"));
    }

    /** MBCE-13, 16, 17, 18; BTMEI-9 on a change bill: history, change record, void and restore a row. */
    @Test
    void rowVoidedAndRestored() {
        Seed s = Seed.standard();
        DynamicObject parent = bill(s, "1", s.tripType, "2026-12-21", "2026-12-24");
        FormView page = change(parent);
        // The change is not saved yet, so the history opens with the parent's id as pkId.
        page.click("historyflex");
        FormView history = page.lastShownForm();
        assertEquals("wtam_busitriphistory", history.getFormId());
        assertEquals(ShowType.Floating, history.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals(parent.getPkValue(), history.getFormShowParameter().getCustomParam("pkId"));

        // changeddetail acts on the selected row: a modal change record page gets that row's id
        // and the parent's id.
        page.selectRows("entryentity", 1);
        page.invokeOperation("changeddetail");
        FormView record = page.lastShownForm();
        assertEquals("wtbs_showchangedetailmob", record.getFormId());
        assertEquals(ShowType.Modal, record.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals("变更记录", record.getFormShowParameter().getCaption());
        DynamicObject row = page.getModel().getEntryRowEntity("entryentity", 1);
        assertEquals(row.getPkValue(), record.getFormShowParameter().getCustomParam("entryid"));
        assertEquals(parent.getPkValue(), record.getFormShowParameter().getCustomParam("parentid"));

        // mob_deleteentry marks the selected row cancelled instead of removing it: its time reads
        // 0.00天 and the total drops from 4 to 2 days.
        assertTrue(page.invokeOperation("mob_deleteentry").isSuccess());
        assertTrue(row.getBoolean("cancelstatus"));
        assertEquals("0.00天", row.getString("strapplytime"));
        assertEquals("2.00天", text(page, "triptotaltimeflex"));
        CardEntry cards = page.getControl("entryentity1");
        assertTrue(cards.isChildVisible(1, "revokecancelentry"));
        assertFalse(cards.isChildVisible(0, "mob_deleteentry"));
        // Restoring puts the 2-day triptime back, the total back to 4.00天 and row 0's delete
        // button back.
        page.invokeOperation("revokecancelentry");
        assertFalse(row.getBoolean("cancelstatus"));
        assertEquals(0, new java.math.BigDecimal(2).compareTo(row.getBigDecimal("triptime")));
        assertEquals("4.00天", text(page, "triptotaltimeflex"));
        assertTrue(cards.isChildVisible(0, "mob_deleteentry"));

        // After newentry and changeddetail, the new third row carries a nonzero id.
        page.invokeOperation("newentry");
        page.invokeOperation("changeddetail");
        assertNotEquals(0L, page.getModel().getEntryRowEntity("entryentity", 2).getLong("id"));

        // With the parent's row 1 in the ledger, deleting row 1 fails and leaves it active;
        // forcing cancelstatus and restoring fails too, with the ledger tip.
        Seed.row("wtam_busitripledger", "entryid", parent.getDynamicObjectCollection("entryentity").get(1).getPkValue());
        page.selectRows("entryentity", 1);
        assertFalse(page.invokeOperation("mob_deleteentry").isSuccess());
        assertFalse(row.getBoolean("cancelstatus"));
        row.set("cancelstatus", true);
        assertFalse(page.invokeOperation("revokecancelentry").isSuccess());
        assertEquals("tip:出差信息已落入台账，不允许操作。", MobChange.lastTip(page));
    }

    /** MBCE-2, 4, 14, 15, 19, 20: rows cut at an archived period, the required check, the version page, save and submit. */
    @Test
    void splitCheckedSavedAndSubmitted() {
        Seed s = Seed.standard();
        // The archive period ends on 2026-12-21. The one-row trip from 2026-12-21 is cut there:
        // row 0 ends on the 21st, a new row starts on the 22nd with 1.00天, both keep one
        // entryparentid, and the tip names row 1.
        Seed.row("wtp_archiveperiod", "attfile", s.file.getPkValue(), "startdate", Seed.date("2026-11-01"), "enddate", Seed.date("2026-12-21"));
        FormView page = change(bill(s, "1", s.tripType, "2026-12-21"));
        assertEquals(2, page.getModel().getEntryRowCount("entryentity"));
        DynamicObject first = page.getModel().getEntryRowEntity("entryentity", 0);
        DynamicObject second = page.getModel().getEntryRowEntity("entryentity", 1);
        assertEquals(Seed.date("2026-12-21"), first.getDate("enddate"));
        assertEquals(Seed.date("2026-12-22"), second.getDate("startdate"));
        assertEquals(first.getLong("entryparentid"), second.getLong("entryparentid"));
        assertEquals("1.00天", second.getString("strapplytime"));
        assertEquals("2026-12-22", second.getString("startdatestr"));
        assertEquals("tip:第1行出差时段跨越考勤归档期间，已按归档期间拆分。", page.getNotifications().get(0));

        // A blank new row makes save fail with a tip naming the third trip, counted from 1, as
        // missing type and time.
        page.invokeOperation("newentry");
        assertFalse(page.invokeOperation("save").isSuccess());
        assertEquals("tip:第3条出差信息请填写出差类型、出差时间。", MobChange.lastTip(page));
        page.invokeOperation("deleteentry");
        // The file is no longer current and a current version with its boid exists, so save stops
        // at the version picker. Answering with the version's id lets save finish with
        // attfilebasef7 pointing at it.
        s.file.set("iscurrentversion", false);
        new HRBaseServiceHelper("wtp_attfilebase").saveOne(s.file);
        DynamicObject version = Seed.row("wtp_attfilebase", "boid", s.file.getPkValue(), "employee", s.employee.getPkValue(), "iscurrentversion", true);
        assertFalse(page.invokeOperation("save").isSuccess());
        assertEquals("wtbs_attfileversion", page.lastShownForm().getFormId());
        MobChange.answer(page, MobChange.map("id", version.getPkValue().toString()));
        DynamicObject saved = MobChange.saved(page);
        assertEquals(version.getPkValue(), saved.getLong("attfilebasef7.id"));
        assertTrue(saved.getBoolean("ischange"));
        // After the save the detail page opens on the saved bill, and submit opens a success page
        // that carries the detail form id and the bill id.
        FormView detail = page.lastShownForm();
        assertEquals("wtam_buchangeotherdetail", detail.getFormId());
        assertEquals(saved.getPkValue(), detail.getModel().getDataEntity().getPkValue());
        assertTrue(page.invokeOperation("submit").isSuccess());
        FormView success = page.lastShownForm();
        assertEquals("出差变更申请", success.getFormShowParameter().getCaption());
        assertEquals("wtam_buchangeotherdetail", success.getFormShowParameter().getCustomParam("detailFormId"));
        assertEquals(saved.getPkValue(), success.getFormShowParameter().getCustomParam("pkId"));
    }

    /** BTMEI-1..8, 10, 11 and MBCEE-2 on a change page: the card pickers of the rows the change rules leave open. */
    @Test
    void cardsPickedOnTheChangePage() {
        Seed s = Seed.standard();
        Seed.row("wtbs_billsysparam", "anytype", false);
        // Only s.tripType has isvehicle, on the type and in its rule, so only row 0's card shows
        // istravelrequire.
        s.tripType.set("isvehicle", true);
        new HRBaseServiceHelper("wtbd_traveltype").saveOne(s.tripType);
        DynamicObject other = Seed.row("wtbd_traveltype", "number", "T02", "name", "Abroad", "enable", "1", "unit", "A");
        DynamicObject plan = Seed.row("wtp_tpplan", "number", "P1");
        for (DynamicObject type : new DynamicObject[] {s.tripType, other}) {
            DynamicObject rule = plan.getDynamicObjectCollection("entryentity").addNew();
            rule.set("traveltype", type.getPkValue());
            // Both rules allow change and type change, so both rows can be edited.
            rule.set("allowchange", true);
            rule.set("istypechange", true);
            rule.set("isvehicle", type == s.tripType);
        }
        new HRBaseServiceHelper("wtp_tpplan").saveOne(plan);
        s.file.set("tpplan", plan.getPkValue());
        new HRBaseServiceHelper("wtp_attfilebase").saveOne(s.file);
        DynamicObject parent = bill(s, "1", s.tripType, "2026-12-21", "2026-12-24");
        parent.getDynamicObjectCollection("entryentity").get(1).set("busitriptype", other.getPkValue());
        new HRBaseServiceHelper("wtam_busitripbill").saveOne(parent);
        FormView page = change(parent);
        CardEntry cards = page.getControl("entryentity1");
        assertTrue(cards.isChildVisible(0, "istravelrequire"));
        assertFalse(cards.isChildVisible(1, "istravelrequire"));

        page.selectRows("entryentity", 1);
        // Row 1's type has no vehicle rule, so its trip tool picker opens nothing; the type picker
        // opens, and a null answer leaves the row as it was.
        page.click("flextraveltool");
        assertTrue(page.getShownForms().isEmpty());
        page.click("flexbusitriptype");
        assertEquals("wtbs_typeselect", page.lastShownForm().getFormId());
        MobChange.answer(page, null);
        page.click("startdateflex");
        assertEquals("wtbs_multiselectdate", page.lastShownForm().getFormId());
        // 2026-12-21 falls inside row 0's trip, so the dates are refused with the overlap tip.
        MobChange.answer(page, MobChange.map("startdate", "2026-12-21", "enddate", "2026-12-21", "startmethod", "2", "endmethod", "2"));
        assertEquals("tip:出差时间与其他出差信息重叠，请修改。", MobChange.lastTip(page));
        page.click("startdateflex");
        // 2026-12-24 to 2026-12-26 gives 3.00天 and sets owndate to the start date; the total
        // becomes 2 + 3 = 5.00天.
        MobChange.answer(page, MobChange.map("startdate", "2026-12-24", "enddate", "2026-12-26", "startmethod", "2", "endmethod", "2"));
        DynamicObject row = page.getModel().getEntryRowEntity("entryentity", 1);
        assertEquals("3.00天", row.getString("strapplytime"));
        assertEquals(Seed.date("2026-12-24"), row.getDate("owndate"));
        assertEquals("5.00天", text(page, "triptotaltimeflex"));

        page.selectRows("entryentity", 0);
        // With no trip tools stored the picker only gives a tip; after one is seeded the picker
        // opens and the answer sets row 0's traveltool.
        page.click("flextraveltool");
        assertEquals("tip:无交通工具数据。", MobChange.lastTip(page));
        DynamicObject car = Seed.row("wtbd_traveltool", "number", "CAR", "name", "Car");
        page.click("flextraveltool");
        assertEquals("wtbs_nohelptypeselect", page.lastShownForm().getFormId());
        MobChange.answer(page, MobChange.map("id", car.getPkValue().toString()));
        assertEquals(car.getPkValue(), page.getModel().getEntryRowEntity("entryentity", 0).getDynamicObject("traveltool").getPkValue());
        page.f7("from", 0);
        assertEquals("城市", ((CityEdit) page.getControl("from")).getCaption().toString());
        // Changing row 0's type clears its dates and date text, so the total falls to row 1's
        // 3.00天; the new type has no vehicle rule, so istravelrequire hides.
        page.click("flexbusitriptype");
        MobChange.answer(page, MobChange.map("id", other.getPkValue().toString()));
        DynamicObject first = page.getModel().getEntryRowEntity("entryentity", 0);
        assertNull(first.getDate("startdate"));
        assertEquals("", first.getString("startdatestr"));
        assertEquals("3.00天", text(page, "triptotaltimeflex"));
        assertFalse(cards.isChildVisible(0, "istravelrequire"));

        page.invokeOperation("newentry");
        assertFalse(cards.isChildVisible(2, "isreasonrequire"));
        assertTrue(cards.isChildVisible(2, "entryheadflex"));
        page.click("startdateflex");
        // The count stays at five: this click opened no date dialog.
        assertEquals(5, page.getShownForms().size());
        page.selectRows("entryentity", 2);
        // deleteentry removes rows outright. With only row 0 left, and no dates on it, the total
        // is blank and the single card hides its header.
        page.invokeOperation("deleteentry");
        assertEquals(2, page.getModel().getEntryRowCount("entryentity"));
        page.selectRows("entryentity", 1);
        page.invokeOperation("deleteentry");
        assertEquals("", text(page, "triptotaltimeflex"));
        assertFalse(cards.isChildVisible(0, "entryheadflex"));
    }

    /** MBCOE-1, 2, BTMC-1, 2 on wtam_busichangedetail; BTST-1 on wtam_buchangeselfmob and wtam_buchangeselfdetail. */
    @Test
    void rightsBoxAndSingleStyle() {
        Seed s = Seed.standard();
        FormView page = change(bill(s, "1", s.tripType, "2026-12-21"));
        // The app id is wtam, and no confirm shows while the user may see the file.
        assertEquals("wtam", page.getFormShowParameter().getAppId());
        assertTrue(page.getConfirms().isEmpty());
        // Denying the user this file makes the page open with a rights confirm; answering OK keeps
        // the file on the bill.
        RequestContext.get().getDenied().add("attfile:" + s.file.getPkValue());
        page = change(bill(s, "1", s.tripType, "2026-12-21"));
        assertEquals("权限变更", page.getConfirms().get(0).message);
        assertEquals("CONFIRM_TYPE_ATT_RIGHT", page.getConfirms().get(0).callBackId);
        page.answerOk();
        assertEquals(s.file.getPkValue(), page.getModel().getDataEntity().getDynamicObject("attfile").getPkValue());

        RequestContext.get().getDenied().clear();
        // billstyle "1" sends the change to wtam_buchangeselfmob with no app id and two panels
        // hidden; saving opens wtam_buchangeselfdetail. A bill without that style still shows
        // flexpanelap.
        DynamicObject single = bill(s, "0", s.tripType, "2026-12-21");
        single.set("billstyle", "1");
        new HRBaseServiceHelper("wtam_busitripbill").saveOne(single);
        page = change(single);
        assertEquals("wtam_buchangeselfmob", page.getFormId());
        assertNull(page.getFormShowParameter().getAppId());
        assertFalse(page.isVisible("flexpanelap"));
        assertFalse(page.isVisible("flexpanelap81"));
        DynamicObject saved = MobChange.saved(page);
        assertEquals("wtam_buchangeselfdetail", page.lastShownForm().getFormId());
        assertFalse(page.lastShownForm().isVisible("flexpanelap6"));
        assertEquals(saved.getPkValue(), page.lastShownForm().getModel().getDataEntity().getPkValue());
        assertTrue(change(bill(s, "0", s.tripType, "2026-12-21")).isVisible("flexpanelap"));
    }
}
