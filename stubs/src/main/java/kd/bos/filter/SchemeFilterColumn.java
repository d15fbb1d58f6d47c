/* Stand-in for the host platform: a field that a user's filter scheme may set a condition on. */
package kd.bos.filter;

public class SchemeFilterColumn extends FilterColumn {
}
