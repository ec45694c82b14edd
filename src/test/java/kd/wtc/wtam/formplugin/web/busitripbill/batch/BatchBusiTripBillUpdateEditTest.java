/*
 * Tests the batch trip change bill that is opened from a stored batch bill, its history list, and
 * a submit run from the batch bill list. openChange opens a change bill for a parent pk with the
 * custom params the form expects, and endFile moves a person's file end date and saves it so that
 * later checks see the new date. Opening a change bill adds a row to bos_datamutex, which refuses
 * a second open of the same parent until the first change bill closes. The tests then change the
 * change type, cancel and restore rows, edit a row through the dialog, and submit to reach the
 * history list.
 */
package kd.wtc.wtam.formplugin.web.busitripbill.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtam.Seed;

class BatchBusiTripBillUpdateEditTest {

    /** A user opens a new change bill of the bill, as the "change" operation does (the parent id as text). */
    static FormView openChange(Object parentPk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("wtam_batchbusiupdate");
        parameter.setCustomParam("parent", String.valueOf(parentPk));
        parameter.setCustomParam("wtcbill_hasright", "1");
        parameter.setCustomParam("billopenfrom", "list");
        return Host.open(parameter);
    }

    static void endFile(DynamicObject file, String end) {
        file.set("enddate", Seed.date(end));
        // The file is saved through the service helper so that the validity checks of later
        // operations read the new end date.
        new HRBaseServiceHelper("wtp_attfilebase").saveOne(file);
    }

