package kd.wtc.wtam.formplugin.mob.busitripbill.change.common;

import java.math.BigDecimal;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtam.Seed;
import kd.wtc.wtbs.common.util.WTCDateUtils;

/** Stored trip bills and the mobile pages of their changes, as a user reaches them. */
public final class MobChange {
    private MobChange() {
    }

    /** A submitted bill (self "0" or for others "1") of the seed's file, one two-day trip of the type per start date. */
    public static DynamicObject bill(Seed s, String apply, DynamicObject type, String... starts) {
        HRBaseServiceHelper bills = new HRBaseServiceHelper("wtam_busitripbill");
        DynamicObject bill = bills.generateEmptyDynamicObject();
        Object[] values = {"billno", "BT-001", "billstatus", "C", "applytyperadio", apply, "isnewbill", true,
            "billstyle", "0", "attfile", s.file.getPkValue(), "attfilebasef7", s.file.getPkValue(), "employee",
            s.employee.getPkValue(), "org", s.org.getPkValue(), "createtime", Seed.date("2026-01-01"),
            "sdate", Seed.date(starts[0]), "edate", Seed.date("2026-12-31"), "applydate", Seed.date("2026-01-01 09:30")};
        for (int i = 0; i < values.length; i += 2) {
            bill.set((String) values[i], values[i + 1]);
        }
        for (String start : starts) {
            DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
            row.set("busitriptype", type.getPkValue());
            row.set("startdate", Seed.date(start));
            row.set("enddate", WTCDateUtils.addDays(Seed.date(start), 1));
            row.set("owndate", Seed.date(start));
            row.set("startmethod", "2");
            row.set("endmethod", "2");
            row.set("triptime", new BigDecimal("2.00"));
            row.set("unit", "A");
            row.set("strapplytime", "2.00天");
            row.set("tripresontex", "Meeting");
        }
        bills.saveOne(bill);
        bill.set("originalid", bill.getPkValue());
        bills.saveOne(bill);
        return bill;
    }

    /** The user opens a mobile bill page on a stored bill. */
    public static FormView open(String formId, Object pk, OperationStatus status) {
        MobileBillShowParameter p = new MobileBillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        p.setStatus(status);
        return Host.open(p);
    }

    /** The user runs "change" on the detail page of an original bill: the new change page. */
    public static FormView change(DynamicObject bill) {
        boolean self = "0".equals(bill.getString("applytyperadio"));
        FormView detail = open(self ? "wtam_busitripselfdetail" : "wtam_busitripdetail", bill.getPkValue(), OperationStatus.VIEW);
        detail.invokeOperation("change");
        return detail.lastShownForm();
    }

    /** A change page saved: the stored change bill. */
    public static DynamicObject saved(FormView page) {
        if (!page.invokeOperation("save").isSuccess()) {
            throw new IllegalStateException(page.getNotifications().toString());
        }
        return new HRBaseServiceHelper("wtam_busitripbill").loadSingle(page.getModel().getDataEntity().getPkValue());
    }

    /** The user answers the newest page the given page opened. */
    public static void answer(FormView page, Object returnData) {
        FormView picker = page.lastShownForm();
        picker.returnDataToParent(returnData);
        picker.close();
    }

    public static java.util.Map<String, Object> map(Object... kv) {
        java.util.Map<String, Object> map = new java.util.HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    public static String text(FormView page, String key) {
        return ((Label) page.getControl(key)).getText();
    }

    public static String lastTip(FormView page) {
        return page.getNotifications().get(page.getNotifications().size() - 1);
    }
}
