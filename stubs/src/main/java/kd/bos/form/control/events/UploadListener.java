/* Stand-in for the host platform: hears of files uploaded to an attachment panel; nothing here needs its events. */
package kd.bos.form.control.events;

public interface UploadListener {
}
