/* Stand-in for the host platform: the user's number and date formats; one default format here. */
package kd.bos.entity.format;

public class FormatObject {
}
