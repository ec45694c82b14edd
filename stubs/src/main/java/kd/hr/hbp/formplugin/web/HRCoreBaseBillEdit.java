// Stand-in for the HR module's base plug-in of a core bill's edit page.
package kd.hr.hbp.formplugin.web;

public class HRCoreBaseBillEdit extends HRDataBaseEdit {
}
