/*
 * Supplies the inherited HR field validation with the bill field keys it should check, here only
 * "adminorg".
 */
package kd.wtc.wtam.formplugin.web.tpl;

import java.util.Set;

import kd.hr.hbp.formplugin.web.AbstractHRFieldValidateBillPlugin;
import kd.wtc.wtbs.common.util.third.collect.Sets;

/**
 * 校验行政组织字段插件
 */
public class HRFieldValidateBillPlugin extends AbstractHRFieldValidateBillPlugin {
    @Override
    public Set<String> getHRFields() {
        return Sets.newHashSet("adminorg");
    }
}
