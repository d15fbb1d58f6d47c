/* Stand-in for the host platform: a property of an entity type, with the Java type of its values. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final Class<?> propertyType;

    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    private kd.bos.dataentity.entity.LocaleString displayName;
    private String alias;

    /** The field's caption. */
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(kd.bos.dataentity.entity.LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The column that stores the field. */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }
}
