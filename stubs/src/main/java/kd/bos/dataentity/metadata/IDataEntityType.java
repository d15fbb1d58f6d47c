/* Stand-in for the host platform: the type of a data object, with its properties. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

    DataEntityPropertyCollection getProperties();
}
