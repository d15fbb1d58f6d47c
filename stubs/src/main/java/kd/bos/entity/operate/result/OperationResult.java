/* Stand-in for the host platform: the result of an operation run from code: success, or the messages why not. */
package kd.bos.entity.operate.result;

import java.util.List;

public class OperationResult {

    private final List<String> messages;

    public OperationResult(List<String> messages) {
        this.messages = messages;
    }

    public boolean isSuccess() {
        return messages.isEmpty();
    }

    /** Why the operation failed, one message a bill (host use). */
    public List<String> getMessages() {
        return messages;
    }
}
