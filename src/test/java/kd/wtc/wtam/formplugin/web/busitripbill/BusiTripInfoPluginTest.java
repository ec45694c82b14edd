/*
 * Tests the add and edit trip dialog opened from a trip bill. They check validation on confirm,
 * the dates allowed by the attendance file and system parameters, and the data exchanged with the
 * "wtctimerange" custom control. They also check the change rules on rows of a change bill and the
 * F7 pickers limited by plan and org. dialog() gives a new bill with the seeded file and org and
 * returns the dialog opened by "newentry". control() reads what the page last sent to the time
 * range control, and must() reads a field's required flag. Dates are entered through range() from
 * BusiTripBillEditTest.
 */
package kd.wtc.wtam.formplugin.web.busitripbill;

import static kd.wtc.wtam.formplugin.web.busitripbill.BusiTripBillEditTest.billWithTrip;
import static kd.wtc.wtam.formplugin.web.busitripbill.BusiTripBillEditTest.collapsed;
import static kd.wtc.wtam.formplugin.web.busitripbill.BusiTripBillEditTest.plan;
import static kd.wtc.wtam.formplugin.web.busitripbill.BusiTripBillEditTest.range;
import static kd.wtc.wtam.formplugin.web.busitripbill.BusiTripBillEditTest.savedBill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.field.FieldEdit;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.wtc.wtam.Seed;
import kd.wtc.wtbs.common.model.wtctimerange.WtcTimeRangeModel;

class BusiTripInfoPluginTest {

    /** A new bill for the seeded file (and org) with its add-trip dialog open. */
    static FormView dialog(Seed s) {
        // Both the file and the org are set before "newentry", because the dialog's checks and
        // pickers tests below depend on them.
        FormView bill = Host.openNew("wtam_busitripbill");
        bill.getModel().setValue("attfilebasef7", s.file.getPkValue());
        bill.getModel().setValue("org", s.org.getPkValue());
        bill.itemClick("newentry");
        return bill.lastShownForm();
    }

    static Object control(FormView dialog) {
        // Returns a WtcTimeRangeModel for events sent to the control, and a Map for the
        // chooseTimeResponse answer.
        return ((CustomControl) dialog.getControl("wtctimerange")).getData();
    }

    static boolean must(FormView dialog, String key) {
        return ((FieldEdit) dialog.getControl(key)).isMustInput();
    }

    @Test
    void confirmNeedsDatesRequiredFieldsAndNoOverlap() { // BTIP-9, BTIP-4, BTIP-6, BTBE-9
        Seed s = Seed.standard();
        // This type requires a reason, a vehicle, places and an attachment. The bill already holds
        // a trip from 12-21 to 12-23.
        DynamicObject site = Seed.row("wtbd_traveltype", "number", "T03", "name", "Site", "unit", "A", "isreasonrequired", true,
                "isvehicle", true, "isplace", true, "isneedenclosure", true);
        FormView bill = billWithTrip(s, "2026-12-21", "2026-12-23");
        bill.itemClick("newentry");
        FormView dialog = bill.lastShownForm();
        dialog.getModel().setValue("busitriptype", site.getPkValue());
        // Confirming without dates gives a tip and asks the control for its data with a "getData"
        // event. The travel tool is not required yet.
        dialog.click("btnok");
        assertTrue(dialog.getNotifications().contains("tip:请填写日期范围。"));
        assertEquals("getData", ((WtcTimeRangeModel) control(dialog)).getEvent());
        assertFalse(must(dialog, "traveltool"));
        // An overlapping range gives a tip. After a range is entered, the four type-driven fields
        // become required and enclosuremode becomes "1".
        range(dialog, 2, 2, "2026-12-22", "2026-12-24");
        assertTrue(dialog.getNotifications().contains("tip:与已添加时段重叠，请重新输入。"));
        assertTrue(must(dialog, "tripresontex") && must(dialog, "traveltool") && must(dialog, "to") && must(dialog, "from"));
        assertEquals("1", dialog.getModel().getValue("enclosuremode"));
        // A free range with the required fields still empty fails on confirm with a tip naming all
        // four.
        range(dialog, 2, 2, "2026-12-25", "2026-12-26");
        dialog.click("btnok");
        assertTrue(dialog.getNotifications().contains("tip:请按要求填写“交通工具”、“出发地”、“目的地”、“出差原因”。"));
        dialog.getModel().setValue("traveltool", Seed.row("wtbd_traveltool", "name", "Train").getPkValue());
        dialog.getModel().setValue("from", Seed.row("bd_city", "name", "Xi'an").getPkValue());
        dialog.getModel().setValue("to", Seed.row("bd_city", "name", "Wuhan").getPkValue());
        dialog.getModel().setValue("tripresontex", "Survey");
        // With all fields filled, an overlapping range still keeps the dialog open on confirm.
        range(dialog, 2, 2, "2026-12-22", "2026-12-24");
        dialog.click("btnok");
        assertFalse(dialog.isClosed());
        range(dialog, 2, 2, "2026-12-25", "2026-12-26");
        // Before the second trip is added, attlackflex is visible and attflex collapsed. After
        // confirm adds it, both are reversed.
        assertTrue(bill.isVisible("attlackflex") && collapsed(bill, "attflex"));
        dialog.click("btnok");
        assertTrue(dialog.isClosed());
        assertEquals(2, bill.getModel().getEntryEntity("entryentity").size());
        assertTrue(!bill.isVisible("attlackflex") && !collapsed(bill, "attflex"));
    }

