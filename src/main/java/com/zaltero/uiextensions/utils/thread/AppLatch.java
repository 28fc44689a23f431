/*
 * Wraps a CountDownLatch whose waits restore the interrupt flag instead of throwing; setup
 * replaces the latch for reuse.
 */
package com.zaltero.uiextensions.utils.thread;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AppLatch {

    private CountDownLatch latch;

    public AppLatch() {
        latch = new CountDownLatch(1);
    }

    public AppLatch(int nums) {
        this.latch = new CountDownLatch(nums);
    }

    public void await() {
        try {
            this.latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns on timeout even if the count is still above zero, and the caller cannot tell which
     * happened.
     */
    public void await(int second) {
        try {
            this.latch.await(second, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    public void countDown() {
        this.latch.countDown();
    }

    /**
     * Threads already blocked in await keep the old latch, so call this before any await.
     */
    public void setup(int nums) {
        this.latch = new CountDownLatch(nums);
    }


}
