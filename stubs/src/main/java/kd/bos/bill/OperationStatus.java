/* Stand-in for the host platform: how a bill form opens: to view, edit or add. */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