    @Test
    void periodsOutsideTheFileOrTheAllowedRangeAreRefused() { // BTIP-6, BTIP-1
        Seed s = Seed.standard();
        FormView dialog = dialog(s);
        dialog.getModel().setValue("busitriptype", s.tripType.getPkValue());
        // 2019-12-30 to 2020-01-02 is refused as outside the file's validity and leaves no applied
        // time, while 01-02 to 01-03 gives 2.00 days.
        range(dialog, 2, 2, "2019-12-30", "2020-01-02");
        assertTrue(dialog.getNotifications().contains("tip:出差时段超出考勤档案的有效期。"));
        assertEquals("", dialog.getModel().getValue("strapplytime"));
        range(dialog, 2, 2, "2020-01-02", "2020-01-03");
        assertEquals("2.00天", dialog.getModel().getValue("strapplytime"));
        // Once the pastdays parameter is 30, the same kind of range leaves no applied time, and
        // confirm shows the start-date limit tip and keeps the dialog open.
        Seed.row("wtbs_billsysparam", "pastdays", 30);
        range(dialog, 2, 2, "2020-01-03", "2020-01-04");
        assertEquals("", dialog.getModel().getValue("strapplytime"));
        dialog.click("btnok");
        assertTrue(dialog.getNotifications().get(dialog.getNotifications().size() - 1).startsWith("tip:出差的开始日期不能早于"));
        assertFalse(dialog.isClosed());
    }

    @Test
    void typeChangeResetsThePeriodAndTheControl() { // BTIP-7, BTIC-1
        Seed s = Seed.standard();
        // An hourly trip type with applytimetype "3" and jumpstep 15.
        DynamicObject hourly = Seed.row("wtbd_traveltype", "number", "T02", "name", "Hourly", "unit", "B", "applytimetype", "3",
                "jumpstep", 15);
        FormView dialog = dialog(s);
        // The opening control event is "init" in edit mode, with no dates.
        WtcTimeRangeModel init = (WtcTimeRangeModel) control(dialog);
        assertEquals("init", init.getEvent());
        assertEquals("edit", init.getArgs().getType());
        assertEquals(2, init.getArgs().getEndMethod());
        assertEquals(Arrays.asList(null, null), init.getArgs().getDate());
        dialog.getModel().setValue("busitriptype", s.tripType.getPkValue());
        range(dialog, 2, 2, "2026-12-21", "2026-12-22");
        assertEquals("2.00天", dialog.getModel().getValue("strapplytime"));
        // Switching the type clears the start date, its text and the applied time, and sends
        // "changeType" with start method 3 and a 15-minute step.
        dialog.getModel().setValue("busitriptype", hourly.getPkValue());
        assertNull(dialog.getModel().getValue("startdate"));
        assertEquals("", dialog.getModel().getValue("startdatestr"));
        assertEquals("", dialog.getModel().getValue("strapplytime"));
        WtcTimeRangeModel change = (WtcTimeRangeModel) control(dialog);
        assertEquals("changeType", change.getEvent());
        assertEquals(3, change.getArgs().getStartMethod());
        assertEquals(15, change.getArgs().getMinuteStep());
        // 09:00 to 13:30 is 4 hours 30 minutes, shown as "4.50小时".
        range(dialog, 3, 3, "2026-12-21 09:00", "2026-12-21 13:30");
        assertEquals("2026-12-21 09:00", dialog.getModel().getValue("startdatestr"));
        assertEquals("4.50小时", dialog.getModel().getValue("strapplytime"));
    }

