/*
 * Key constants of the batch trip info dialog. The dialog declares the keys it reads itself, so the
 * interface holds none yet.
 */
package kd.wtc.wtam.common.constants.batch;

/**
 * 批量出差明细常量
 */
public interface BatchBusiInfoConstants {
}
