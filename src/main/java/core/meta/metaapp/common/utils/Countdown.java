/*
 * Thread-safe counter that counts down toward zero; every method synchronizes on the instance, and
 * any count at or below zero counts as finished.
 */
package core.meta.metaapp.common.utils;

public class Countdown {
    private volatile int count;

    public Countdown() {
        count = 0;
    }

    public Countdown(int n) {
        count = n;
    }

    public synchronized void setCount(int n) {
        this.count = n;
    }

    public synchronized boolean tick() {
        // Decrements first, then tests, so a count of 1 finishes on the first tick.
        return --count <= 0;
    }

    public synchronized boolean isFinished() {
        return count <= 0;
    }

    public synchronized int getCount() {
        return count;
    }
}
