/*
 * A CountDownLatch subclass that only passes the initial count to the latch constructor.
 */
package app.ghs.control;

import java.util.concurrent.CountDownLatch;

public class CountDownGate extends CountDownLatch {

    public CountDownGate(int count) {
        super(count);
    }

}
