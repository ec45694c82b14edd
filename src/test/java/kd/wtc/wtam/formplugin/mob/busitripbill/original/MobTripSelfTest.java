/*
 * Drives the mobile self-apply trip pages: the edit page, which fills the applicant from the
 * current user's attendance files, and the self detail page. How many usable files the user has
 * decides whether vectorap shows, whether flexpanelap5 is enabled and what the isoneperson cache
 * holds. Tests also cover the single-style system parameter, the version box on submit, and modify
 * and change from the detail page. savedSelfBill gives the edit and detail tests a saved bill pk.
 */
package kd.wtc.wtam.formplugin.mob.busitripbill.original;

import static kd.wtc.wtam.formplugin.mob.busitripbill.original.MobTrip.trip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtam.Seed;

/** The self-apply pages on mobile: edit wtam_busitripselfbillmob (BTMS, BTST) and detail wtam_busitripselfdetail (MBSD). */
class MobTripSelfTest {

    /**
     * Opens a new self bill, whose applicant fills in by itself, fills card 0 with 2026-12-21 to
     * 2026-12-23, saves, and returns the new pk.
     */
    static Object savedSelfBill(Seed s) {
        FormView page = Host.openNew("wtam_busitripselfbillmob");
        trip(page, 0, s.tripType, "2026-12-21", "2026-12-23");
        assertTrue(page.invokeOperation("save").isSuccess());
        return page.getModel().getDataEntity().getPkValue();
    }

    /** BTMS-2, BTMS-3, BTMS-4: a new self bill is filled from the user's latest file, or stopped with a tip. */
    @Test
    void newSelfBillIsPrefilledFromTheLatestAttendanceFile() {
        Seed s = Seed.standard();
        FormView page = Host.openNew("wtam_busitripselfbillmob");
        DynamicObject bill = page.getModel().getDataEntity();
        assertEquals(s.employee.getPkValue(), bill.getDynamicObject("employee").getPkValue());
        assertEquals(s.file.getPkValue(), bill.getDynamicObject("attfile").getPkValue());
        assertEquals(s.file.getPkValue(), bill.getDynamicObject("attfilebasef7").getPkValue());
        assertEquals(s.org.getPkValue(), bill.getDynamicObject("org").getPkValue());
        // The apply type is "0" here, whereas the bill for others opens with "1".
        assertEquals("0", bill.getString("applytyperadio"));
        assertEquals(1, bill.getDynamicObjectCollection("entryentity").size());
        assertFalse(page.isVisible("vectorap"));
        // With a single file, vectorap is hidden and isoneperson is cached as "1".
        assertEquals("1", page.getPageCache().get("isoneperson"));
        assertTrue(page.getNotifications().isEmpty());

        // A second file for the same person, given start date 2024-01-01, is the one the next new
        // bill picks. With two files, vectorap shows and flexpanelap5 is enabled.
        DynamicObject later = Seed.file(s.employee, s.org, "E001-2");
        later.set("startdate", Seed.date("2024-01-01"));
        new HRBaseServiceHelper("wtp_attfilebase").saveOne(later);
        FormView two = Host.openNew("wtam_busitripselfbillmob");
        assertEquals(later.getPkValue(), two.getModel().getDataEntity().getLong("attfile.id"));
        assertTrue(two.isVisible("vectorap"));
        assertTrue(two.isEnabled("flexpanelap5"));

        // With every file of the user denied, nothing is filled: no person, a tip, and no trip
        // card.
        RequestContext.get().getDenied().add("attfile:" + s.file.getPkValue());
        RequestContext.get().getDenied().add("attfile:" + later.getPkValue());
        FormView none = Host.openNew("wtam_busitripselfbillmob");
        assertNull(none.getModel().getValue("employee"));
        assertEquals("tip:当前人员没有可用的考勤档案，请联系考勤管理员。", none.getNotifications().get(0));
        assertEquals(0, none.getModel().getEntryRowCount("entryentity"));
    }

    /** BTMS-1, BTMS-6, BTST-1: the single style of the system parameter, kept by the saved bill on both self pages. */
    @Test
    void singleStyleHidesTheSumPanels() {
        Seed s = Seed.standard();
        // With singlestyle on, billstyle becomes "1" and flexpanelap9 is hidden.
        Seed.row("wtbs_billsysparam", "singlestyle", true);
        FormView page = Host.openNew("wtam_busitripselfbillmob");
        assertEquals("1", page.getModel().getValue("billstyle"));
        assertFalse(page.isVisible("flexpanelap9"));
        // The bill is saved while the parameter is set. The edit and detail pages then hide the
        // sum panels from the saved bill.
        Object pk = savedSelfBill(s);
        FormView edit = MobTrip.open("wtam_busitripselfbillmob", pk, OperationStatus.EDIT);
        assertFalse(edit.isVisible("flexpanelap9"));
        assertFalse(edit.isVisible("flexpanelap8"));
        assertFalse(MobTrip.open("wtam_busitripselfdetail", pk, OperationStatus.VIEW).isVisible("flexpanelap"));
    }

