/*
 * Checks that the batch bill's admin org is re-validated against the store, so that an org
 * disabled or deleted after being chosen fails both submit and save.
 */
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
    @Test // HRFV-1: the batch bill's admin org must still be a stored, enabled row on save and submit
    void adminOrgIsValidatedOnSaveAndSubmit() {
        Host.reset();
        DynamicObject org = Seed.row("bos_org", "number", "A1", "name", "Sales", "enable", "1");
        FormView bill = Host.openNew("wtam_batchbusitrip");
        bill.getModel().setValue("adminorg", org.getPkValue());
        bill.invokeOperation("save");
        // While the org is enabled, saving raises no notice that names it.
        assertTrue(bill.getNotifications().stream().noneMatch(n -> n.contains("Sales")));
        org.set("enable", "0");
        // The disabled flag must be stored, because the check reads the stored row rather than the
        // bill's value.
        Store.save(org);
        assertFalse(bill.invokeOperation("submit").isSuccess());
        assertTrue(bill.getNotifications().contains("error:“Sales”已被禁用或删除，请重新选择。"));
        Store.delete("bos_org", org.getPkValue());
        // Clearing the notices ensures that the next check sees only the message from the save
        // after deletion, not the one left by the submit.
        bill.getNotifications().clear();
        assertFalse(bill.invokeOperation("save").isSuccess());
        assertTrue(bill.getNotifications().contains("error:“Sales”已被禁用或删除，请重新选择。"));
    }
}