    /** BBUE-1, BBUE-2 (lock), BBUE-3 (open), BBUE-4 (change type), BBUE-5 (ids), BBUE-6 (change record). */
    @Test
    void newChangeBillLocksItsParentAndCancelsOrRestoresAllRows() {
        BatchFixture f = new BatchFixture();
        Object pk = f.savedBill().getModel().getDataEntity().getPkValue();
        FormView change = openChange(pk);
        // The first open adds one mutex row; a second open for the same parent is refused with a
        // tip and never opens.
        assertEquals(1, Store.query("bos_datamutex").size());
        FormView second = openChange(pk);
        assertFalse(second.isOpened());
        assertTrue(second.getNotifications().get(0).startsWith("tip:单据正在被其他用户操作"));

        DynamicObject bill = change.getModel().getDataEntity();
        assertTrue(bill.getBoolean("ischangebill"));
        assertEquals(2, bill.getDynamicObjectCollection("entryentity").size());
        // Each copied subentry's entryparentid holds the id of the matching subentry in the
        // original bill, which links change rows to their source rows.
        long originalSubId = Store.load("wtam_batchbusitrip", pk).getDynamicObjectCollection("entryentity").get(0)
                .getDynamicObjectCollection("subentryentity").get(0).getLong("id");
        assertEquals(originalSubId, BatchFixture.row(change, 0).getDynamicObjectCollection("subentryentity").get(0).getLong("entryparentid"));
        // Opening also shows a list whose only row is the parent bill.
        assertEquals(Arrays.asList(pk), ((ListView) change.lastShownForm()).getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        // On open, rows can be cancelled but not restored, and the model is not marked changed.
        assertTrue(change.isEnabled("cancelentry", 0));
        assertFalse(change.isEnabled("uncancelentry", 0));
        assertFalse(change.getModel().getDataChanged());

        // Change type "2" marks every row as not a trip with zero time, gives a summary of 0 rows
        // and 0 days, and keeps restore disabled. Type "1" brings back 3 days per row and a total
        // of 6.
        change.getModel().setValue("changetype", "2");
        assertTrue(BatchFixture.row(change, 1).getBoolean("isnottrip"));
        assertEquals(BigDecimal.ZERO, BatchFixture.time(change, 1));
        assertEquals("共0条出差明细，合计0天", BatchFixture.summary(change));
        assertFalse(change.isEnabled("uncancelentry", 1));
        change.getModel().setValue("changetype", "1");
        assertFalse(BatchFixture.row(change, 1).getBoolean("isnottrip"));
        assertEquals(new BigDecimal("3"), BatchFixture.time(change, 1));
        assertEquals("共2条出差明细，合计6天", BatchFixture.summary(change));

        change.selectRows("entryentity", 1);
        change.invokeOperation("changeddetail");
        FormView detail = change.lastShownForm();
        assertEquals("wtbs_showchangedetail", detail.getFormId());
        // The change-detail form gets the row's own id, which must be non-zero, the parent pk and
        // an isbatch flag of true.
        long rowId = BatchFixture.row(change, 1).getLong("id");
        assertTrue(rowId != 0L);
        assertEquals(rowId, (long) detail.getFormShowParameter().getCustomParam("entryid"));
        assertEquals(pk, detail.getFormShowParameter().getCustomParam("parentid"));
        assertEquals(true, detail.getFormShowParameter().getCustomParam("isbatch"));

        // Closing the change bill removes the mutex row, so a new change bill for the same parent
        // opens.
        change.close();
        assertTrue(Store.query("bos_datamutex").isEmpty());
        assertTrue(openChange(pk).isOpened());
    }

    /** BBUE-7 (cancel a row), BBUE-8 (restore: refused with its error shown, then done), BBUE-9 (history reloaded), BBTE-6 on a change bill. */
    @Test
    void oneRowIsCancelledAndRestored() {
        BatchFixture f = new BatchFixture();
        Object pk = f.savedBill().getModel().getDataEntity().getPkValue();
        FormView change = openChange(pk);
        change.selectRows("entryentity", 1);
        // Cancelling row 1 sets it to not a trip with zero time and enables restore; the summary
        // counts only row 0, giving 1 row and 3 days.
        assertTrue(change.invokeOperation("cancelentry").isSuccess());
        assertTrue(BatchFixture.row(change, 1).getBoolean("isnottrip"));
        assertEquals(BigDecimal.ZERO, BatchFixture.time(change, 1));
        assertTrue(change.isEnabled("uncancelentry", 1));
        assertEquals("共1条出差明细，合计3天", BatchFixture.summary(change));

        // Restoring checks the file validity again. With Li's file ending on 7 May the restore
        // fails with an error and the row stays cancelled; after the end date moves to 2999 it
        // succeeds and the 3 days return.
        endFile(f.li, "2024-05-07");
        assertFalse(change.invokeOperation("uncancelentry").isSuccess());
        assertEquals("error:Li Si：出差时段超出考勤档案的有效期。", change.getNotifications().get(change.getNotifications().size() - 1));
        assertTrue(BatchFixture.row(change, 1).getBoolean("isnottrip"));
        endFile(f.li, "2999-12-31");
        assertTrue(change.invokeOperation("uncancelentry").isSuccess());
        assertFalse(BatchFixture.row(change, 1).getBoolean("isnottrip"));
        assertEquals(new BigDecimal("3"), BatchFixture.time(change, 1));

        change.selectRows("entryentity", 0);
        change.invokeOperation("modifyentrychange");
        FormView dialog = change.lastShownForm();
        assertTrue(dialog.getModel().getDataEntity().getBoolean("ischangebill"));
        // Ending the edited row on 6 May makes it a one-day trip. Switching the change type to "2"
        // and back to "1" keeps 1, so the restore uses the edited time and not the original 3
        // days.
        dialog.getModel().setValue("enddate", Seed.date("2024-05-06"));
        dialog.invokeOperation("ensure");
        assertEquals(new BigDecimal("1"), BatchFixture.time(change, 0));
        change.getModel().setValue("changetype", "2");
        change.getModel().setValue("changetype", "1");
        assertEquals(new BigDecimal("1"), BatchFixture.time(change, 0));

        change.getModel().setValue("billno", "BB-1-1");
        assertTrue(change.invokeOperation("submit").isSuccess());
        // After submit the history list shows two rows, one for the change bill and one for the
        // original.
        ListView history = (ListView) change.lastShownForm();
        assertEquals(2, history.getRows().size());
    }

    /** BBCL-1..4, BCLP-1: the history list of a change bill; the bills are numbered on save. */
    @Test
    void historyListLabelsTheChangesAndOpensTheOtherBills() {
        BatchFixture f = new BatchFixture();
        // The original here gets its row through addTrips and is saved through the save operation.
        FormView original = f.newBill();
        f.addTrips(original, "2024-05-06", "2024-05-08", f.zhang);
        original.invokeOperation("save");
        Object pk = original.getModel().getDataEntity().getPkValue();
        FormView change = openChange(pk);
        change.invokeOperation("submit");
        ListView history = (ListView) change.lastShownForm();
        assertEquals("批量出差变更记录", history.getFormShowParameter().getCaption());
        // The change row comes first with its change label, and the original comes second.
        assertEquals(Arrays.asList("第1次变更", "原单信息"), history.getRows().stream().map(r -> r.getString("changeinfo")).collect(Collectors.toList()));

        // Clicking the billno of row 0 gives a tip built from "000002"; row 1 opens the original
        // batch bill in VIEW, with the same custom params that openChange passes.
        history.hyperLinkClick("billno", 0);
        assertEquals("tip:" + kd.wtc.wtbs.business.bill.BillUnifyKDStringHelper.repeat("000002"), history.getNotifications().get(0));
        history.hyperLinkClick("billno", 1);
        FormView opened = history.lastShownForm();
        assertEquals("wtam_batchbusitrip", opened.getFormId());
        assertEquals(OperationStatus.VIEW, opened.getFormShowParameter().getStatus());
        assertEquals(pk, opened.getModel().getDataEntity().getPkValue());
        assertEquals("1", opened.getFormShowParameter().getCustomParam("wtcbill_hasright"));
        assertEquals("list", opened.getFormShowParameter().getCustomParam("billopenfrom"));
    }

    /** BBTL-1: a failed submit on the list shows the check result of the selected bill's rows. */
    @Test
    void failedSubmitOnTheListShowsTheRowResults() {
        BatchFixture f = new BatchFixture();
        Object pk = f.savedBill().getModel().getDataEntity().getPkValue();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("wtam_batchbusitrip");
        // A list of batch bills with the stored bill selected; submit runs on that selection.
        ListView list = (ListView) Host.open(parameter);
        list.selectRows(pk);
        endFile(f.li, "2024-05-07");
        // With Li's file ended on 7 May, submit fails and the cached check result counts a total
        // of 2 rows. Once the file is extended, submit succeeds without showing another form and
        // the stored status becomes "B".
        assertFalse(list.invokeOperation("submit").isSuccess());
        assertEquals("wtbs_batchbillcheckresult", list.lastShownForm().getFormId());
        assertTrue(list.getPageCache().get("batchbillcheckresult").contains("\"total\":2"));
        endFile(f.li, "2999-12-31");
        assertTrue(list.invokeOperation("submit").isSuccess());
        assertEquals(1, list.getShownForms().size());
        assertEquals("B", Store.load("wtam_batchbusitrip", pk).getString("billstatus"));
    }
}
