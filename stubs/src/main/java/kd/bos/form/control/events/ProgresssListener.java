/* Stand-in for the host platform: hears each tick of a running progress bar. */
package kd.bos.form.control.events;

public interface ProgresssListener {

    void onProgress(ProgressEvent e);
}
