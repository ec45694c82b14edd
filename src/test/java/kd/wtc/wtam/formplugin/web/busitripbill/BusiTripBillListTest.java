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
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtam.Seed;
import kd.wtc.wtam.business.busitrip.BusiTripBillKDStringHelper;

class BusiTripBillListTest {

    static ListView list(String billFormId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(billFormId);
        parameter.setCustomParam("billopenfrom", "menu");
        return (ListView) Host.open(parameter);
    }

    /** A stored bill with one 2-day trip per start day, listed as the newest of its chain. */
    static DynamicObject bill(Seed s, String form, String... days) {
        DynamicObject bill = BusiTripBillEditTest.savedBill(s, form, days);
        return save(bill, "isnewbill", true);
    }

    /** A stored change of the bill, which stops being the newest. */
    static DynamicObject changeOf(Seed s, DynamicObject parent, String day) {
        DynamicObject change = bill(s, parent.getString("applytyperadio").equals("0") ? "wtam_busiselfbillchange" : "wtam_busibillchange", day);
        save(parent, "isnewbill", false);
        return save(change, "ischange", true, "parent", parent.getPkValue(), "originalid", parent.getPkValue());
    }

    static DynamicObject save(DynamicObject row, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        new HRBaseServiceHelper("wtam_busitripbill").saveOne(row);
        return row;
    }

    static int rowOf(ListView list, DynamicObject bill) {
        for (int i = 0; i < list.getRows().size(); i++) {
            if (list.getRows().get(i).getPkValue().equals(bill.getPkValue())) {
                return i;
            }
        }
        return -1;
    }

    static String status(DynamicObject bill) {
        return Store.load("wtam_busitripbill", bill.getPkValue()).getString("billstatus");
    }

    @SuppressWarnings("unchecked")
    static boolean buttonsShown(ListView list, int row) {
        return ((List<OperationColItem>) list.getCell(row, "listoperationcolumnap")).stream().allMatch(OperationColItem::isVisible);
    }

    @Test
    void listShowsTheNewestBillsWithButtonsOnChanges() { // BTBL-1, BTBL-2, BTBL-3, BTBL-12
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
    void billNumberAndBarcodeShowTheChangeHistory() { // BTBL-4, BTBL-9, BTCL-1, BTCL-2, BTCL-3
        Seed s = Seed.standard();
        DynamicObject first = bill(s, "wtam_busitripbill", "2026-12-01");
        DynamicObject change = changeOf(s, first, "2026-12-02");
        DynamicObject second = changeOf(s, change, "2026-12-03");
        save(first, "org", Seed.row("bos_org", "number", "ORG-2").getPkValue());
        RequestContext.get().getDenied().add("org:" + first.getDynamicObject("org").getPkValue());
        ListView list = list("wtam_busitripbill");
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

        list.selectRows(change.getPkValue());
        assertTrue(list.invokeOperation("barcode").isSuccess());
        assertEquals(2, ((ListView) list.lastShownForm()).getRows().size());
    }

    @Test
    void historyRowsOpenAsViewOnlyBills() { // BTSL-2, BTCL-4, BTCL-5, BTCL-6, BTCL-7
        Seed s = Seed.standard();
        DynamicObject first = bill(s, "wtam_busitripbill", "2026-12-01");
        DynamicObject change = changeOf(s, first, "2026-12-02");
        ListView list = list("wtam_busitripselfbill");
        list.getFormShowParameter().setAppId("wtam");
        list.selectRows(change.getPkValue());
        assertFalse(list.invokeOperation("showhisbill").isSuccess());
        ListView history = (ListView) list.lastShownForm();
        assertEquals("wtam_busibillchange", history.getBillFormId());
        assertEquals("1", history.getFormShowParameter().getCustomParam("wtcbill_hasright"));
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

        FormView changePage = Host.openBill("wtam_busibillchange", change.getPkValue());
        ListView chain = (ListView) changePage.getShownForms().get(0);
        chain.hyperLinkClick("billno", rowOf(chain, change));
        assertTrue(chain.getShownForms().isEmpty());
        assertTrue(chain.getNotifications().contains("tip:单据B-2026-12-02已打开。"));

        new HRBaseServiceHelper("wtam_busitripbill").delete(first.getPkValue());
        int shown = history.getShownForms().size();
        history.hyperLinkClick("billno", 1);
        assertEquals(shown, history.getShownForms().size());
        assertTrue(history.getNotifications().contains("error:数据已不存在，请刷新页面。"));
    }
}
