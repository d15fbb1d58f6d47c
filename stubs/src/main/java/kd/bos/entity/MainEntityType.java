/* Stand-in for the host platform: the type of a main entity (a bill, base data or a form), read from metadata/. */
package kd.bos.entity;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {

    public MainEntityType(String name, JsonNode node) {
        super(name, node, null, "t_" + name);
    }

    /** The database the entity lives in; there is one here. */
    public String getDBRouteKey() {
        // Always "scm" here, whatever the entity; the platform gives the route of the entity's own
        // database.
        return "scm";
    }

    public LocaleString getDisplayName() {
        return new LocaleString(getNode().path("caption").asText(getName()));
    }

    public String getAppId() {
        return getNode().path("app").asText(null);
    }

    public IDataEntityProperty findProperty(String name) {
        return getProperty(name);
    }
}
