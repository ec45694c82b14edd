/*
 * Tests the mobile edit page wtam_busitripbillmob on bills for others, as a user drives it:
 * picking the person, entering trips through the type and date pickers, adding and deleting cards,
 * the checks on required fields and on periods, and the required markers drawn on bind.
 * otherBillWithPerson is the common starting point, and MobTripDetailTest reuses it too. Pickers
 * are answered through MobTrip.answer, which answers whichever form was shown last. Each answer
 * therefore has to follow directly the tap or f7 that opened its picker, with no other form shown
 * in between.
 */
package kd.wtc.wtam.formplugin.mob.busitripbill.original;

import static kd.wtc.wtam.formplugin.mob.busitripbill.original.MobTrip.answer;
import static kd.wtc.wtam.formplugin.mob.busitripbill.original.MobTrip.map;
import static kd.wtc.wtam.formplugin.mob.busitripbill.original.MobTrip.text;
import static kd.wtc.wtam.formplugin.mob.busitripbill.original.MobTrip.trip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.field.CityEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.wtc.wtam.Seed;
import kd.wtc.wtam.business.busitrip.BusiTripBillKDStringHelper;

/** The mobile edit page of a bill for others (wtam_busitripbillmob): BTCA, BTME and BTMEI on original bills. */
class MobTripEditTest {

    /**
     * The org must be set before the f7, because the person picker receives it as orgId. The f7
     * returns null because it opens the picker instead of listing rows, and answering with the
     * seed file's id and boid fills the person.
     */
    static FormView otherBillWithPerson(Seed s) {
        FormView page = Host.openNew("wtam_busitripbillmob");
        page.getModel().setValue("org", s.org.getPkValue());
        assertNull(page.f7("attfilebasef7", -1));
        answer(page, map("id", s.file.getString("id"), "boid", s.file.getString("boid")));
        return page;
    }

    static CardEntry card(FormView page) {
        return page.getControl("entryentity");
    }

    /** BTCA-1, BTCA-2, BTME-1, BTMEI-5, BTMEI-8, BTMEI-3, BTMEI-4, BTMEI-2, BTME-7: a trip entered on cards and saved. */
    @Test
    void personPickedAndTripEnteredThroughThePickers() {
        Seed s = Seed.standard();
        FormView page = Host.openNew("wtam_busitripbillmob");
        page.getModel().setValue("org", s.org.getPkValue());
        assertNull(page.f7("attfilebasef7", -1));
        FormView picker = page.lastShownForm();
        assertEquals("wtbs_selectperson", picker.getFormId());
        // The person picker is told applytype "1", meaning a bill for others.
        assertEquals("1", picker.getFormShowParameter().getCustomParam("applytype"));
        assertEquals(s.org.getPkValue(), picker.getFormShowParameter().getCustomParam("orgId"));
        // Cancelling the picker with null data leaves attfile empty.
        answer(page, null);
        assertNull(page.getModel().getValue("attfile"));
        page.f7("attfilebasef7", -1);
        // An answer carrying only the file id fills attfile, employee, attfilebasef7 and org from
        // that file.
        answer(page, map("id", s.file.getString("id")));
        DynamicObject bill = page.getModel().getDataEntity();
        assertEquals(s.file.getPkValue(), bill.getDynamicObject("attfile").getPkValue());
        assertEquals(s.employee.getPkValue(), bill.getDynamicObject("employee").getPkValue());
        assertEquals(s.file.getPkValue(), bill.getDynamicObject("attfilebasef7").getPkValue());
        assertEquals(s.org.getPkValue(), bill.getDynamicObject("org").getPkValue());
        // With a single card, its head flex is hidden.
        assertFalse(card(page).isChildVisible(0, "entryheadflex"));

        page.click("flexbusitriptype");
        FormView types = page.lastShownForm();
        assertEquals("wtbs_typeselect", types.getFormId());
        answer(page, map("id", s.tripType.getString("id")));
        page.click("startdateflex");
        FormView dates = page.lastShownForm();
        assertEquals("wtbs_multiselectdate", dates.getFormId());
        // The date picker receives the whole-day start method "2" and the file's key as attFileBo.
        assertEquals("2", dates.getFormShowParameter().getCustomParam("startmethod"));
        assertEquals(s.file.getPkValue(), dates.getFormShowParameter().getCustomParam("attFileBo"));
        answer(page, map("startdate", "2026-12-21", "enddate", "2026-12-23", "startmethod", "2", "endmethod", "2"));
        // For 21–23 Dec in whole days, the row gets triptime 3, unit "A", owndate set to the start
        // date and the text "3.00天". The page total matches.
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(0, new BigDecimal("3").compareTo(row.getBigDecimal("triptime")));
        assertEquals("A", row.getString("unit"));
        assertEquals(Seed.date("2026-12-21"), row.getDate("owndate"));
        assertEquals("3.00天", row.getString("strapplytime"));
        assertEquals("3.00天", text(page, "triptotaltimeflex"));

        // A successful save opens the detail page, and the row then has a non-zero id.
        assertTrue(page.invokeOperation("save").isSuccess());
        assertEquals("wtam_busitripdetail", page.lastShownForm().getFormId());
        assertNotEquals(0L, row.getLong("id"));
    }

