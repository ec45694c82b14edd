// Stand-in for the vendor's mobile number-scale helper.
package kd.wtc.wtbs.wtabm.common.utils;

import java.math.BigDecimal;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.IFormView;

public final class VaScaleUtils {

    private VaScaleUtils() {
    }

    /**
     * Shows an entry field of a mobile page with as many decimals as its values need (0 for whole numbers),
     * through the control's metadata ("scale").
     */
    public static void setMobEntryFieldScale(IFormView view, String fieldKey) {
        DynamicProperty field = (DynamicProperty) view.getModel().getProperty(fieldKey);
        int scale = 0;
        for (DynamicObject row : view.getModel().getEntryEntity(field.getParent().getName())) {
            BigDecimal value = row.getBigDecimal(fieldKey);
            if (value != null) {
                scale = Math.max(scale, value.stripTrailingZeros().scale());
            }
        }
        view.updateControlMetadata(fieldKey, Collections.singletonMap("scale", scale));
    }
}
