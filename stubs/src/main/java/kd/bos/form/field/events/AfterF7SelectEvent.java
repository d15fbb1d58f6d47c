/* Stand-in for the host platform: values picked in a base data field's F7 list. */
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public AfterF7SelectEvent(Object source) {
        super(source);
    }
}