    @Test
    void halfDayRangeShowsMorningAndAfternoon() { // BTIC-2
        Seed s = Seed.standard();
        FormView dialog = dialog(s);
        dialog.getModel().setValue("busitriptype", s.tripType.getPkValue());
        // From the afternoon of 12-21 to the morning of 12-22 is half a day plus half a day, shown
        // as "1.00天", with startmethod "1".
        range(dialog, 1, 0, "2026-12-21", "2026-12-22");
        assertEquals("2026-12-21下半天", dialog.getModel().getValue("startdatestr"));
        assertEquals("2026-12-22上半天", dialog.getModel().getValue("enddatestr"));
        assertEquals("1", dialog.getModel().getValue("startmethod"));
        assertEquals("1.00天", dialog.getModel().getValue("strapplytime"));
    }

    @Test
    void dayPickAnswersWithTheShiftTimes() { // BTIC-3
        Seed s = Seed.standard();
        // 12-21 has a night shift ending 04:00 on the next day; 12-22 has a roster row without a
        // shift.
        DynamicObject night = Seed.row("wtbd_shift", "name", "Night", "starttime", "20:00", "endtime", "04:00", "endrefday", "1");
        Seed.row("wtbs_dutyshift", "attfile", s.file.getPkValue(), "rosterdate", Seed.date("2026-12-21"), "shift", night.getPkValue());
        Seed.row("wtbs_dutyshift", "attfile", s.file.getPkValue(), "rosterdate", Seed.date("2026-12-22"));
        FormView dialog = dialog(s);
        // Picking a start day answers with that shift's times, 20:00 on 12-21 to 04:00 on 12-22,
        // and owndate 12-21.
        dialog.customEvent("wtctimerange", "setChooseTime", "{\"date\":\"2026-12-21 00:00\",\"type\":\"start\"}");
        Map<?, ?> answer = (Map<?, ?>) control(dialog);
        assertEquals("chooseTimeResponse", answer.get("event"));
        assertEquals("start", answer.get("type"));
        assertEquals("2026-12-21", answer.get("owndate"));
        assertEquals(Arrays.asList("2026-12-21 20:00:00", "2026-12-22 04:00:00"), answer.get("args"));
        // The day without a shift answers with the whole day, 00:00 to 23:59.
        dialog.customEvent("wtctimerange", "setChooseTime", "{\"date\":\"2026-12-22\",\"type\":\"end\"}");
        assertEquals(Arrays.asList("2026-12-22 00:00:00", "2026-12-22 23:59:00"), ((Map<?, ?>) control(dialog)).get("args"));
        // Picking 12-23, which has no roster row, answers with owndate 12-22.
        dialog.customEvent("wtctimerange", "setChooseTime", "{\"date\":\"2026-12-23\",\"type\":\"end\"}");
        assertEquals("2026-12-22", ((Map<?, ?>) control(dialog)).get("owndate"));
    }

