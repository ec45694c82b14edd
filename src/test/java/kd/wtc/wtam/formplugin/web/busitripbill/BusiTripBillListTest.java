/*
 * Tests the trip bill list pages through the host harness. They check which bills are listed, what
 * the operation column shows, what bill number and barcode links open, how list operations report
 * results, and how trip-date filters are rewritten. The helpers bill, changeOf and save store rows
 * directly through HRBaseServiceHelper and set the flags the list filters on. Each test then opens
 * a fresh list with list(...), after the data is stored, so the list's query sees it. Rows are
 * found by primary key with rowOf, and status reads the stored bill rather than the list's copy.
 */
package kd.wtc.wtam.formplugin.web.busitripbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtam.Seed;
import kd.wtc.wtam.business.busitrip.BusiTripBillKDStringHelper;

class BusiTripBillListTest {

    /**
     * Opens the generic "bos_list" form for the given bill form. The "billopenfrom"="menu"
     * parameter set here is expected later on bills opened from the change history list.
     */
    static ListView list(String billFormId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(billFormId);
        parameter.setCustomParam("billopenfrom", "menu");
        return (ListView) Host.open(parameter);
    }

    /** A stored bill with one 2-day trip per start day, listed as the newest of its chain. */
    static DynamicObject bill(Seed s, String form, String... days) {
        // savedBill stores the bill first. The extra save then sets isnewbill to true and
        // billstatus to "A", because the list shows only rows flagged as newest.
        DynamicObject bill = BusiTripBillEditTest.savedBill(s, form, days);
        return save(bill, "isnewbill", true, "billstatus", "A");
    }

    /** A stored change of the bill, which stops being the newest. */
    static DynamicObject changeOf(Seed s, DynamicObject parent, String day) {
        // The change form follows the parent's applytyperadio: "0" gives wtam_busiselfbillchange,
        // any other value gives wtam_busibillchange. The parent is saved with isnewbill false, so
        // only the change stays listed. Both parent and originalid get the immediate parent's id,
        // so a second-level change points at the first change, not at the chain's start.
        DynamicObject change = bill(s, parent.getString("applytyperadio").equals("0") ? "wtam_busiselfbillchange" : "wtam_busibillchange", day);
        save(parent, "isnewbill", false);
        return save(change, "ischange", true, "parent", parent.getPkValue(), "originalid", parent.getPkValue());
    }

    /**
     * values must alternate field name and value, so ("isnewbill", true) sets one field. An odd
     * count fails at values[i + 1]. With no values the row is only stored again. The same row is
     * returned so calls can be chained.
     */
    static DynamicObject save(DynamicObject row, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        new HRBaseServiceHelper("wtam_busitripbill").saveOne(row);
        return row;
    }

