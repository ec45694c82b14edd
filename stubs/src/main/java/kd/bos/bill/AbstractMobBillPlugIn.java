// Stand-in for the platform's base plug-in of a mobile bill page.
package kd.bos.bill;

public abstract class AbstractMobBillPlugIn extends AbstractBillPlugIn {
}
