/* Stand-in for the host platform: options of an operation run from code; none are set here. */
package kd.bos.dataentity;

public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }
}
