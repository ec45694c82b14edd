// Stand-in for the vendor's base list plug-in of a batch bill's change list; the list's filter (see
// BatchBillUnifyService.loadHisBill) holds the bills of the chain.
package kd.wtc.wtbs.formplugin.web.batchbill;

import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;

public class BatchBillTplChangeList extends HRCoreBaseBillList {
}