    /**
     * Scans the list's current rows by primary key and returns -1 when none matches. Tests use -1
     * to assert that a bill is not listed.
     */
    static int rowOf(ListView list, DynamicObject bill) {
        for (int i = 0; i < list.getRows().size(); i++) {
            if (list.getRows().get(i).getPkValue().equals(bill.getPkValue())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reloads from Store so the result reflects the stored status, not a row the list may not have
     * refreshed.
     */
    static String status(DynamicObject bill) {
        return Store.load("wtam_busitripbill", bill.getPkValue()).getString("billstatus");
    }

    @SuppressWarnings("unchecked")
    static boolean buttonsShown(ListView list, int row) {
        // Casts the operation column cell to its items and returns true only if every item is
        // visible. An empty column also returns true, because allMatch on an empty stream is true.
        return ((List<OperationColItem>) list.getCell(row, "listoperationcolumnap")).stream().allMatch(OperationColItem::isVisible);
    }

    @Test
    void listShowsTheNewestBillsWithButtonsOnChanges() { // BTBL-1, BTBL-2, BTBL-3, BTBL-12
        // first is replaced by its change, so two rows remain: change and other. first is absent
        // (-1), the change row shows its buttons and the plain bill row hides them.
        Seed s = Seed.standard();
        DynamicObject first = bill(s, "wtam_busitripbill", "2026-12-01");
        DynamicObject change = changeOf(s, first, "2026-12-02");
        DynamicObject other = bill(s, "wtam_busitripbill", "2026-12-10");
        ListView list = list("wtam_busitripbill");
        assertEquals(2, list.getRows().size());
        assertEquals(-1, rowOf(list, first));
        assertFalse(list.isCustomSum());
        assertTrue(buttonsShown(list, rowOf(list, change)));
        assertFalse(buttonsShown(list, rowOf(list, other)));
    }

    @Test
    void savedChangeBecomesTheNewestOfItsChain() { // BTBL-12 with the versions the bills' save keeps
        Seed s = Seed.standard();
        // Saving through the edit page sets originalid to the bill's own id, and the bill is
        // listed alone.
        FormView first = BusiTripBillEditTest.billWithTrip(s, "2026-12-21", "2026-12-23");
        first.invokeOperation("save");
        DynamicObject original = first.getModel().getDataEntity();
        assertEquals(original.getPkValue(), original.getLong("originalid"));
        assertEquals(1, list("wtam_busitripbill").getRows().size());
        // Saving the change from the edit page takes the original's place in the list, and the
        // change keeps the original's id in originalid.
        FormView change = BusiTripChangeBillEditTest.change(Store.load("wtam_busitripbill", original.getPkValue()));
        change.invokeOperation("save");
        ListView list = list("wtam_busitripbill");
        assertEquals(1, list.getRows().size());
        assertEquals(change.getModel().getDataEntity().getPkValue(), list.getRows().get(0).getPkValue());
        assertEquals(original.getPkValue(), list.getRows().get(0).getLong("originalid"));
    }

    @Test
    void billNumberAndBarcodeShowTheChangeHistory() { // BTBL-4, BTBL-9, BTCL-1, BTCL-2, BTCL-3
        Seed s = Seed.standard();
        // Builds a chain first, change, second, then moves first to a second org that the current
        // user is denied. The history below still lists first, so org rights do not filter the
        // history rows.
        DynamicObject first = bill(s, "wtam_busitripbill", "2026-12-01");
        DynamicObject change = changeOf(s, first, "2026-12-02");
        DynamicObject second = changeOf(s, change, "2026-12-03");
        save(first, "org", Seed.row("bos_org", "number", "ORG-2").getPkValue());
        RequestContext.get().getDenied().add("org:" + first.getDynamicObject("org").getPkValue());
        ListView list = list("wtam_busitripbill");
        // Clicking the barcode of the newest bill opens a modal list of wtam_busibillchange bills,
        // 1050px wide. Its rows run newest first, labelled change 2, change 1 and original.
        list.hyperLinkClick("barcode", rowOf(list, second));
        ListView history = (ListView) list.lastShownForm();
        assertEquals("wtam_busibillchange", history.getBillFormId());
        assertEquals(ShowType.Modal, history.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals("1050px", history.getFormShowParameter().getOpenStyle().getInlineStyleCss().getWidth());
        assertEquals("出差变更历史", history.getFormShowParameter().getCaption());
        assertFalse(history.isCustomSum());
        assertEquals(Arrays.asList(second.getPkValue(), change.getPkValue(), first.getPkValue()),
                Arrays.asList(history.getRows().stream().map(DynamicObject::getPkValue).toArray()));
        assertEquals(Arrays.asList("第2次变更", "第1次变更", "原单信息"), Arrays.asList(history.getRows().stream().map(r -> r.get("changeinfo")).toArray()));

        // Running the barcode operation on the middle change gives two rows instead of three, so a
        // change made after the selected bill is left out.
        list.selectRows(change.getPkValue());
        assertTrue(list.invokeOperation("barcode").isSuccess());
        assertEquals(2, ((ListView) list.lastShownForm()).getRows().size());
    }

    @Test
    void historyRowsOpenAsViewOnlyBills() { // BTSL-2, BTCL-4, BTCL-5, BTCL-6, BTCL-7
        Seed s = Seed.standard();
        DynamicObject first = bill(s, "wtam_busitripbill", "2026-12-01");
        DynamicObject change = changeOf(s, first, "2026-12-02");
        // Uses the self-service list with app id "wtam". showhisbill reports failure yet still
        // opens the history, which carries wtcbill_hasright "1".
        ListView list = list("wtam_busitripselfbill");
        list.getFormShowParameter().setAppId("wtam");
        list.selectRows(change.getPkValue());
        assertFalse(list.invokeOperation("showhisbill").isSuccess());
        ListView history = (ListView) list.lastShownForm();
        assertEquals("wtam_busibillchange", history.getBillFormId());
        assertEquals("1", history.getFormShowParameter().getCustomParam("wtcbill_hasright"));
        // Row 1 of the newest-first history is the original bill. It opens view-only in a new main
        // tab, keeping the rights flag, billopenfrom and app id.
        history.hyperLinkClick("billno", 1);
        BillShowParameter opened = (BillShowParameter) history.lastShownForm().getFormShowParameter();
        assertEquals("wtam_busitripbill", opened.getFormId());
        assertEquals(first.getPkValue(), opened.getPkId());
        assertEquals(ShowType.MainNewTabPage, opened.getOpenStyle().getShowType());
        assertEquals(BillOperationStatus.VIEW, opened.getBillStatus());
        assertTrue(opened.isHasRight());
        assertEquals("1", opened.getCustomParam("wtcbill_hasright"));
        assertEquals("menu", opened.getCustomParam("billopenfrom"));
        assertEquals("wtam", history.getFormShowParameter().getAppId());

        // Opening the change bill itself shows its chain list first. Clicking the change's own
        // bill number opens nothing and shows the "already open" tip for B-2026-12-02.
        FormView changePage = Host.openBill("wtam_busibillchange", change.getPkValue());
        ListView chain = (ListView) changePage.getShownForms().get(0);
        chain.hyperLinkClick("billno", rowOf(chain, change));
        assertTrue(chain.getShownForms().isEmpty());
        assertTrue(chain.getNotifications().contains("tip:单据B-2026-12-02已打开。"));

        // After the original is deleted, the same click opens no form and shows an error that the
        // data no longer exists.
        new HRBaseServiceHelper("wtam_busitripbill").delete(first.getPkValue());
        int shown = history.getShownForms().size();
        history.hyperLinkClick("billno", 1);
        assertEquals(shown, history.getShownForms().size());
        assertTrue(history.getNotifications().contains("error:数据已不存在，请刷新页面。"));
    }

    @Test
    void listOperationsRunOnTheBillsWithTipsWarningsAndErrors() { // BTBL-5, BTOL-1, BTBL-10
        Seed s = Seed.standard();
        // The 12-02 trip overlaps the 2-day trip starting 12-01. The 12-20 bill's entries are
        // cleared and stored, so it has no trip rows.
        DynamicObject saved = bill(s, "wtam_busitripbill", "2026-12-01");
        DynamicObject overlapping = bill(s, "wtam_busitripbill", "2026-12-02");
        DynamicObject alone = bill(s, "wtam_busitripbill", "2026-12-10");
        DynamicObject empty = bill(s, "wtam_busitripbill", "2026-12-20");
        empty.getDynamicObjectCollection("entryentity").clear();
        save(empty);
        ListView list = list("wtam_busitripbill");
        // The submit result is not reported as success, yet the stored and listed status of the
        // lone bill both move from "A" to "B" and a success notice is shown.
        list.selectRows(alone.getPkValue());
        assertFalse(list.invokeOperation("submit").isSuccess());
        assertEquals("B", status(alone));
        assertTrue(list.getNotifications().contains("success:提交成功。"));
        assertEquals("B", list.getRows().get(rowOf(list, alone)).getString("billstatus"));

        // A bill without entries stays "A", with the error text from
        // BusiTripBillKDStringHelper.entryMust().
        list.selectRows(empty.getPkValue());
        list.invokeOperation("submit");
        assertEquals("A", status(empty));
        assertTrue(list.getNotifications().contains("error:" + BusiTripBillKDStringHelper.entryMust()));

        // An overlap asks for confirmation naming the overlapped bill. Cancel leaves "A", and
        // submitting again then answering OK moves the bill to "B".
        list.selectRows(overlapping.getPkValue());
        list.invokeOperation("submit");
        assertEquals("A", status(overlapping));
        assertTrue(list.getConfirms().get(0).message.startsWith("该时段与已保存的出差单B-2026-12-01重叠。"));
        list.answer(MessageBoxResult.Cancel);
        assertEquals("A", status(overlapping));
        list.invokeOperation("submit");
        list.answerOk();
        assertEquals("B", status(overlapping));

        // wfauditing succeeds on the entry-less bill and its list row shows "C".
        list.selectRows(empty.getPkValue());
        assertTrue(list.invokeOperation("wfauditing").isSuccess());
        assertEquals("C", list.getRows().get(rowOf(list, empty)).getString("billstatus"));
    }

    @Test
    void printAndChangeCheckTheSelection() { // BTBL-6, BTBL-7, BTBL-8, BTBL-11
        Seed s = Seed.standard();
        DynamicObject one = bill(s, "wtam_busitripbill", "2026-12-01");
        DynamicObject two = bill(s, "wtam_busitripbill", "2026-12-05");
        ListView list = list("wtam_busitripbill");
        // Print preview accepts two rows, but change refuses them with a tip to select a single
        // bill.
        list.selectRows(one.getPkValue(), two.getPkValue());
        assertTrue(list.invokeOperation("printpreview").isSuccess());
        assertFalse(list.invokeOperation("change").isSuccess());
        assertTrue(list.getNotifications().contains("tip:请选择一条单据变更。"));
        // With one of two selected bills deleted, print preview fails with an error naming the
        // missing bill number. With only the deleted bill selected, the error is the generic "data
        // no longer exists".
        new HRBaseServiceHelper("wtam_busitripbill").delete(two.getPkValue());
        assertFalse(list.invokeOperation("printpreview").isSuccess());
        assertEquals("error:单据编号：B-2026-12-05已不存在，请刷新页面。", list.getNotifications().get(list.getNotifications().size() - 1));
        list.selectRows(two.getPkValue());
        list.invokeOperation("printpreview");
        assertEquals("error:数据已不存在，请刷新页面。", list.getNotifications().get(list.getNotifications().size() - 1));

        // Change on one bill opens a wtam_busibillchange page whose parent is that bill. The test
        // clears the parent's isnewbill itself before closing. Closing then clears the selection
        // and refreshes the list to show only the change.
        list.selectRows(one.getPkValue());
        assertTrue(list.invokeOperation("change").isSuccess());
        FormView change = list.lastShownForm();
        assertEquals("wtam_busibillchange", change.getFormId());
        assertEquals(one.getPkValue(), change.getModel().getDataEntity().getLong("parent"));
        change.invokeOperation("save");
        save(one, "isnewbill", false);
        change.close();
        assertTrue(list.getSelectedRows().isEmpty());
        assertEquals(1, list.getRows().size());
        assertEquals(change.getModel().getDataEntity().getPkValue(), list.getRows().get(0).getPkValue());
    }

    @Test
    void changeOfAChangeCopiesTheAttachmentsAgain() { // BTCE-3 (S11), BTBL-8
        // One attachment row is stored for the original, and a first change is saved through the
        // edit page.
        Seed s = Seed.standard();
        DynamicObject first = bill(s, "wtam_busitripbill", "2026-12-01");
        Seed.row("bos_attachment", "finterid", first.getPkValue().toString(), "fbilltype", "wtam_busitripbill");
        FormView change = BusiTripChangeBillEditTest.change(first);
        Object changeId = change.invokeOperation("save").getSuccessPkIds().get(0);
        change.close();
        save(first, "isnewbill", false);
        ListView list = list("wtam_busitripbill");
        // Change is run from the list on a change bill. Exactly one attachment already has the new
        // page's id as finterid before that page is saved.
        list.selectRows(changeId);
        list.invokeOperation("change");
        Object secondId = list.lastShownForm().getModel().getDataEntity().getPkValue();
        assertEquals(1, new HRBaseServiceHelper("bos_attachment").count("", new QFilter("finterid", "=", secondId.toString()).toArray()));
    }

    @Test
    void closingABillOpenedFromAListRefreshesIt() { // BTOL-2, BTSL-1, BTSL-3
        Seed s = Seed.standard();
        // own is a plain self-service bill; change is the newest of another self-service chain.
        DynamicObject own = bill(s, "wtam_busitripselfbill", "2026-12-01");
        DynamicObject change = changeOf(s, bill(s, "wtam_busitripselfbill", "2026-12-03"), "2026-12-04");
        // Both list forms must show the same button visibility for the same rows.
        for (String form : new String[] {"wtam_busitripbill", "wtam_busitripselfbill"}) {
            ListView list = list(form);
            assertFalse(buttonsShown(list, rowOf(list, own)));
            assertTrue(buttonsShown(list, rowOf(list, change)));
            list.selectRows(own.getPkValue());
            list.hyperLinkClick("billno", rowOf(list, own));
            // The stored status becomes "C" plus the form id length, "C17" or "C21", so each pass
            // checks a value that the earlier pass did not write.
            save(Store.load("wtam_busitripbill", own.getPkValue()), "billstatus", "C" + form.length());
            // Closing the bill page opened from the bill number link clears the list selection and
            // reloads the row with the new status.
            list.lastShownForm().close();
            assertTrue(list.getSelectedRows().isEmpty());
            assertEquals("C" + form.length(), list.getRows().get(rowOf(list, own)).getString("billstatus"));
        }
    }

    @Test
    void tripDateFiltersBecomeAnEntryOverlapWithinTheAllowedRange() { // BTBL-13, BTBL-14, BTBL-15
        Seed s = Seed.standard();
        DynamicObject early = bill(s, "wtam_busitripbill", "2026-11-01");
        DynamicObject late = bill(s, "wtam_busitripbill", "2026-12-10");
        // Limits trip-date queries to 31 days. The 12-01 to 12-31 range is 31 days inclusive, so
        // it is allowed.
        Seed.row("wtbs_billsysparam", "tpqueryrange", 31);
        ListView list = list("wtam_busitripbill");
        // Built from ArrayLists because search may rewrite "Value" in place and shrink it from two
        // entries to one.
        Map<String, List<Object>> common = new HashMap<>();
        common.put("FieldName", new ArrayList<>(Arrays.asList("btdate")));
        common.put("Value", new ArrayList<>(Arrays.asList("2026-12-01", "2026-12-31")));
        Map<String, List<Map<String, List<Object>>>> values = new HashMap<>();
        values.put("customfilter", new ArrayList<>(Arrays.asList(common)));
        list.search(values, new ArrayList<>(Arrays.asList(new QFilter("btdate", ">=", Seed.date("2026-12-01"))
                .and("btdate", "<=", Seed.date("2026-12-31")))));
        // Only the 12-10 bill falls in December, and "Value" keeps its two dates.
        assertEquals(1, list.getRows().size());
        assertEquals(late.getPkValue(), list.getRows().get(0).getPkValue());
        assertEquals(2, common.get("Value").size());

        // 10-01 to 12-31 is longer than 31 days. The list gives a tip, replaces "Value" with the
        // single entry "63", and shows both bills.
        list.search(values, new ArrayList<>(Arrays.asList(new QFilter("btdate", ">=", Seed.date("2026-10-01"))
                .and("btdate", "<=", Seed.date("2026-12-31")))));
        assertTrue(list.getNotifications().contains("tip:查询日期范围不能超过31天。"));
        assertEquals(Arrays.asList("63"), common.get("Value"));
        assertEquals(2, list.getRows().size());

        // An is-null condition on btdate matches no listed bill.
        list.search(new HashMap<>(), new ArrayList<>(Arrays.asList(QFilter.isNull("btdate"))));
        assertTrue(list.getRows().isEmpty());

        // A scheme filter on btdate with compare "67" is rejected with a KDBizException. With
        // "100" it is accepted and both bills show, the November bill first.
        Map<String, List<Object>> scheme = new HashMap<>();
        scheme.put("FieldName", Arrays.asList("btdate"));
        scheme.put("Compare", Arrays.asList("67"));
        values.clear();
        values.put("schemefilter", Arrays.asList(scheme));
        KDBizException e = assertThrows(KDBizException.class, () -> list.search(values, new ArrayList<>()));
        assertTrue(e.getMessage().startsWith("出差日期字段仅支持今天"));
        scheme.put("Compare", Arrays.asList("100"));
        list.search(values, new ArrayList<>());
        assertEquals(2, list.getRows().size());
        assertEquals(early.getPkValue(), list.getRows().get(0).getPkValue());
    }
}
