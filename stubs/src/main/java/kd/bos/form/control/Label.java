/* Stand-in for the host platform: a text on a form; the screen shows it when it changes. */
package kd.bos.form.control;

import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

public class Label extends Control {

    private String text;

    public Label(String key, IFormView view) {
        super(key, view);
    }

    public void setText(String text) {
        if (!text.equals(this.text)) {
            ((FormView) view).show(key + ": " + text);
        }
        this.text = text;
    }
}
