/* Stand-in for the host platform: the type of a main entity (a bill, base data or a form), read from metadata/. */
package kd.bos.entity;

import com.fasterxml.jackson.databind.JsonNode;

public class MainEntityType extends EntityType {

    public MainEntityType(String name, JsonNode node) {
        super(name, node, null, "t_" + name);
    }
}
