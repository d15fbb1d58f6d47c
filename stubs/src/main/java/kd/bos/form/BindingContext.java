/* Stand-in for the host platform: what a control is bound to: the form's data entity type. */
package kd.bos.form;

public class BindingContext {

    private final Object dataEntityType;

    public BindingContext(Object dataEntityType) {
        this.dataEntityType = dataEntityType;
    }
}