    /** BTME-7, BTMEI-9, BTMEI-10, BTMEI-11, BTME-1: required fields, cards added and deleted. */
    @Test
    void requiredFieldsAndCards() {
        Seed s = Seed.standard();
        FormView page = otherBillWithPerson(s);
        // Saving an empty first card is refused with one tip naming both of the missing fields,
        // type and time.
        assertFalse(page.invokeOperation("save").isSuccess());
        assertTrue(page.getNotifications().contains("tip:第1条出差信息请填写出差类型、出差时间。"));
        assertNotEquals(0L, page.getModel().getEntryRowEntity("entryentity", 0).getLong("id"));

        // mob_deleteentry is refused while only one card remains.
        assertFalse(page.invokeOperation("mob_deleteentry").isSuccess());
        assertEquals(1, page.getModel().getEntryRowCount("entryentity"));
        page.invokeOperation("newentry");
        assertEquals(2, page.getModel().getEntryRowCount("entryentity"));
        // A second card shows its head flex, but not the travel-required marker while it has no
        // type.
        assertTrue(card(page).isChildVisible(1, "entryheadflex"));
        assertFalse(card(page).isChildVisible(1, "istravelrequire"));
        // 21–22 Dec is 2 days and 24 Dec is 1 day, which gives a total of 3.00天. Deleting row 1
        // brings the total back to 2.00天 and hides the head again.
        trip(page, 0, s.tripType, "2026-12-21", "2026-12-22");
        trip(page, 1, s.tripType, "2026-12-24", "2026-12-24");
        assertEquals("3.00天", text(page, "triptotaltimeflex"));
        page.selectRows("entryentity", 1);
        assertTrue(page.invokeOperation("deleteentry").isSuccess());
        assertEquals(1, page.getModel().getEntryRowCount("entryentity"));
        assertFalse(card(page).isChildVisible(0, "entryheadflex"));
        assertEquals("2.00天", text(page, "triptotaltimeflex"));
        page.invokeOperation("newentry");
        trip(page, 1, s.tripType, "2026-12-24", "2026-12-25");
        // mob_deleteentry removes the selected row 0, so the 24–25 trip moves up to row 0 and the
        // total stays 2.00天.
        page.selectRows("entryentity", 0);
        assertTrue(page.invokeOperation("mob_deleteentry").isSuccess());
        assertEquals(Seed.date("2026-12-24"), page.getModel().getEntryRowEntity("entryentity", 0).getDate("startdate"));
        assertEquals("2.00天", text(page, "triptotaltimeflex"));
    }

    /** BTMEI-2, BTMEI-3, BTME-7: overlapping rows are told but still computed; a bad period is refused, also on submit; a new type clears the row. */
    @Test
    void datesCheckedAgainstOtherRowsAndTypeChangeClearsTheRow() {
        Seed s = Seed.standard();
        FormView page = otherBillWithPerson(s);
        page.invokeOperation("newentry");
        trip(page, 0, s.tripType, "2026-12-21", "2026-12-23");
        // Row 1 starts on 23 Dec, the last day of row 0. A checkTime tip is shown, but the row is
        // still computed as 2 days.
        trip(page, 1, s.tripType, "2026-12-23", "2026-12-24");
        assertTrue(page.getNotifications().contains("tip:" + BusiTripBillKDStringHelper.checkTime()));
        DynamicObject second = page.getModel().getEntryRowEntity("entryentity", 1);
        assertEquals(0, new BigDecimal("2").compareTo(second.getBigDecimal("triptime")));

        // The tap acts on row 1, which the last trip call left selected. The reversed period 28→26
        // only adds a tip and keeps triptime at 2.
        page.click("startdateflex");
        answer(page, map("startdate", "2026-12-28", "enddate", "2026-12-26", "startmethod", "2", "endmethod", "2"));
        assertEquals(0, new BigDecimal("2").compareTo(second.getBigDecimal("triptime")));
        assertTrue(page.getNotifications().get(page.getNotifications().size() - 1).startsWith("tip:"));
        // Submit is refused too, and its last tip asks for the start to be earlier than the end.
        assertFalse(page.invokeOperation("submit").isSuccess());
        assertEquals("tip:开始时间必须早于结束时间。", page.getNotifications().get(page.getNotifications().size() - 1));

        // Picking a different type on row 1 clears its dates, its time and its date text. The
        // total then counts only row 0: 21–23 Dec, which is 3.00天.
        DynamicObject other = Seed.row("wtbd_traveltype", "number", "T02", "name", "Abroad", "enable", "1", "unit", "A");
        page.click("flexbusitriptype");
        answer(page, map("id", other.getString("id")));
        assertEquals(other.getPkValue(), second.getDynamicObject("busitriptype").getPkValue());
        assertNull(second.getDate("startdate"));
        assertEquals(0, BigDecimal.ZERO.compareTo(second.getBigDecimal("triptime")));
        assertEquals("", second.getString("startdatestr"));
        assertEquals("3.00天", text(page, "triptotaltimeflex"));
    }

