/* Stand-in for the host platform: the kinds of bill conversion. */
package kd.bos.entity.botp;

public enum ConvertOpType {
    Push, Draw
}
