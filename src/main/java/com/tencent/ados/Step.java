package com.tencent.ados;

import java.util.ArrayList;
import java.util.List;

/**
 * One named piece of work for a StepRunner: it starts once the steps it depends on are over, and
 * what its body throws goes to its error handler (without one, it is logged).
 */
public class Step implements Task.FullTask {
    final String name;
    final List<Step> dependencies = new ArrayList<>();
    private final ThrowingRunnable body;
    private ThrowingConsumer<Throwable> errorHandler = null;
    volatile boolean over = false;
    StepRunner runner;

    public Step(String name, ThrowingRunnable body) {
        this.name = name;
        this.body = body;
    }

    public Step onError(ThrowingConsumer<Throwable> handler) {
        this.errorHandler = handler;
        return this;
    }

    public void dependsOn(Step step) {
        // Add dependencies before start: readiness is checked only when steps start or a step
        // ends.
        dependencies.add(step);
    }

    @Override
    public void run() throws Throwable {
        body.run();
    }

    @Override
    public void onError(Throwable error) throws Throwable {
        if (errorHandler == null) {
            throw error;
        }
        errorHandler.on(error);
    }

    @Override
    public void over() {
        AppLog.i("Step", name, "over");
        // runner is set by StepRunner.start before the step is executed.
        runner.stepOver(this);
    }
}
