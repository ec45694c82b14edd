package kd.wtc.wtam.formplugin.web.tpl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.wtc.wtam.Seed;

class HRFieldValidateBillPluginTest {
    @Test // HRFV-1: the admin org must still be a stored, enabled row on save and submit
    void adminOrgIsValidatedOnSaveAndSubmit() {
        Host.reset();
        DynamicObject org = Seed.row("bos_adminorg", "number", "A1", "name", "Sales", "enable", "1");
        FormView bill = Host.openNew("wtam_billtpl");
        bill.getModel().setValue("adminorg", org.getPkValue());
        assertTrue(bill.invokeOperation("save").isSuccess());
        org.set("enable", "0");
        Store.save(org);
        assertFalse(bill.invokeOperation("submit").isSuccess());
        assertTrue(bill.getNotifications().get(0).startsWith("error:") && bill.getNotifications().get(0).contains("Sales"));
        Store.delete("bos_adminorg", org.getPkValue());
        assertFalse(bill.invokeOperation("save").isSuccess());
    }
}
