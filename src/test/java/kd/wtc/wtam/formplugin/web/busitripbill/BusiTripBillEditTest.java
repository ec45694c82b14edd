/*
 * Drives the trip bill form and its self-service variant through a test host to check how they
 * edit trips: opening new and stored bills, choosing an attendance file, adding, editing and
 * deleting trip rows through a dialog, prefilling from custom parameters, showing policy text,
 * opening change bills and filtering the file picker by org. Every test first builds the standard
 * seed. The static helpers split two ways: billWithTrip, addTrip and range act through form events
 * as a user would, while savedBill and plan write records straight to storage. Tests then mix both
 * kinds of setup before reading controls, model values and notifications.
 */
package kd.wtc.wtam.formplugin.web.busitripbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.field.FieldEdit;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtam.Seed;
import kd.wtc.wtam.business.busitrip.BusiTripBillKDStringHelper;

class BusiTripBillEditTest {
    /**
     * Expected notification text, with its "tip:" prefix, when a row is added before any
     * attendance file is chosen.
     */
    static final String NO_FILE_TIP = "tip:请先选择出差人员。";

    /** Opens a bill, picks the file and adds one trip through the dialog (BTBE-18, BTIP-10, BTBE-19). */
    static FormView billWithTrip(Seed s, String start, String end) {
        // The file must be set before addTrip, because adding a row with no file is refused with
        // NO_FILE_TIP and no dialog opens.
        FormView bill = Host.openNew("wtam_busitripbill");
        bill.getModel().setValue("attfilebasef7", s.file.getPkValue());
        addTrip(bill, s.tripType, start, end);
        return bill;
    }

    static FormView addTrip(FormView bill, DynamicObject type, String start, String end) {
        bill.itemClick("newentry");
        // Depends on the newentry click having opened the trip dialog as the most recently shown
        // form.
        FormView dialog = bill.lastShownForm();
        dialog.getModel().setValue("busitriptype", type.getPkValue());
        // Start and end method 2 are the whole-day methods used by every UI-added trip here, so a
        // range covering three calendar days saves a trip time of 3.
        range(dialog, 2, 2, start, end);
        // Confirming the dialog writes the row back to the bill; the dialog is returned so callers
        // can still inspect it.
        dialog.click("btnok");
        return dialog;
    }

    /** The user picks a range in the time-range control. */
    static void range(FormView dialog, int startMethod, int endMethod, String start, String end) {
        // Builds the JSON payload the range control sends, with both methods and a two-item date
        // array.
        dialog.customEvent("wtctimerange", "rangeChange", "{\"startMethod\":" + startMethod + ",\"endMethod\":" + endMethod
                + ",\"date\":[\"" + start + "\",\"" + end + "\"]}");
    }

    /** A stored bill of the form for the seeded file: one whole-day row of 2 days per start day. */
    static DynamicObject savedBill(Seed s, String form, String... startDays) {
        // Writes straight through the service helper, so no form plugin runs and derived fields
        // such as the date texts are left for the form to fill when the bill is opened.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(form);
        DynamicObject bill = helper.generateEmptyDynamicObject();
        // The bill number comes from the first start day, so at least one start day is required;
        // an empty array throws here.
        bill.set("billno", "B-" + startDays[0]);
        // Forms whose id contains "self" store apply type "0" and all others "1"; the change test
        // reads these values back.
        bill.set("applytyperadio", form.contains("self") ? "0" : "1");
        // Both file fields get the same file key, matching the single-file shape the import test
        // also expects.
        for (String field : new String[] {"attfile", "attfilebasef7"}) {
            bill.set(field, s.file.getPkValue());
        }
        bill.set("employee", s.employee.getPkValue());
        bill.set("org", s.org.getPkValue());
        for (String day : startDays) {
            DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
            row.set("busitriptype", s.tripType.getPkValue());
            row.set("startdate", Seed.date(day));
            // The end is the start plus 86,400,000 ms (24 hours), the next day, so with whole-day
            // methods the row spans two days and the triptime of 2.00 agrees with it.
            row.set("enddate", new java.util.Date(Seed.date(day).getTime() + 86400000L));
            row.set("startmethod", "2");
            row.set("endmethod", "2");
            row.set("triptime", new BigDecimal("2.00"));
            row.set("unit", "A");
        }
        helper.saveOne(bill);
        return bill;
    }

