/*
 * Units of a business trip's applied time. The code is the value kept in the entry field "unit"
 * ("A" for days; any other unit counts as hours), and the description is the localised unit text
 * appended to a time, as in "1.5天".
 */
package kd.wtc.wtam.common.model;

import kd.bos.dataentity.resource.ResManager;

/**
 * 出差时长单位
 */
public enum BusiTimeTypeEnum {
    /**
     * 天
     */
    DAY("A"),
    /**
     * 小时
     */
    HOUR("B");

    private final String code;

    BusiTimeTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * The localised unit text, read on every call so it follows the current language.
     */
    public String getDescription() {
        if (this == DAY) {
            return ResManager.loadKDString("天", "BusiTimeTypeEnum_0", "wtc-wtam-common");
        }
        return ResManager.loadKDString("小时", "BusiTimeTypeEnum_1", "wtc-wtam-common");
    }
}
