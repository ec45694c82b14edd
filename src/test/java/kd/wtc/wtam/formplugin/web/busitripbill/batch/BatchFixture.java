package kd.wtc.wtam.formplugin.web.busitripbill.batch;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtam.Seed;

/** Seeds admin orgs, attendance files of several people and trip types; drives the batch bill's add dialog. */
final class BatchFixture {
    final Seed s = Seed.standard();
    final DynamicObject adminA = Seed.row("bos_org", "number", "ADM-A", "name", "Sales");
    final DynamicObject adminB = Seed.row("bos_org", "number", "ADM-B", "name", "Plant");
    /** Zhang and Li under admin org A, Wang under A with a file ending 2024-04-30, Chen under B. */
    final DynamicObject zhang = file(s.employee, "E001", adminA, "2999-12-31");
    final DynamicObject li = file(Seed.row("hrpi_employee", "number", "E002", "name", "Li Si"), "E002", adminA, "2999-12-31");
    final DynamicObject wang = file(Seed.row("hrpi_employee", "number", "E003", "name", "Wang Wu"), "E003", adminA, "2024-04-30");
    final DynamicObject chen = file(Seed.row("hrpi_employee", "number", "E004", "name", "Chen Liu"), "E004", adminB, "2999-12-31");
    final DynamicObject hourType = Seed.row("wtbd_traveltype", "number", "T02", "name", "Training", "enable", "1", "unit", "B");

    DynamicObject file(DynamicObject employee, String num, DynamicObject admin, String end) {
        DynamicObject file = Seed.file(employee, s.org, num);
        file.set("adminorg", admin.getPkValue());
        file.set("textname", employee.getString("name") + " " + num);
        file.set("enddate", Seed.date(end));
        new HRBaseServiceHelper("wtp_attfilebase").saveOne(file);
        return file;
    }

    /** A new batch bill of admin org A. */
    FormView newBill() {
        FormView bill = Host.openNew("wtam_batchbusitrip");
        bill.getModel().setValue("adminorg", adminA.getPkValue());
        bill.getModel().setValue("org", s.org.getPkValue());
        return bill;
    }

    /** "Add entry": the dialog opens, the user picks the files, a trip type and a period (whole days), and confirms. */
    FormView addTrips(FormView bill, String start, String end, DynamicObject... files) {
        bill.invokeOperation("addentry");
        FormView dialog = bill.lastShownForm();
        dialog.invokeOperation("addentry");
        Object[] pks = new Object[files.length];
        for (int i = 0; i < files.length; i++) {
            pks[i] = files[i].getPkValue();
        }
        ((ListView) dialog.lastShownForm()).pick(pks);
        dialog.getModel().setValue("busitriptype", s.tripType.getPkValue());
        range(dialog, start, end);
        dialog.invokeOperation("ensure");
        return dialog;
    }

    /** The user picks whole days in the dialog's time-range control. */
    static void range(FormView dialog, String start, String end) {
        dialog.customEvent("wtctimerange", "rangeChange", "{\"startMethod\":2,\"endMethod\":2,\"date\":[\"" + start + "\",\"" + end + "\"]}");
    }

    /** A saved bill with Zhang and Li travelling 2024-05-06 to 05-08. */
    FormView savedBill() {
        FormView bill = newBill();
        assertTrue(addTrips(bill, "2024-05-06", "2024-05-08", zhang, li).isClosed());
        assertTrue(bill.invokeOperation("save").isSuccess());
        return bill;
    }

    static DynamicObject row(FormView page, int index) {
        return page.getModel().getEntryEntity("entryentity").get(index);
    }

    static BigDecimal time(FormView page, int index) {
        return row(page, index).getBigDecimal("sumtriptime").stripTrailingZeros();
    }

    static String summary(FormView page) {
        return ((Label) page.getControl("sumstr")).getText();
    }
}