    /** Gives the seeded file a trip plan: one row per type and policy (or null), with the named rule flags set. */
    static void plan(Seed s, String flags, Object... typeAndPolicy) {
        DynamicObject plan = new HRBaseServiceHelper("wtp_tpplan").generateEmptyDynamicObject();
        for (int i = 0; i < typeAndPolicy.length; i += 2) {
            DynamicObject row = plan.getDynamicObjectCollection("entryentity").addNew();
            row.set("traveltype", ((DynamicObject) typeAndPolicy[i]).getPkValue());
            // A null policy leaves the row with no policy instead of failing on the cast.
            row.set("attpolicy", typeAndPolicy[i + 1] == null ? null : ((DynamicObject) typeAndPolicy[i + 1]).getPkValue());
            for (String flag : flags.split(",")) {
                // Splitting an empty flag string yields one empty item, which this check skips so
                // no blank field is set.
                if (!flag.isEmpty()) {
                    row.set(flag, true);
                }
            }
        }
        new HRBaseServiceHelper("wtp_tpplan").saveOne(plan);
        // The plan only reaches the bill through the file, so the file is linked and saved again.
        s.file.set("tpplan", plan.getPkValue());
        new HRBaseServiceHelper("wtp_attfilebase").saveOne(s.file);
    }

    static String text(FormView view, String key) {
        // Throws ClassCastException if the key is not a Label control.
        return ((Label) view.getControl(key)).getText();
    }

    static boolean collapsed(FormView view, String key) {
        return ((Container) view.getControl(key)).getCollapse();
    }

    @Test
    void tripAddedThroughTheDialogIsSavedWithItsTripTime() {
        Seed s = Seed.standard();
        FormView bill = billWithTrip(s, "2026-12-21", "2026-12-23");
        // Clearing first means the check below sees only keys updated by the save itself.
        bill.getUpdatedKeys().clear();
        OperationResult result = bill.invokeOperation("save");
        assertTrue(result.isSuccess());
        assertTrue(bill.getUpdatedKeys().contains("entryentity")); // BTBE-21
        DynamicObject saved = Store.load("wtam_busitripbill", result.getSuccessPkIds().get(0));
        assertEquals(s.file.getPkValue(), saved.getDynamicObject("attfile").getPkValue());
        DynamicObject row = saved.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(s.tripType.getPkValue(), row.getDynamicObject("busitriptype").getPkValue());
        assertEquals(Seed.date("2026-12-21"), row.getDate("startdate"));
        assertEquals(Seed.date("2026-12-23"), row.getDate("enddate"));
        // The own date follows the start date.
        assertEquals(Seed.date("2026-12-21"), row.getDate("owndate"));
        // compareTo ignores scale, so 3 and 3.00 both pass.
        assertEquals(0, new BigDecimal("3").compareTo(row.getBigDecimal("triptime")));
        assertEquals("A", row.getString("unit"));
        assertTrue(text(bill, "sumstr").startsWith("共1条出差信息")); // BTBE-8
    }

    @Test
    void savingWithoutTripsIsCancelledWithATip() { // BTBE-14, BTBE-15, BTBE-12
        Seed s = Seed.standard();
        FormView bill = Host.openNew("wtam_busitripbill");
        // With no file chosen the save fails and the only notification is the choose-a-file tip.
        assertFalse(bill.invokeOperation("save").isSuccess());
        assertEquals(Collections.singletonList("tip:请先选择考勤档案。"), bill.getNotifications());
        bill.getModel().setValue("attfilebasef7", s.file.getPkValue());
        assertFalse(bill.invokeOperation("save").isSuccess());
        // With a file but no rows, the entry-required tip is added.
        assertTrue(bill.getNotifications().contains("tip:" + BusiTripBillKDStringHelper.entryMust()));
        bill.itemClick("newentry");
        // Confirming the dialog untouched still adds one row, and that empty row is what blocks
        // the next save.
        bill.lastShownForm().click("btnok"); // BTBE-12: an empty trip row stops the save
        assertEquals(1, bill.getModel().getEntryRowCount("entryentity"));
        assertFalse(bill.invokeOperation("save").isSuccess());
        // Index 2 is the third tip so far: the missing file, the missing rows, then the empty
        // required start date text.
        assertEquals("tip:请填写“startdatestr”。", bill.getNotifications().get(2));
        assertTrue(Store.query("wtam_busitripbill").isEmpty());
    }

