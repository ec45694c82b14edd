// Stand-in for the platform's attachment service: the files bound to a bill are bos_attachment rows of its
// entity (fbilltype), bill id (finterid) and attachment panel (fattachmentpanel).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper {

    /** The attachments of the bill, each as a map of the attachment row's fields. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getAttachments(String entityId, Object pkId, String panelKey) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (DynamicObject row : Store.query("bos_attachment", new QFilter("fbilltype", "=", entityId),
                new QFilter("finterid", "=", String.valueOf(pkId)), new QFilter("fattachmentpanel", "=", panelKey))) {
            attachments.add((Map<String, Object>) Host.toJson(row));
        }
        return attachments;
    }
}
