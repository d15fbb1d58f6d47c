/* Stand-in for the host platform: the values chosen in a filter container; a new one holds none. */
package kd.bos.filter;

public class FilterContainerFilterValues {
}
