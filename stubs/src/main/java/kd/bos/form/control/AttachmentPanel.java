/* Stand-in for the host platform: an attachment panel; the runner's upload puts files into it. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {

    private final List<Map<String, Object>> attachments = new ArrayList<>();

    public AttachmentPanel(String key, IFormView view) {
        super(key, view);
    }

    public void addUploadListener(UploadListener listener) {
    }

    /** The uploaded files: each with its name and the URL of its temp file. */
    public List<Map<String, Object>> getAttachmentData() {
        return attachments;
    }

    /** The user uploads a file kept under the URL (host use). */
    public void upload(String name, String url) {
        Map<String, Object> attachment = new HashMap<>();
        attachment.put("name", name);
        attachment.put("url", url);
        attachments.add(attachment);
    }
}
