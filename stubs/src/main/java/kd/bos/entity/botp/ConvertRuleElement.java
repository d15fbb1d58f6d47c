/* Stand-in for the host platform: a conversion rule from one bill to another, as configured. */
package kd.bos.entity.botp;

import kd.bos.dataentity.entity.LocaleString;

public class ConvertRuleElement {

    private final String id;
    private final LocaleString name;
    private final boolean enabled;
    private final boolean visibled;

    public ConvertRuleElement(String id, LocaleString name, boolean enabled, boolean visibled) {
        this.id = id;
        this.name = name;
        this.enabled = enabled;
        this.visibled = visibled;
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isVisibled() {
        return visibled;
    }
}
