package kd.wtc.wtam.formplugin.mob.busitripbill.original;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

/** Drives the mobile trip pages as a user does: pickers answered, pages opened by id. */
final class MobTrip {
    private MobTrip() {
    }

    /** The user answers the newest page the given page opened, with this return data. */
    static FormView answer(FormView page, Object returnData) {
        FormView picker = page.lastShownForm();
        picker.returnDataToParent(returnData);
        picker.close();
        return picker;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    /** Fills card row: taps it, picks the type, then the whole days start..end in the date picker. */
    static void trip(FormView page, int row, DynamicObject type, String start, String end) {
        page.selectRows("entryentity", row);
        page.click("flexbusitriptype");
        answer(page, map("id", type.getString("id")));
        page.click("startdateflex");
        answer(page, map("startdate", start, "enddate", end, "startmethod", "2", "endmethod", "2"));
    }

    /** A mobile bill page opened on a stored bill, as the mobile container opens it. */
    static FormView open(String formId, Object pkId, OperationStatus status, Object... params) {
        MobileBillShowParameter p = new MobileBillShowParameter();
        p.setFormId(formId);
        p.setPkId(pkId);
        p.setStatus(status);
        map(params).forEach(p::setCustomParam);
        return Host.open(p);
    }

    static String text(FormView page, String key) {
        return ((Label) page.getControl(key)).getText();
    }
}
