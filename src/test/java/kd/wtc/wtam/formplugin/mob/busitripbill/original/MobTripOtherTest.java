/*
 * Drives the mobile business-trip bill for other people through the host: new bills, bills opened
 * for edit, and the read-only detail page. Each test seeds its own data with Seed.standard() and
 * checks the model values, confirm boxes, shown forms and notifications. Entries added to the
 * request context's denied set take away a right. A version change is made by marking the seeded
 * file as not current and saving a second file row with the same boid. filledBill gives the edit
 * tests a bill that has a person and one filled trip card.
 */
package kd.wtc.wtam.formplugin.mob.busitripbill.original;

import static kd.wtc.wtam.formplugin.mob.busitripbill.original.MobTrip.answer;
import static kd.wtc.wtam.formplugin.mob.busitripbill.original.MobTrip.map;
import static kd.wtc.wtam.formplugin.mob.busitripbill.original.MobTrip.text;
import static kd.wtc.wtam.formplugin.mob.busitripbill.original.MobTrip.trip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtam.Seed;
import kd.wtc.wtam.business.busitrip.BusiTripBillKDStringHelper;

/** The bill for others on mobile: edit page wtam_busitripbillmob (BTMO, BTME) and detail page wtam_busitripdetail (MBOD, BTMC). */
class MobTripOtherTest {

    /**
     * Builds on the other-person bill from MobTripEditTest and fills card 0 with the seeded trip
     * type from 2026-12-21 to 2026-12-23, so save and submit have a complete bill.
     */
    static FormView filledBill(Seed s) {
        FormView page = MobTripEditTest.otherBillWithPerson(s);
        trip(page, 0, s.tripType, "2026-12-21", "2026-12-23");
        return page;
    }

    /** BTMO-1..6: a new bill with one card; the org is confirmed, picked from the mobile list and clears the person. */
    @Test
    void orgPickedThroughConfirmAndMobileListClearsThePerson() {
        Seed s = Seed.standard();
        FormView page = Host.openNew("wtam_busitripbillmob");
        assertEquals("wtam", page.getFormShowParameter().getAppId());
        assertEquals("1", page.getModel().getValue("applytyperadio"));
        assertEquals(1, page.getModel().getEntryRowCount("entryentity"));
        // The org pick returns null because the page first asks for confirmation, as the next
        // assert shows, and opens no list yet.
        assertNull(page.f7("org", -1));
        assertEquals("切换组织将清除单据信息，是否确认？", page.getConfirms().get(0).message);
        // Cancelling drops the request, so no org list is shown and the org is unchanged.
        page.answer(MessageBoxResult.Cancel);
        assertTrue(page.getShownForms().isEmpty());
        // The pick has to be made again because the cancelled one is gone. This time OK lets the
        // mobile org list open.
        page.f7("org", -1);
        page.answerOk();
        FormView orgList = page.lastShownForm();
        assertEquals("bos_mobileorglist", orgList.getFormId());
        assertEquals(BusiTripBillKDStringHelper.mainOrgName(), orgList.getFormShowParameter().getCaption());
        // An otherFilters value of "[]" means the org list is opened with no extra filter.
        assertEquals("[]", orgList.getFormShowParameter().getCustomParam("otherFilters"));
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(s.org.getPkValue()));
        // The picked rows are handed back as the list's close value, and the page sets the org
        // from the first row's pk.
        answer(page, picked);
        assertEquals(s.org.getPkValue(), page.getModel().getDataEntity().getDynamicObject("org").getPkValue());

