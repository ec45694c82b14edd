/*
 * Constants of the business-trip bill pages. The plug-ins implement this interface to share them.
 */
package kd.wtc.wtam.common.constants.busitripbill;

/**
 * 出差申请单常量
 */
public interface BusiTripConstants {
}