    @Test
    void changedRowFollowsTheChangeRule() { // BTIP-3, BTIP-8, BTIP-9, BTIP-11
        Seed s = Seed.standard();
        // A second trip type T02 is stored so the picker check below can show that the plan limits
        // it to the seeded type.
        Seed.row("wtbd_traveltype", "number", "T02", "name", "Abroad", "unit", "A");
        plan(s, "allowchange,isdestination", s.tripType, null);
        DynamicObject original = savedBill(s, "wtam_busitripbill", "2026-12-21");
        // A stored change bill whose only row points through entryparentid at the original's row.
        DynamicObject stored = savedBill(s, "wtam_busibillchange", "2026-12-21");
        stored.set("ischange", true);
        stored.set("parent", original.getPkValue());
        Object rowId = original.getDynamicObjectCollection("entryentity").get(0).getPkValue();
        stored.getDynamicObjectCollection("entryentity").get(0).set("entryparentid", rowId);
        new kd.hr.hbp.business.servicehelper.HRBaseServiceHelper("wtam_busibillchange").saveOne(stored);
        FormView bill = Host.openBill("wtam_busibillchange", stored.getPkValue());
        bill.selectRows("entryentity", 0);
        bill.invokeOperation("editentry");
        FormView dialog = bill.lastShownForm();
        // Editing a changed row puts the parent row id into changecheck. It disables the travel
        // tool, hides changecheck and leaves from and to editable. The bill's page cache keeps the
        // dialog's page id under tripInfoPageId.
        assertEquals(String.valueOf(rowId), dialog.getModel().getValue("changecheck"));
        assertFalse(dialog.isEnabled("traveltool") || dialog.isVisible("changecheck"));
        assertTrue(dialog.isEnabled("to") && dialog.isEnabled("from"));
        assertEquals(dialog.getPageId(), bill.getPageCache().get("tripInfoPageId"));
        assertEquals(Collections.singletonList(s.tripType.getPkValue()), Arrays.asList(dialog.f7("busitriptype", -1).get(0).getPkValue()));
        assertEquals(1, dialog.f7("busitriptype", -1).size());
        // Setting a travel tool is refused on confirm. After it is cleared, confirm closes the
        // dialog and the new destination is written to the bill row.
        dialog.getModel().setValue("to", Seed.row("bd_city", "name", "Wuhan").getPkValue());
        dialog.getModel().setValue("traveltool", Seed.row("wtbd_traveltool", "name", "Train").getPkValue());
        dialog.click("btnok");
        assertTrue(dialog.getNotifications().contains("tip:不允许变更交通工具。"));
        dialog.getModel().setValue("traveltool", null);
        dialog.click("btnok");
        assertTrue(dialog.isClosed());
        assertEquals("Wuhan", bill.getModel().getEntryRowEntity("entryentity", 0).getDynamicObject("to").getString("name"));
        bill.invokeOperation("editentry");
        dialog = bill.lastShownForm();
        // Setting changecheck to "0" enables the trip type even after it was disabled by hand.
        dialog.setEnable(Boolean.FALSE, "busitriptype");
        dialog.getModel().setValue("changecheck", "0");
        assertTrue(dialog.isEnabled("busitriptype"));
    }

    @Test
    void pickersFollowThePlanAndTheBillsOrg() { // BTIP-11
        Seed s = Seed.standard();
        Seed.row("wtbd_traveltype", "number", "T02", "name", "Abroad", "unit", "A");
        // With the plan, the type picker offers one of the two types. Both pickers use the bill's
        // org.
        plan(s, "", s.tripType, null);
        FormView dialog = dialog(s);
        assertEquals(1, dialog.f7("busitriptype", -1).size());
        assertEquals(s.org.getPkValue(), dialog.getLastPicker().getUseOrgId());
        dialog.f7("traveltool", -1);
        assertEquals(s.org.getPkValue(), dialog.getLastPicker().getUseOrgId());
        // The anytype system parameter lifts the plan limit, so both types are offered.
        Seed.row("wtbs_billsysparam", "anytype", true);
        assertEquals(2, dialog.f7("busitriptype", -1).size());
    }
}
