/* Stand-in for the host platform: the answer to a message box. */
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
