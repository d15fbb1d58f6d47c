/* Stand-in for the host platform: the type of a bill entity; every entity read from metadata/ is one here. */
package kd.bos.entity;

import com.fasterxml.jackson.databind.JsonNode;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name, JsonNode node) {
        super(name, node);
    }
}
