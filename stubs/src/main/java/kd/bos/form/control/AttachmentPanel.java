// Stand-in for the platform's attachment panel: the files uploaded to the page.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> attachments = new ArrayList<>();

    public List<Map<String, Object>> getAttachmentData() {
        return attachments;
    }

    /** Shows these attachments in the panel instead of those it held. */
    public void bindData(List<Map<String, Object>> data) {
        attachments.clear();
        if (data != null) {
            attachments.addAll(data);
        }
    }

    /** What the user's upload does: one file more in the panel. */
    public void upload(Map<String, Object> attachment) {
        attachments.add(attachment);
    }
}
