// Part of the host stand-in: the data model of an opened page.
package kd.bos.mvc.form;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.AbstractFormDataModel;

public class FormDataModel extends AbstractFormDataModel {
    public FormDataModel(DynamicObjectType type, Map<String, Object> defaults) {
        super(type, defaults);
    }
}
