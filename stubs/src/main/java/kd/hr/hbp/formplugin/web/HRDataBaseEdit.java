// Stand-in for the HR module's base plug-in of a bill edit page.
package kd.hr.hbp.formplugin.web;

import kd.bos.bill.AbstractBillPlugIn;

public abstract class HRDataBaseEdit extends AbstractBillPlugIn {
}
