/*
 * Tests the batch trip bill together with its entry dialog. The bill's addentry and modifyentry
 * operations open a dialog where persons and a time range are picked, and the dialog's ensure
 * checks each person and writes the passing rows back to the bill. BatchFixture supplies the orgs,
 * persons, trip types and the helpers that drive this round trip and read rows, trip times and the
 * summary text. The tests cover the rows and summary this produces, partial and total check
 * failures with the check-result form, trip type filtering, editing of an existing row, the checks
 * before save and submit, and which change flags remain after closing.
 */
package kd.wtc.wtam.formplugin.web.busitripbill.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtam.Seed;
import kd.wtc.wtam.common.constants.batch.BatchBusiKDStringHelper;
import kd.wtc.wtbs.common.model.wtctimerange.WtcTimeRangeModel;

class BatchBusiTripBillEditTest {

    @Test
    void bbe2_addEntryWithoutAdminOrgIsCancelled() {
        // Constructing the fixture seeds the data even though the instance is not kept; the bill
        // is opened directly, without an admin org, so addentry is refused with the choose-org tip
        // and no dialog opens.
        new BatchFixture();
        FormView bill = Host.openNew("wtam_batchbusitrip");
        assertFalse(bill.invokeOperation("addentry").isSuccess());
        assertEquals("tip:" + BatchBusiKDStringHelper.chooseAdminOrg(), bill.getNotifications().get(0));
        assertNull(bill.lastShownForm());
    }

    /** BBE-3/4, BBIE-1, -3, -5, -6, -7, -10, -12 (all pass), BBE-1. */
    @Test
    void everyPickedPersonGetsARowWithItsTripTime() {
        BatchFixture f = new BatchFixture();
        FormView bill = f.newBill();
        bill.invokeOperation("addentry");
        FormView dialog = bill.lastShownForm();
        assertEquals(OperationStatus.ADDNEW, dialog.getFormShowParameter().getStatus());
        assertEquals("init", ((WtcTimeRangeModel) ((CustomControl) dialog.getControl("wtctimerange")).getData()).getEvent());
        assertFalse(dialog.isVisible("applytimetxt"));
        // The dialog takes the admin org of the bill, which is adminA for a bill from newBill.
        assertEquals(f.adminA.getPkValue(), dialog.getModel().getDataEntity().getLong("adminorg.id"));
        dialog.click("btnaddentry");
        ListView picker = (ListView) dialog.lastShownForm();
        // The person picker lists all three files ordered by number, and picking two adds two rows
        // to the dialog.
        assertEquals(Arrays.asList("AF-E001", "AF-E002", "AF-E003"), picker.getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList()));
        picker.pick(f.zhang.getPkValue(), f.li.getPkValue());
        assertEquals(2, dialog.getModel().getEntryRowCount("entryentity"));
        dialog.close();

        // addTrips returns the dialog, which has closed because both persons passed. A range from
        // 6 to 8 May counts as 3 days per person, so the summary reads 2 rows and 6 days.
        assertTrue(f.addTrips(bill, "2024-05-06", "2024-05-08", f.zhang, f.li).isClosed());
        assertEquals(2, bill.getModel().getEntryRowCount("entryentity"));
        assertEquals(f.li.getPkValue(), BatchFixture.row(bill, 1).getDynamicObject("attfile").getPkValue());
        assertEquals(new BigDecimal("3"), BatchFixture.time(bill, 1));
        assertEquals("Domestic", BatchFixture.row(bill, 1).getString("busitriptypes"));
        assertEquals(Seed.date("2024-05-08"), BatchFixture.row(bill, 0).getDate("edate"));
        assertEquals("共2条出差明细，合计6天", BatchFixture.summary(bill));
        // The page-cache entry used to carry rows from the dialog back to the bill is empty once
        // they are applied.
        assertNull(bill.getPageCache().get("busiReturnToParentData"));

