/*
 * Stand-in for the host platform: a progress bar. While it runs, each tick (the runner's wait) asks its listeners how
 * far the work is; the screen shows the progress when it changes.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.mvc.form.FormView;

public class ProgressBar extends Control {

    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean running;
    private int progress = -1;

    public ProgressBar(String key, IFormView view) {
        super(key, view);
    }

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
        ((FormView) view).show(key + " stopped");
    }

    public boolean isRunning() {
        return running;
    }

    /** One tick of the running bar (host use). */
    public void tick() {
        ProgressEvent event = new ProgressEvent(this);
        listeners.forEach(l -> l.onProgress(event));
        if (event.getProgress() != progress) {
            progress = event.getProgress();
            ((FormView) view).show(key + ": " + progress + "%");
        }
    }
}
