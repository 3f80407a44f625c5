package com.tencent.ados;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Runs steps side by side on the AsyncTaskRunner, each as soon as every step it depends on is
 * over, whether that one succeeded or not.
 */
public class StepRunner {
    private final List<Step> waiting = new ArrayList<>();
    private int running = 0;

    public synchronized void setSteps(Step... steps) {
        waiting.addAll(Arrays.asList(steps));
    }

    public synchronized void start() {
        for (Iterator<Step> it = waiting.iterator(); it.hasNext(); ) {
            Step step = it.next();
            if (isReady(step)) {
                // Removed through the iterator, since the list changes while it is walked.
                it.remove();
                running++;
                step.runner = this;
                AsyncTaskRunner.execute(step);
            }
        }
    }

    private static boolean isReady(Step step) {
        for (Step dependency : step.dependencies) {
            if (!dependency.over) {
                return false;
            }
        }
        return true;
    }

    synchronized void stepOver(Step step) {
        step.over = true;
        running--;
        // Rescans after each end so that every step whose last dependency just ended starts; the
        // lock is reentrant.
        start();
    }

    public synchronized boolean isDone() {
        return running == 0 && waiting.isEmpty();
    }
}
