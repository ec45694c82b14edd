// Stand-in for the platform's part of a self-service bill page: a new bill opens for the signed-in user's
// employee and the current version of their attendance file, before the page binds.
package kd.wtc.wtbs.formplugin.web;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.wtc.wtbs.business.bill.BillUnifyService;

public final class SelfBillEdit extends AbstractBillPlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        Long employeeId = BillUnifyService.getEmployeeBoId();
        List<Long> versions = employeeId == null ? null : BillUnifyService.getCurrUserAttFileTop1Ver(employeeId,
                getView().getFormShowParameter().getAppId(), getView().getEntityId(), "attfilebasef7");
        if (versions != null && !versions.isEmpty()) {
            getModel().setValue("attfilebasef7", versions.get(versions.size() - 1));
        }
    }
}
