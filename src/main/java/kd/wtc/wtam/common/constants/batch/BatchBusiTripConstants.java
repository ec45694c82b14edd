/*
 * Key constants of the batch trip bill and its change bill. The bill pages declare the keys they
 * read themselves, so the interface holds none yet.
 */
package kd.wtc.wtam.common.constants.batch;

/**
 * 批量出差常量
 */
public interface BatchBusiTripConstants {
}