    @Test
    void existingBillGetsCaptionDateTextsAndLayout() { // BTBE-1, BTBE-4, BTBE-6, BTBE-7, BTBE-10, BTBE-12
        Seed s = Seed.standard();
        // Two rows stored with no date texts, so the texts seen below are filled on open.
        DynamicObject stored = savedBill(s, "wtam_busitripbill", "2026-12-21", "2026-12-24");
        FormView bill = Host.openBill("wtam_busitripbill", stored.getPkValue());
        // The caption is the for-other prefix joined to the seeded employee's name.
        assertEquals(BusiTripBillKDStringHelper.forOther() + "-Zhang San", bill.getFormShowParameter().getCaption());
        DynamicObject row = bill.getModel().getEntryRowEntity("entryentity", 0);
        assertEquals("2026-12-21", row.getString("startdatestr"));
        // The stored end is one day after the start, so the end text shows the next day with no
        // half-day suffix for method 2.
        assertEquals("2026-12-22", row.getString("enddatestr"));
        assertTrue(((FieldEdit) bill.getControl("startdatestr")).isMustInput());
        assertTrue(collapsed(bill, "attflex") && collapsed(bill, "busitripsysflex"));
        assertTrue(bill.isVisible("attlackflex") && bill.isVisible("lackpageflex"));
        assertFalse(bill.isVisible("pagepanel") || bill.isVisible("flexpanelap13"));
        assertTrue(bill.isVisible("flexpanelap12") && bill.isVisible("personsum"));
        // Filling the date text on open marks that property as business-changed.
        int ordinal = row.getDataEntityType().getProperties().get("startdatestr").getOrdinal();
        assertTrue(row.getDataEntityState().isBizChanged(ordinal));
        bill.close();
        // Closing the form clears the business-changed flag on the row it filled.
        assertFalse(row.getDataEntityState().isBizChanged(ordinal));
        // An attachment row keyed by the bill's id, bill type and panel key counts as a stored
        // attachment.
        Seed.row("bos_attachment", "finterid", stored.getPkValue().toString(), "fbilltype", "wtam_busitripbill", "fattachmentpanel", "attachmentpanel");
        FormView withFile = Host.openBill("wtam_busitripbill", stored.getPkValue()); // BTBE-4: the stored attachment
        // With an attachment the attachment area opens and the lack-of-attachment panel is hidden.
        assertFalse(collapsed(withFile, "attflex") || withFile.isVisible("attlackflex"));
    }

    @Test
    void newBillLayoutAndAttendanceFileCheck() { // BTBE-4, BTBE-10, BTBE-11
        Seed s = Seed.standard();
        FormView bill = Host.openNew("wtam_busitripbill");
        assertTrue(collapsed(bill, "attflex") && collapsed(bill, "busitripsysflex"));
        assertTrue(bill.isVisible("attlackflex") && bill.isVisible("flexpanelap13"));
        // A new bill with no file hides the summary, the person panel and the page panel.
        assertFalse(bill.isVisible("sumflex") || bill.isVisible("flexpanelap12") || bill.isVisible("pagepanel"));
        bill.getModel().setValue("attfilebasef7", s.file.getPkValue());
        // Choosing an approved file swaps the empty-person panel for the person panel.
        assertTrue(bill.isVisible("flexpanelap12") && !bill.isVisible("flexpanelap13"));
        DynamicObject draft = Seed.file(s.employee, s.org, "E002");
        // Status "A" gives a file that has not been approved.
        draft.set("status", "A");
        new HRBaseServiceHelper("wtp_attfilebase").saveOne(draft);
        bill.getModel().setValue("attfilebasef7", draft.getPkValue());
        assertTrue(bill.getNotifications().contains("tip:考勤档案未审核。"));
        // An unapproved file shows the not-approved tip, the default head image and the
        // empty-person panel again.
        assertEquals("/images/pc/emotion/default_person_82_82.png", ((Image) bill.getControl("imahead")).getUrl());
        assertTrue(!bill.isVisible("flexpanelap12") && bill.isVisible("flexpanelap13"));
    }