        page.f7("attfilebasef7", -1);
        answer(page, map("id", s.file.getString("id")));
        trip(page, 0, s.tripType, "2026-12-21", "2026-12-23");
        // Changing the org again and closing the list with null empties the org. This also clears
        // the person, both file fields and card 0's trip type, and blanks the total-time label.
        page.f7("org", -1);
        page.answerOk();
        answer(page, null);
        DynamicObject bill = page.getModel().getDataEntity();
        assertNull(bill.get("org"));
        assertNull(bill.get("attfile"));
        assertNull(bill.get("employee"));
        assertNull(bill.get("attfilebasef7"));
        assertNull(bill.getDynamicObjectCollection("entryentity").get(0).get("busitriptype"));
        assertEquals("", text(page, "triptotaltimeflex"));
    }

    /** BTMO-7, BTMO-8, BTMO-9, BTMO-10: the rights box clears the person, the version box saves again, save and submit open pages. */
    @Test
    void rightsAndVersionBoxesThenSaveAndSubmit() {
        Seed s = Seed.standard();
        FormView page = filledBill(s);
        // Denying the seeded file makes save stop with the attendance-rights confirm instead of
        // saving.
        RequestContext.get().getDenied().add("attfile:" + s.file.getPkValue());
        assertFalse(page.invokeOperation("save").isSuccess());
        assertEquals("CONFIRM_TYPE_ATT_RIGHT", page.getConfirms().get(0).callBackId);
        // OK on the rights box clears the file and the person but keeps the org. Card 0 stays with
        // its trip type cleared.
        page.answerOk();
        assertNull(page.getModel().getValue("attfile"));
        assertNull(page.getModel().getValue("employee"));
        assertEquals(s.org.getPkValue(), page.getModel().getDataEntity().getLong("org.id"));
        assertNull(page.getModel().getValue("busitriptype", 0));
        // The denial is removed so the version part below can save.
        RequestContext.get().getDenied().clear();

        page = filledBill(s);
        // The seeded file stops being current, and a new row with the same boid becomes the
        // current version. The next save then raises the version box.
        s.file.set("iscurrentversion", false);
        new HRBaseServiceHelper("wtp_attfilebase").saveOne(s.file);
        DynamicObject v2 = Seed.row("wtp_attfilebase", "boid", s.file.getPkValue(), "employee", s.employee.getPkValue(),
                "org", s.org.getPkValue(), "status", "C", "enable", "1", "iscurrentversion", true);
        assertFalse(page.invokeOperation("save").isSuccess());
        assertEquals("CONFIRM_TYPE_ATT_VERSION", page.getConfirms().get(0).callBackId);
        // The bill already points attfilebasef7 at the new version before the box is answered.
        assertEquals(v2.getPkValue(), page.getModel().getDataEntity().getLong("attfilebasef7.id"));
        // OK saves again and opens the detail page for the same pk.
        page.answerOk();
        FormView detail = page.lastShownForm();
        assertEquals("wtam_busitripdetail", detail.getFormId());
        Object pk = page.getModel().getDataEntity().getPkValue();
        assertEquals(pk, detail.getModel().getDataEntity().getPkValue());
        // startdatestr is filled from card 0's start date by the save.
        assertEquals("2026-12-21", page.getModel().getValue("startdatestr", 0));

        // Submit opens the mobile success page, passing the bill pk and the detail form to open
        // from it.
        assertTrue(page.invokeOperation("submit").isSuccess());
        FormView success = page.lastShownForm();
        assertEquals("wtbs_mobsuccess", success.getFormId());
        assertEquals("出差申请", success.getFormShowParameter().getCaption());
        assertEquals(pk, success.getFormShowParameter().getCustomParam("pkId"));
        assertEquals("wtam_busitripdetail", success.getFormShowParameter().getCustomParam("detailFormId"));
    }

    /** BTME-2, BTME-3, BTME-4, BTCA-3, BTCA-4, BTME-5, BTME-6: an existing bill opened for edit and its person changed. */
    @Test
    void existingBillOpenedForEdit() {
        Seed s = Seed.standard();
        FormView page = filledBill(s);
        // A stale value is written before saving. The reopened bill still shows 2026-12-21, so the
        // text is rebuilt from the trip dates.
        page.getModel().setValue("startdatestr", "stale", 0);
        assertTrue(page.invokeOperation("save").isSuccess());
        Object pk = page.getModel().getDataEntity().getPkValue();

        FormView edit = MobTrip.open("wtam_busitripbillmob", pk, OperationStatus.EDIT, "isAbnormal", true);
        // 21 to 23 December counted inclusively gives 3.00 days.
        assertEquals("3.00天", text(edit, "triptotaltimeflex"));
        assertEquals("2026-12-21", edit.getModel().getValue("startdatestr", 0));
        // With isAbnormal true, flexpanelap1 is hidden and flexpanelap5 stays enabled. The
        // workflow open below flips both and also hides vectorap.
        assertFalse(edit.isVisible("flexpanelap1"));
        assertTrue(edit.isEnabled("flexpanelap5"));
        FormView wf = MobTrip.open("wtam_busitripbillmob", pk, OperationStatus.EDIT, "isAbnormal", false, "flagWorkFlow", true);
        assertTrue(wf.isVisible("flexpanelap1"));
        assertFalse(wf.isEnabled("flexpanelap5"));
        assertFalse(wf.isVisible("vectorap"));
        // needCleanAttFile makes the edit page open with the file already cleared.
        FormView clean = MobTrip.open("wtam_busitripbillmob", pk, OperationStatus.EDIT, "needCleanAttFile", true);
        assertNull(clean.getModel().getValue("attfile"));

        // Clearing the file on an open bill clears the person and attfilebasef7 as well. The org
        // and the single card stay, with the trip type emptied.
        edit.getModel().setValue("attfile", null);
        assertNull(edit.getModel().getValue("employee"));
        assertNull(edit.getModel().getValue("attfilebasef7"));
        assertEquals(s.org.getPkValue(), edit.getModel().getDataEntity().getLong("org.id"));
        assertEquals(1, edit.getModel().getEntryRowCount("entryentity"));
        assertNull(edit.getModel().getValue("busitriptype", 0));
        // Setting a person while no file is chosen only leaves a tip asking for a file.
        edit.getModel().setValue("employee", s.employee.getPkValue());
        assertEquals("tip:请选择考勤档案。", edit.getNotifications().get(edit.getNotifications().size() - 1));
    }

    /** MBOD-1, MBOD-2, MBOD-3, MBOD-5: the read-only detail page, its panels, modify and change. */
    @Test
    void detailPageOpensReadOnlyAndModifyAndChangeOpenTheirPages() {
        Seed s = Seed.standard();
        FormView page = filledBill(s);
        assertTrue(page.invokeOperation("save").isSuccess());
        Object pk = page.getModel().getDataEntity().getPkValue();
        // The pk is passed as a String custom param. The detail page turns it back into the bill
        // pk and VIEW status.
        FormView detail = MobTrip.open("wtam_busitripdetail", null, OperationStatus.VIEW, "pkId", String.valueOf(pk));
        BillShowParameter parameter = (BillShowParameter) detail.getFormShowParameter();
        assertEquals(pk, parameter.getPkId());
        assertEquals(BillOperationStatus.VIEW, parameter.getBillStatus());
        assertEquals("为他人申请出差", parameter.getCaption());
        assertEquals(pk, detail.getModel().getDataEntity().getPkValue());
        assertTrue(detail.isVisible("buttonflex"));
        assertTrue(detail.isVisible("headerflex"));
        assertFalse(detail.isVisible("approvalflex"));
        assertFalse(detail.isVisible("changebuttonflex"));

        // Two lock rows are seeded for the bill, for users 1 and 2. After modify only user 2's row
        // is left.
        Seed.row("bos_datamutex", "entitykey", "wtam_busitripbill", "dataobjid", pk, "userid", 1L);
        Seed.row("bos_datamutex", "entitykey", "wtam_busitripbill", "dataobjid", pk, "userid", 2L);
        detail.click("tblmodity");
        FormView edit = detail.lastShownForm();
        assertEquals("wtam_busitripbillmob", edit.getFormId());
        assertEquals(OperationStatus.EDIT, edit.getFormShowParameter().getStatus());
        // Modify opens the edit page with isAbnormal false and the saved file loaded.
        assertEquals(Boolean.FALSE, edit.getFormShowParameter().getCustomParam("isAbnormal"));
        assertEquals(s.file.getPkValue(), edit.getModel().getDataEntity().getLong("attfile.id"));
        assertEquals(1, Store.query("bos_datamutex").size());
        assertEquals(2L, Store.query("bos_datamutex").get(0).getLong("userid"));

        // Without the modify right, buttonflex is hidden on a newly opened detail page while the
        // header stays.
        RequestContext.get().getDenied().add("wtam_busitripbill:modify");
        FormView locked = MobTrip.open("wtam_busitripdetail", pk, OperationStatus.VIEW);
        assertFalse(locked.isVisible("buttonflex"));
        assertTrue(locked.isVisible("headerflex"));

        // The change click uses the detail page opened before the denial. It passes the pk both as
        // pkId and as parent inside the wtam_busitripbill map.
        detail.click("tblchange");
        FormView change = detail.lastShownForm();
        assertEquals("wtam_busichangedetail", change.getFormId());
        assertEquals(pk, change.getFormShowParameter().getCustomParam("pkId"));
        assertEquals(pk, ((Map<?, ?>) change.getFormShowParameter().getCustomParam("wtam_busitripbill")).get("parent"));
    }

    /** MBOD-3, BTMC-1, BTMC-2, MBOD-4, BTCA-3, BTME-5: a lost right shows the box, which leads to the edit page with the person cleared. */
    @Test
    void modifyChecksTheFileAndTheRights() {
        Seed s = Seed.standard();
        FormView page = filledBill(s);
        assertTrue(page.invokeOperation("save").isSuccess());
        Object pk = page.getModel().getDataEntity().getPkValue();
        FormView detail = MobTrip.open("wtam_busitripdetail", pk, OperationStatus.VIEW);
        // Losing the file right makes modify show a confirm box instead of opening a page.
        RequestContext.get().getDenied().add("attfile:" + s.file.getPkValue());
        detail.click("tblmodity");
        assertTrue(detail.getShownForms().isEmpty());
        assertEquals("权限变更", detail.getConfirms().get(0).message);
        // OK opens the edit page with needCleanAttFile set, so the person and both file fields
        // arrive empty and one card remains with no trip type.
        detail.answerOk();
        FormView edit = detail.lastShownForm();
        assertEquals(Boolean.TRUE, edit.getFormShowParameter().getCustomParam("needCleanAttFile"));
        assertNull(edit.getModel().getValue("attfile"));
        assertNull(edit.getModel().getValue("employee")); // BTME-5 heard the clearing made in afterBindData
        assertNull(edit.getModel().getValue("attfilebasef7"));
        assertEquals(1, edit.getModel().getEntryRowCount("entryentity"));
        assertNull(edit.getModel().getValue("busitriptype", 0));

        // Disabling the file turns modify into a tip only, with no confirm and no page, even
        // though the file denial above is still in place.
        s.file.set("enable", "0");
        new HRBaseServiceHelper("wtp_attfilebase").saveOne(s.file);
        FormView stale = MobTrip.open("wtam_busitripdetail", pk, OperationStatus.VIEW);
        stale.click("tblmodity");
        assertTrue(stale.getShownForms().isEmpty());
        assertTrue(stale.getConfirms().isEmpty());
        assertEquals("tip:出差不能修改：考勤档案已禁用。", stale.getNotifications().get(0));
    }
}
