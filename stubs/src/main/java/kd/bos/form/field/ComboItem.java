/* Stand-in for the host platform: an item of a combo field: the value stored and the caption shown. */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {

    private LocaleString caption;
    private String value;

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