    /** BTMS-5: opened for edit, the apply type is locked and a single applicant cannot be changed. */
    @Test
    void editLocksTheApplyTypeAndTheSingleApplicant() {
        Seed s = Seed.standard();
        Object pk = savedSelfBill(s);
        FormView edit = MobTrip.open("wtam_busitripselfbillmob", pk, OperationStatus.EDIT);
        // Opening for edit locks the apply type. With one file, flexpanelap5 is disabled, vectorap
        // is hidden and the edit cache holds "0".
        assertFalse(edit.isEnabled("applytyperadio"));
        assertFalse(edit.isEnabled("flexpanelap5"));
        assertFalse(edit.isVisible("vectorap"));
        assertEquals("0", edit.getPageCache().get("edit"));
        // A second file added after the save makes the same bill reopen with the applicant
        // changeable and isoneperson "0". The apply type stays locked.
        Seed.file(s.employee, s.org, "E001-2");
        FormView two = MobTrip.open("wtam_busitripselfbillmob", pk, OperationStatus.EDIT);
        assertTrue(two.isEnabled("flexpanelap5"));
        assertTrue(two.isVisible("vectorap"));
        assertEquals("0", two.getPageCache().get("isoneperson"));
        assertFalse(two.isEnabled("applytyperadio"));
    }

    /** BTMS-7, BTMS-8, BTMS-9: the version box saves again, save opens the self detail, submit the success page. */
    @Test
    void versionBoxSaveAndSubmit() {
        Seed s = Seed.standard();
        FormView page = Host.openNew("wtam_busitripselfbillmob");
        trip(page, 0, s.tripType, "2026-12-21", "2026-12-23");
        // The seeded file is replaced by a new current version, so submit stops with the version
        // box.
        s.file.set("iscurrentversion", false);
        new HRBaseServiceHelper("wtp_attfilebase").saveOne(s.file);
        Seed.row("wtp_attfilebase", "boid", s.file.getPkValue(), "employee", s.employee.getPkValue(),
                "org", s.org.getPkValue(), "status", "C", "enable", "1", "iscurrentversion", true);
        assertFalse(page.invokeOperation("submit").isSuccess());
        assertEquals("CONFIRM_TYPE_ATT_VERSION", page.getConfirms().get(0).callBackId);
        // OK submits straight away. The success page points at the self detail form and the bill
        // status becomes "B".
        page.answerOk();
        FormView success = page.lastShownForm();
        assertEquals("wtbs_mobsuccess", success.getFormId());
        assertEquals("wtam_busitripselfdetail", success.getFormShowParameter().getCustomParam("detailFormId"));
        assertEquals("B", page.getModel().getValue("billstatus"));
        // A later save opens the self detail page instead of the success page.
        assertTrue(page.invokeOperation("save").isSuccess());
        assertEquals("wtam_busitripselfdetail", page.lastShownForm().getFormId());
    }

    /** MBSD-1, MBSD-2, MBSD-3, MBSD-4, BTDC-2, BTDC-3: the self detail page, modify without a rights check, change. */
    @Test
    void selfDetailModifyAndChange() {
        Seed s = Seed.standard();
        Object pk = savedSelfBill(s);
        // Both the modify right and the file are denied, yet modify opens the edit page with no
        // confirm. The self detail page skips both checks.
        RequestContext.get().getDenied().add("wtam_busitripbill:modify");
        RequestContext.get().getDenied().add("attfile:" + s.file.getPkValue());
        FormView detail = MobTrip.open("wtam_busitripselfdetail", pk, OperationStatus.VIEW);
        BillShowParameter parameter = (BillShowParameter) detail.getFormShowParameter();
        assertEquals("出差申请", parameter.getCaption());
        assertEquals(BillOperationStatus.VIEW, parameter.getBillStatus());
        assertTrue(detail.isVisible("buttonflex"));
        detail.click("tblmodity");
        FormView edit = detail.lastShownForm();
        assertEquals("wtam_busitripselfbillmob", edit.getFormId());
        assertEquals(pk, edit.getModel().getDataEntity().getPkValue());
        assertTrue(detail.getConfirms().isEmpty());

        detail.click("tblchange");
        FormView change = detail.lastShownForm();
        // Change opens the self change page as a new bill.
        assertEquals("wtam_buchangeselfmob", change.getFormId());
        assertEquals(OperationStatus.ADDNEW, change.getFormShowParameter().getStatus());
    }
}