    @Test
    void openApiRowsFillANewBill() { // BTBE-2, BTBE-6, BTBE-8
        Seed s = Seed.standard();
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("wtam_busitripbill");
        Map<String, Object> row = new HashMap<>();
        row.put("busitriptype", s.tripType.getPkValue());
        row.put("startdate", "2026-12-21");
        row.put("enddate", "2026-12-22");
        // Methods "0" and "1" render as the first-half and second-half suffixes on the date texts
        // below.
        row.put("startmethod", "0");
        row.put("endmethod", "1");
        row.put("triptime", new BigDecimal(2));
        row.put("unit", "A");
        // Rows passed under this custom parameter fill the entry of a new bill on open.
        parameter.setCustomParam("openapi_entryentity", Collections.singletonList(row));
        FormView bill = Host.open(parameter);
        DynamicObjectCollection rows = bill.getModel().getEntryEntity("entryentity");
        assertEquals(1, rows.size());
        assertEquals("2026-12-21上半天", rows.get(0).getString("startdatestr"));
        assertEquals("2026-12-22下半天", rows.get(0).getString("enddatestr"));
        // The summary counts one row and sums its triptime of 2.
        assertEquals("共1条出差信息，合计2天", text(bill, "sumstr"));
        assertTrue(bill.isVisible("sumflex"));
    }

    @Test
    void assistantPrefillWritesOneValidRow() { // BTBE-3, BTCS-2, BTCS-3
        Seed s = Seed.standard();
        // The ask map is the prefill source; its apply type holds the trip type key as a string
        // and its reason becomes the row's reason text.
        Map<String, Object> ask = ask(s);
        FormView bill = Host.open(prefill(ask));
        DynamicObject row = bill.getModel().getEntryRowEntity("entryentity", 0);
        assertEquals(Seed.date("2026-12-21"), row.getDate("startdate"));
        assertEquals(Seed.date("2026-12-22"), row.getDate("enddate"));
        // The times of day in the ask are dropped, so start, end and own date are whole days.
        assertEquals(Seed.date("2026-12-21"), row.getDate("owndate"));
        assertEquals(s.tripType.getPkValue(), row.getDynamicObject("busitriptype").getPkValue());
        assertEquals("Audit", row.getString("tripresontex"));
        // The prefill does not mark the model as changed.
        assertFalse(bill.getModel().getDataChanged());
        ask.put("startmethod", "1");
        ask.put("endmethod", "0");
        ask.put("enddate", "2026-12-21 09:30");
        // A first-half end on the start day before a second-half start gives an empty range, so no
        // row is written.
        assertTrue(Host.open(prefill(ask)).getModel().getEntryEntity("entryentity").isEmpty());
        ask.put("startmethod", "3");
        // Start method "3" also yields no row.
        assertTrue(Host.open(prefill(ask)).getModel().getEntryEntity("entryentity").isEmpty());
    }

    @Test
    void assistantPrefillOfASelfBillIsTimedForTheUserAndSaved() { // BTCS-2 on the self bill
        Seed s = Seed.standard();
        BillShowParameter parameter = prefill(ask(s));
        // The same ask opened on the self bill fills the employee of the current user.
        parameter.setFormId("wtam_busitripselfbill");
        FormView bill = Host.open(parameter);
        assertEquals(s.employee.getPkValue(), bill.getModel().getDataEntity().getDynamicObject("employee").getPkValue());
        // The self bill saves into the trip bill store, where it is loaded from.
        DynamicObject saved = Store.load("wtam_busitripbill", bill.invokeOperation("save").getSuccessPkIds().get(0));
        DynamicObject row = saved.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(0, new BigDecimal(2).compareTo(row.getBigDecimal("triptime")));
        assertEquals("A", row.getString("unit"));
        // A user whose employee has no attendance file opens a self bill with the file left empty.
        Seed.row("hrpi_employee", "number", "E002", "userid", 2L);
        RequestContext.get().setCurrUserId(2L);
        assertNull(Host.openNew("wtam_busitripselfbill").getModel().getValue("attfilebasef7"));
    }

