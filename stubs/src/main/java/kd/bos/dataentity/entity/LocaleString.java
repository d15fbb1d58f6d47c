/* Stand-in for the host platform: a text shown to the user (one language here). */
package kd.bos.dataentity.entity;

public class LocaleString {

    private final String text;

    public LocaleString(String text) {
        this.text = text;
    }

    public String getLocaleValue() {
        return text;
    }

    public Object getDefaultItem() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
