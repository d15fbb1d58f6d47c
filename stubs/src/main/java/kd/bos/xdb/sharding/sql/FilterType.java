/* Stand-in for the host platform: the compare operator of a sharding hint. */
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    eq
}