    private static Map<String, Object> ask(Seed s) {
        Map<String, Object> ask = new HashMap<>();
        ask.put("sourceKey", "HRAIC");
        ask.put("startdate", "2026-12-21 09:30");
        ask.put("enddate", "2026-12-22 18:00");
        ask.put("startmethod", "2");
        ask.put("endmethod", "2");
        ask.put("applytype", String.valueOf(s.tripType.getPkValue()));
        ask.put("applyreason", "Audit");
        return ask;
    }

    private static BillShowParameter prefill(Map<String, Object> ask) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("wtam_busitripbill");
        // Each ask entry becomes a custom parameter under its own key.
        ask.forEach(parameter::setCustomParam);
        return parameter;
    }

    @Test
    void policyTextOfTheRowsTripTypes() { // BTBE-5
        Seed s = Seed.standard();
        DynamicObject other = Seed.row("wtbd_traveltype", "number", "T02", "name", "Abroad", "unit", "A");
        DynamicObject rule = Seed.row("wtbd_attpolicy", "name", "P1", "content", "<p>Receipts</p>");
        // One plan row per trip type, each with its own policy, and no rule flags.
        plan(s, "", s.tripType, rule, other, Seed.row("wtbd_attpolicy", "name", "P2", "content", "<p>Visa</p>"));
        FormView bill = billWithTrip(s, "2026-12-21", "2026-12-22");
        String head = "<b style=\"line-height:40px;font-size:14px;color:#212121\">";
        String p = "<p style=\"line-height:20px;font-size:12px;color:#666666\">";
        // With one row the text is the row type's name in a bold heading followed by the policy's
        // paragraph with inline styles.
        assertEquals(head + "Domestic:</b>" + p + "Receipts</p>", ((RichTextEditor) bill.getControl("richtexteditorap")).getText());
        // Once a policy shows, the lack-of-page panel hides and the system area expands.
        assertFalse(bill.isVisible("lackpageflex") || collapsed(bill, "busitripsysflex"));
        addTrip(bill, other, "2026-12-24", "2026-12-24");
        // After adding a row the text follows only the latest row's type.
        assertEquals(head + "Abroad:</b>" + p + "Visa</p>", ((RichTextEditor) bill.getControl("richtexteditorap")).getText());
        // This system parameter value makes the text cover the policies of every row's type.
        Seed.row("wtbs_billsysparam", "systemdes", "1");
        bill.getModel().setValue("busitriptype", s.tripType.getPkValue(), 1);
        // Swapping the rows' types recomputes the text, now joining both policies with a dashed
        // rule.
        bill.getModel().setValue("busitriptype", other.getPkValue(), 0);
        String both = ((RichTextEditor) bill.getControl("richtexteditorap")).getText();
        assertTrue(both.contains("Visa</p>") && both.contains("Receipts</p>") && both.contains("<hr style=\"border-style: dashed;\">"));
    }

    @Test
    void changingTheEmployeeFileClearsTheRows() { // BTBE-13
        Seed s = Seed.standard();
        FormView bill = billWithTrip(s, "2026-12-21", "2026-12-22");
        // A second version of the same file, linked by boid to the seeded file.
        DynamicObject version = Seed.row("wtp_attfilebase", "boid", s.file.getPkValue(), "employee", s.employee.getPkValue(),
                "org", s.org.getPkValue(), "status", "C");
        bill.getModel().setValue("attfilebasef7", version.getPkValue());
        // Switching to another version of the same file keeps the rows.
        assertEquals(1, bill.getModel().getEntryEntity("entryentity").size());
        DynamicObject colleague = Seed.row("hrpi_employee", "number", "E002", "name", "Li Si");
        // A file of a different employee clears the rows, blanks the summary and restores the
        // empty layout.
        bill.getModel().setValue("attfilebasef7", Seed.file(colleague, s.org, "E002").getPkValue());
        assertTrue(bill.getModel().getEntryEntity("entryentity").isEmpty());
        assertEquals("", text(bill, "sumstr"));
        assertFalse(bill.isVisible("sumflex"));
        assertTrue(bill.isVisible("lackpageflex") && collapsed(bill, "busitripsysflex"));
    }

    @Test
    void editingARowInTheDialogWritesItBack() { // BTBE-16, BTIP-2, BTIC-1
        Seed s = Seed.standard();
        FormView bill = billWithTrip(s, "2026-12-21", "2026-12-23");
        addTrip(bill, s.tripType, "2026-12-26", "2026-12-26");
        bill.selectRows("entryentity", 1);
        // Editing the selected second row opens the trip dialog without adding a row.
        bill.invokeOperation("editentry");
        assertEquals(2, bill.getModel().getEntryEntity("entryentity").size());
        FormView dialog = bill.lastShownForm();
        assertEquals("wtam_busitripinfo", dialog.getFormId());
        // The dialog's row index is 2 for the selected index 1, so it is one-based.
        assertEquals(2, dialog.getModel().getValue("rowindex"));
        assertEquals(Seed.date("2026-12-26"), dialog.getModel().getValue("startdate"));
        assertEquals("2026-12-26", dialog.getModel().getValue("startdatestr"));
        // A same-day whole-day trip shows as 1.00 days.
        assertEquals("1.00天", dialog.getModel().getValue("strapplytime"));
        assertEquals(s.tripType.getPkValue(), ((DynamicObject) dialog.getModel().getValue("busitriptype")).getPkValue());
        kd.wtc.wtbs.common.model.wtctimerange.WtcTimeRangeModel control =
                (kd.wtc.wtbs.common.model.wtctimerange.WtcTimeRangeModel) ((kd.bos.ext.form.control.CustomControl) dialog.getControl("wtctimerange")).getData();
        // The range control starts with an init event carrying the row's dates at midnight and its
        // methods.
        assertEquals("init", control.getEvent());
        assertEquals(Arrays.asList("2026-12-26 00:00:00", "2026-12-26 00:00:00"), control.getArgs().getDate());
        assertEquals(2, control.getArgs().getStartMethod());
        range(dialog, 2, 2, "2026-12-27", "2026-12-28");
        dialog.click("btnok");
        // Confirming closes the dialog and rewrites row 1 in place: a two-day range gives 2.00
        // days.
        assertTrue(dialog.isClosed());
        DynamicObjectCollection rows = bill.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        assertEquals(Seed.date("2026-12-27"), rows.get(1).getDate("startdate"));
        assertEquals("2.00天", rows.get(1).getString("strapplytime"));
        // Writing back goes to the bill rows, not to the bill's return data.
        assertNull(bill.getReturnData());
        bill.invokeOperation("save");
        // A ledger row naming the first row's entry id makes that row locked for editing.
        Seed.row("wtam_busitripledger", "entryid", rows.get(0).getPkValue());
        bill.selectRows("entryentity", 0);
        bill.invokeOperation("editentry");
        // No new dialog opens for the locked row; the last shown form is still the earlier dialog
        // and a tip explains why.
        assertEquals(dialog, bill.lastShownForm());
        assertTrue(bill.getNotifications().contains("tip:出差信息已落入台账，不允许操作。"));
    }

    @Test
    void deletingRowsKeepsOne() { // BTBE-17, BTBE-4, BTBE-8
        Seed s = Seed.standard();
        FormView bill = billWithTrip(s, "2026-12-21", "2026-12-21");
        addTrip(bill, s.tripType, "2026-12-24", "2026-12-25");
        bill.selectRows("entryentity", 0, 1);
        // Deleting every row is refused with the entry-required tip and both rows stay.
        bill.invokeOperation("deleteentry");
        assertEquals(2, bill.getModel().getEntryEntity("entryentity").size());
        assertTrue(bill.getNotifications().contains("tip:" + BusiTripBillKDStringHelper.entryMust()));
        assertFalse(bill.isVisible("sumflex"));
        bill.invokeOperation("save");
        ((AttachmentPanel) bill.getControl("attachmentpanel")).upload(Collections.singletonMap("name", "ticket.pdf"));
        bill.selectRows("entryentity", 0);
        // Deleting one of two rows is allowed, leaving the second trip of two days.
        bill.invokeOperation("deleteentry");
        DynamicObjectCollection rows = bill.getModel().getEntryEntity("entryentity");
        assertEquals(1, rows.size());
        assertEquals(Seed.date("2026-12-24"), rows.get(0).getDate("startdate"));
        assertEquals("共1条出差信息，合计2天", text(bill, "sumstr"));
        assertFalse(collapsed(bill, "attflex") || bill.isVisible("attlackflex"));
    }

    @Test
    void addingRowsNeedsAFileAndStopsAfterAHundred() { // BTBE-18
        Seed.standard();
        FormView bill = Host.openNew("wtam_busitripbill");
        bill.itemClick("newentry");
        assertEquals(Collections.singletonList(NO_FILE_TIP), bill.getNotifications());
        // 101 rows exceed the row limit, so the next add shows the max-entry tip and opens no
        // dialog.
        bill.getModel().batchCreateNewEntryRow("entryentity", 101);
        bill.itemClick("newentry");
        assertTrue(bill.getNotifications().contains("tip:" + BusiTripBillKDStringHelper.maxEntry()));
        assertTrue(bill.getShownForms().isEmpty());
    }

    @Test
    void changeOpensTheChangeBill() { // BTBE-20, BTCS-1
        Seed s = Seed.standard();
        DynamicObject own = savedBill(s, "wtam_busitripselfbill", "2026-12-21");
        FormView bill = Host.openBill("wtam_busitripselfbill", own.getPkValue());
        // The open-from value is passed on to the change bill.
        bill.getFormShowParameter().setCustomParam("billopenfrom", "list");
        assertTrue(bill.invokeOperation("change").isSuccess());
        FormView change = bill.lastShownForm();
        assertEquals("wtam_busiselfbillchange", change.getFormId());
        // The change bill opens as a new bill and gets the parent bill as JSON, with its key,
        // apply type and row ids.
        assertEquals(OperationStatus.ADDNEW, change.getFormShowParameter().getStatus());
        JSONObject parent = (JSONObject) change.getFormShowParameter().getCustomParam("wtam_busitripbill");
        assertEquals(own.getPkValue(), parent.get("parent"));
        assertEquals("0", parent.get("applytyperadio"));
        JSONArray rows = (JSONArray) parent.get("entryentity");
        assertEquals(own.getDynamicObjectCollection("entryentity").get(0).getPkValue(), rows.getJSONObject(0).get("id"));
        assertEquals("list", change.getFormShowParameter().getCustomParam("billopenfrom"));
        // For a user other than the bill's employee the other-person change form opens, with apply
        // type "1".
        kd.bos.context.RequestContext.get().setCurrUserId(2L);
        bill.invokeOperation("change");
        change = bill.lastShownForm();
        assertEquals("wtam_busibillchange", change.getFormId());
        assertEquals("1", ((JSONObject) change.getFormShowParameter().getCustomParam("wtam_busitripbill")).get("applytyperadio"));
    }

    @Test
    void filePickerIsLimitedToTheBillsOrg() { // BTBE-22
        Seed s = Seed.standard();
        DynamicObject branch = Seed.row("bos_org", "number", "ORG-2", "name", "Branch");
        DynamicObject colleague = Seed.row("hrpi_employee", "number", "E002", "name", "Li Si");
        DynamicObject other = Seed.file(colleague, branch, "E002");
        FormView bill = Host.openNew("wtam_busitripbill");
        // With no org chosen both seeded files are offered.
        assertEquals(2, bill.f7("attfilebasef7", -1).size());
        bill.getModel().setValue("org", branch.getPkValue());
        List<DynamicObject> files = bill.f7("attfilebasef7", -1);
        // Setting the bill's org leaves only the file in that org.
        assertEquals(1, files.size());
        assertEquals(other.getPkValue(), files.get(0).getPkValue());
        FormView self = Host.openNew("wtam_busitripselfbill");
        self.getModel().setValue("org", branch.getPkValue());
        // The self bill does not filter files by the org.
        assertEquals(2, self.f7("attfilebasef7", -1).size());
    }
}
