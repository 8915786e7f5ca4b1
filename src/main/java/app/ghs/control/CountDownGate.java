package app.ghs.control;

import java.util.concurrent.CountDownLatch;

public class CountDownGate extends CountDownLatch {

    /**
     * The second argument is ignored. Only count sets the latch.
     */
    public CountDownGate(int count, int i) {
        super(count);
    }

}
