// Stand-in for the platform's after-delete-row event: its source is the entry whose rows were deleted.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class AfterDeleteRowEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public AfterDeleteRowEventArgs(IDataEntityProperty entryProp) {
        super(entryProp);
    }
}
