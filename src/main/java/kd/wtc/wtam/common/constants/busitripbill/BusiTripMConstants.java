/*
 * Constants of the mobile business-trip bill pages. The mobile plug-ins implement this interface
 * to share them.
 */
package kd.wtc.wtam.common.constants.busitripbill;

/**
 * 移动端出差申请单常量
 */
public interface BusiTripMConstants {
}
