/* Stand-in for the host platform's id service: new keys, unique in this process. */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    /**
     * The counter restarts on each run, so these keys are unique only within one process; the
     * platform's stay unique across runs.
     */
    private static final AtomicLong NEXT = new AtomicLong(5000000L);

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = NEXT.incrementAndGet();
        }
        return ids;
    }
}
