/* Stand-in for the host platform: a property of an entity or form model. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