    /** BTMEI-4, BTMEI-5, BTMEI-6, BTMEI-7: the taps' guards, travel tools and city pickers. */
    @Test
    void tapsNeedAPersonAndATypeAndPickersWriteBack() {
        Seed s = Seed.standard();
        FormView page = Host.openNew("wtam_busitripbillmob");
        // With no person picked, both taps only add notifications, the first one an error, and
        // open no picker.
        page.click("startdateflex");
        page.click("flexbusitriptype");
        assertEquals(2, page.getNotifications().size());
        assertTrue(page.getNotifications().get(0).startsWith("error:请选择出差人员"));
        assertTrue(page.getShownForms().isEmpty());
        page.getModel().setValue("org", s.org.getPkValue());
        page.f7("attfilebasef7", -1);
        answer(page, map("id", s.file.getString("id")));
        // With a person picked but no type on the row, the date tap adds a tip and opens no
        // picker.
        page.click("startdateflex");
        assertEquals("tip:所选时段不可申请出差。", page.getNotifications().get(2));
        // With no travel-tool rows stored, the tool tap only adds a tip.
        page.click("flextraveltool");
        assertEquals("tip:无交通工具数据。", page.getNotifications().get(3));

        DynamicObject train = Seed.row("wtbd_traveltool", "number", "TR", "name", "Train");
        // Once a tool exists, the f7 opens wtbs_nohelptypeselect, and the answer writes the chosen
        // tool to row 0.
        assertNull(page.f7("traveltool", 0));
        assertEquals("wtbs_nohelptypeselect", page.lastShownForm().getFormId());
        answer(page, map("id", train.getString("id")));
        assertEquals(train.getPkValue(), page.getModel().getEntryRowEntity("entryentity", 0).getDynamicObject("traveltool").getPkValue());

        Seed.row("bd_city", "number", "SZ", "name", "Shenzhen");
        // The city f7 returns the one stored city as a list instead of opening a picker, and the
        // field's caption is 城市.
        assertEquals(1, page.f7("from", 0).size());
        assertEquals("城市", ((CityEdit) page.getControl("from")).getCaption().toString());

        // With the system parameter anytype false and a plan set on the file, the type tap finds
        // no types and only adds a tip.
        Seed.row("wtbs_billsysparam", "anytype", false);
        DynamicObject plan = Seed.row("wtp_tpplan", "number", "P1");
        s.file.set("tpplan", plan.getPkValue());
        new kd.hr.hbp.business.servicehelper.HRBaseServiceHelper("wtp_attfilebase").saveOne(s.file);
        page.click("flexbusitriptype");
        assertEquals("tip:无出差类型数据。", page.getNotifications().get(page.getNotifications().size() - 1));
    }

    /** BTMEI-1: on bind a typed row shows the markers its type asks for; a typeless row hides its own. */
    @Test
    void requiredMarkersFollowTheTripTypeOnBind() {
        Seed s = Seed.standard();
        // The type is saved with isvehicle true before the page opens, so its row asks for a
        // travel tool. A tool is set so that the save can pass.
        s.tripType.set("isvehicle", true);
        new kd.hr.hbp.business.servicehelper.HRBaseServiceHelper("wtbd_traveltype").saveOne(s.tripType);
        FormView page = otherBillWithPerson(s);
        trip(page, 0, s.tripType, "2026-12-21", "2026-12-23");
        assertTrue(card(page).isChildVisible(0, "istravelrequire"));
        page.getModel().setValue("traveltool", Seed.row("wtbd_traveltool", "name", "Car").getPkValue(), 0);
        assertTrue(page.invokeOperation("save").isSuccess());
        kd.hr.hbp.business.servicehelper.HRBaseServiceHelper bills = new kd.hr.hbp.business.servicehelper.HRBaseServiceHelper("wtam_busitripbill");
        DynamicObject stored = bills.loadSingle(page.getModel().getDataEntity().getPkValue());
        // An empty row is added in storage so that the reopened page binds one typed row and one
        // typeless row.
        stored.getDynamicObjectCollection("entryentity").addNew();
        bills.saveOne(stored);

        // On bind, typed row 0 shows only the travel marker, typeless row 1 hides it, and the
        // traveltool field is must-input.
        FormView edit = MobTrip.open("wtam_busitripbillmob", stored.getPkValue(), OperationStatus.EDIT);
        assertTrue(card(edit).isChildVisible(0, "istravelrequire"));
        assertFalse(card(edit).isChildVisible(0, "isreasonrequire"));
        assertFalse(card(edit).isChildVisible(1, "istravelrequire"));
        assertTrue(((FieldEdit) edit.getControl("traveltool")).isMustInput());
    }
}
