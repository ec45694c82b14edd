/*
 * Supplies the rows of the business trip bill lists. The lists' own filters (only the newest bill of
 * each change chain, and the trip-date overlap built by BusiTripBillList.setFilter) are already in the
 * query it runs, so the rows come back as the platform provider reads them, with the "ischange" flag that
 * decides the row buttons.
 */
package kd.wtc.wtam.formplugin.web.busitripbill;

import kd.bos.mvc.list.ListDataProvider;

/**
 * @Description 出差申请列表Provider
 */
public class BusTripListProvider extends ListDataProvider {
}
