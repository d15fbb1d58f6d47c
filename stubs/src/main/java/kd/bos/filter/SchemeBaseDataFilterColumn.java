/* Stand-in for the host platform: a base data field that a user's filter scheme may set a condition on. */
package kd.bos.filter;

public class SchemeBaseDataFilterColumn extends FilterColumn {
}