        // the next dialog sees the span and count of the rows already on the bill
        bill.invokeOperation("addentry");
        // The next dialog receives the row count and the earliest and latest trip dates already on
        // the bill.
        DynamicObject next = bill.lastShownForm().getModel().getDataEntity();
        assertEquals(2, next.getInt("countbusientry"));
        assertEquals(Seed.date("2024-05-06"), next.getDate("minbusidate"));
        assertEquals(Seed.date("2024-05-08"), next.getDate("maxbusidate"));
    }

    /** BBIE-12 (some fail), BBE-4 (nothing yet), BBE-5. */
    @Test
    void failedPersonsShowTheCheckResultAndTheOthersAreAdded() {
        BatchFixture f = new BatchFixture();
        FormView bill = f.newBill();
        // Zhang passes and Wang fails. The dialog closes, the check-result form opens with one
        // failure whose message starts with the person's name, and the passing row reaches the
        // bill only when that form is closed (0 rows before, 1 after).
        FormView dialog = f.addTrips(bill, "2024-05-06", "2024-05-08", f.zhang, f.wang);
        assertTrue(dialog.isClosed());
        FormView result = bill.lastShownForm();
        assertEquals("wtbs_batchbillcheckresult", result.getFormId());
        JSONObject checks = JSONObject.parseObject(bill.getPageCache().get("batchbillcheckresult"));
        assertEquals(1, checks.getIntValue("failed"));
        assertTrue(checks.getJSONArray("errors").getJSONObject(0).getString("message").startsWith("Wang Wu："));
        assertEquals(0, bill.getModel().getEntryRowCount("entryentity"));
        result.close();
        assertEquals(1, bill.getModel().getEntryRowCount("entryentity"));
        assertEquals(f.zhang.getPkValue(), BatchFixture.row(bill, 0).getDynamicObject("attfile").getPkValue());
        assertNull(bill.getPageCache().get("busiReturnToParentData"));
    }

    /** BBIE-12 (all fail): the dialog stays open with the errors; BBIE-9: a bad date rule stops "ensure". */
    @Test
    void ensureFailingForEveryoneOrOnTheDateRuleKeepsTheDialogOpen() {
        BatchFixture f = new BatchFixture();
        FormView bill = f.newBill();
        // When every person fails, the dialog stays open with an error notification and no
        // check-result form appears, so the dialog is the only form shown.
        FormView dialog = f.addTrips(bill, "2024-05-06", "2024-05-08", f.wang);
        assertFalse(dialog.isClosed());
        assertTrue(dialog.getNotifications().get(0).startsWith("error:Wang Wu："));
        assertEquals(1, bill.getShownForms().size());

        // A start date after the end date gives the ordering tip, marks the dialog row as failed
        // and adds nothing to the bill.
        dialog = f.addTrips(bill, "2024-05-08", "2024-05-06", f.zhang);
        assertFalse(dialog.isClosed());
        assertEquals(Arrays.asList("tip:出差开始时间不能晚于结束时间。"), dialog.getNotifications());
        assertFalse(dialog.getModel().getEntryEntity("entryentity").get(0).getBoolean("checksuccess"));
        assertEquals(0, bill.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void bbie8_tripTypePickerShowsValidTypesOfTheOrgAndInEditThoseOfThePlan() {
        BatchFixture f = new BatchFixture();
        // Two types are seeded that the adminA picker must leave out: T03 with enable "0", and T00
        // created under adminB. Only T01 and T02 remain.
        Seed.row("wtbd_traveltype", "number", "T03", "name", "Off", "enable", "0", "unit", "A");
        Seed.row("wtbd_traveltype", "number", "T00", "name", "Plant only", "enable", "1", "createorg", f.adminB.getPkValue());
        FormView bill = f.savedBill();
        bill.invokeOperation("addentry");
        List<DynamicObject> types = bill.lastShownForm().f7("busitriptype", -1);
        assertEquals(Arrays.asList("T01", "T02"), types.stream().map(t -> t.getString("number")).collect(Collectors.toList()));

        // Once Zhang's file has a plan that lists only the hour type, the modify dialog for that
        // row offers just T02.
        DynamicObject plan = new HRBaseServiceHelper("wtp_tpplan").generateEmptyDynamicObject();
        plan.getDynamicObjectCollection("entryentity").addNew().set("traveltype", f.hourType.getPkValue());
        new HRBaseServiceHelper("wtp_tpplan").saveOne(plan);
        f.zhang.set("tpplan", plan.getPkValue());
        new HRBaseServiceHelper("wtp_attfilebase").saveOne(f.zhang);
        bill.selectRows("entryentity", 0);
        bill.invokeOperation("modifyentry");
        types = bill.lastShownForm().f7("busitriptype", -1);
        assertEquals(Arrays.asList("T02"), types.stream().map(t -> t.getString("number")).collect(Collectors.toList()));

        // For a bill that was opened directly and given only an admin org, opening the trip type
        // picker throws KDBizException.
        FormView noOrg = Host.openNew("wtam_batchbusitrip");
        noOrg.getModel().setValue("adminorg", f.adminA.getPkValue());
        noOrg.invokeOperation("addentry");
        assertThrows(KDBizException.class, () -> noOrg.lastShownForm().f7("busitriptype", -1));
    }

    /** BBTE-5, BBIE-2, BBIE-4, BBIE-11 (fail, then success), BBTE-6. */
    @Test
    void editingARowInTheDialogWritesItBack() {
        BatchFixture f = new BatchFixture();
        FormView bill = f.savedBill();
        bill.selectRows("entryentity", 1);
        bill.invokeOperation("modifyentry");
        FormView dialog = bill.lastShownForm();
        // modifyentry stores the focused row index "1" in the page cache and opens the dialog in
        // EDIT with that row's person, its start date and a row count of 1.
        assertEquals("1", bill.getPageCache().get("entryCurrentRowIndex"));
        assertEquals(OperationStatus.EDIT, dialog.getFormShowParameter().getStatus());
        assertEquals(f.li.getPkValue(), dialog.getModel().getEntryEntity("entryentity").get(0).getDynamicObject("attfilebasef7").getPkValue());
        assertEquals(Seed.date("2024-05-06"), dialog.getModel().getValue("startdate"));
        assertFalse(dialog.isVisible("advconap"));
        assertTrue(dialog.isVisible("applytimetxt"));
        // The applied-time text follows the type: "3天" for the day type, "24小时" for the hour type
        // over the same span, and "-" with no type.
        assertEquals("3天", dialog.getModel().getValue("applytimetxt"));
        assertEquals(1, dialog.getModel().getValue("countbusientry"));

        dialog.getModel().setValue("busitriptype", f.hourType.getPkValue());
        assertEquals("24小时", dialog.getModel().getValue("applytimetxt"));
        dialog.getModel().setValue("busitriptype", null);
        assertEquals("-", dialog.getModel().getValue("applytimetxt"));
        dialog.getModel().setValue("busitriptype", f.s.tripType.getPkValue());

        // A range that starts in 2019 falls outside Li's file validity, so ensure keeps the dialog
        // open and shows a tip naming Li Si.
        BatchFixture.range(dialog, "2019-12-30", "2024-05-06");
        dialog.invokeOperation("ensure");
        assertFalse(dialog.isClosed());
        assertEquals("tip:Li Si：出差时段超出考勤档案的有效期。", dialog.getNotifications().get(0));

        // The range from 10 to 11 May counts as 2 days and replaces row 1's 3 days, so the total
        // becomes 3 + 2 = 5.
        BatchFixture.range(dialog, "2024-05-10", "2024-05-11");
        dialog.invokeOperation("ensure");
        assertTrue(dialog.isClosed());
        assertEquals(Seed.date("2024-05-10"), BatchFixture.row(bill, 1).getDate("sdate"));
        assertEquals(new BigDecimal("2"), BatchFixture.time(bill, 1));
        assertEquals("共2条出差明细，合计5天", BatchFixture.summary(bill));
    }

    @Test
    void modifyWithoutAFocusedRowOpensNoDialog() {
        BatchFixture f = new BatchFixture();
        FormView bill = f.newBill();
        // With no focused row, modifyentry fails and no dialog is shown.
        assertFalse(bill.invokeOperation("modifyentry").isSuccess());
        assertNull(bill.lastShownForm());
    }

    /** BBTE-2 (pre-check), BBTE-3 (success), BBTE-4 (failure: the check-result form). */
    @Test
    void saveAndSubmitAreCheckedFirst() {
        BatchFixture f = new BatchFixture();
        FormView empty = f.newBill();
        // A bill without rows is refused before saving, with a tip to add trip rows.
        assertFalse(empty.invokeOperation("save").isSuccess());
        assertEquals(Arrays.asList("tip:请添加出差明细。"), empty.getNotifications());

        FormView bill = f.savedBill();
        Object pk = bill.getModel().getDataEntity().getPkValue();
        // After Li's file ends on 7 May, the stored 6 to 8 May row fails the submit. The
        // check-result errors carry that row's pk, and the stored status stays "A".
        f.li.set("enddate", Seed.date("2024-05-07"));
        new HRBaseServiceHelper("wtp_attfilebase").saveOne(f.li);
        assertFalse(bill.invokeOperation("submit").isSuccess());
        assertEquals("wtbs_batchbillcheckresult", bill.lastShownForm().getFormId());
        JSONObject checks = JSONObject.parseObject(bill.getPageCache().get("batchbillcheckresult"));
        assertEquals(BatchFixture.row(bill, 1).getPkValue(), checks.getJSONArray("errors").getJSONObject(0).getLong("pk"));
        assertEquals("A", Store.load("wtam_batchbusitrip", pk).getString("billstatus"));

        // Ending the row's subentry on 7 May brings it inside the file validity, so submit
        // succeeds, the stored status becomes "B" and the model is no longer marked changed.
        BatchFixture.row(bill, 1).getDynamicObjectCollection("subentryentity").get(0).set("enddate", Seed.date("2024-05-07"));
        assertTrue(bill.invokeOperation("submit").isSuccess());
        assertEquals("B", Store.load("wtam_batchbusitrip", pk).getString("billstatus"));
        assertFalse(bill.getModel().getDataChanged());
    }

    /** BBE-1, BBTE-1 (open), BBTE-8 (row deleted), BBTE-7 (close). */
    @Test
    void openedBillShowsItsRowsAndKeepsOnlyTripChangesOnClose() {
        BatchFixture f = new BatchFixture();
        Object pk = f.savedBill().getModel().getDataEntity().getPkValue();
        // On reopening, the summary is rebuilt from the stored rows and the model is not marked
        // changed.
        FormView bill = Host.openBill("wtam_batchbusitrip", pk);
        assertEquals(Seed.date("2024-05-06"), BatchFixture.row(bill, 1).getDate("sdate"));
        assertEquals("共2条出差明细，合计6天", BatchFixture.summary(bill));
        assertFalse(bill.getModel().getDataChanged());

        bill.selectRows("entryentity", 0);
        // Deleting row 0 leaves one row of 3 days in the summary.
        bill.invokeOperation("deleteentry");
        assertEquals("共1条出差明细，合计3天", BatchFixture.summary(bill));

        bill.getModel().setValue("billno", "BB-1");
        bill.getModel().setValue("adminorg", f.adminB.getPkValue());
        bill.getModel().setValue("sdate", Seed.date("2024-05-01"), 0);
        bill.getModel().setValue("attfilebasef7", f.zhang.getPkValue(), 0);
        // After close, billno and the row's sdate no longer carry a change flag, while adminorg
        // and the row's attfilebasef7 still do.
        bill.close();
        DynamicObject head = bill.getModel().getDataEntity();
        assertFalse(changed(head, "billno"));
        assertTrue(changed(head, "adminorg"));
        assertFalse(changed(BatchFixture.row(bill, 0), "sdate"));
        assertTrue(changed(BatchFixture.row(bill, 0), "attfilebasef7"));
    }

    /**
     * Reads the row's business-changed flag for one field, found by that property's ordinal in the
     * row's type.
     */
    private static boolean changed(DynamicObject row, String field) {
        return row.getDataEntityState().isBizChanged(row.getDynamicObjectType().getProperty(field).getOrdinal());
    }
}
