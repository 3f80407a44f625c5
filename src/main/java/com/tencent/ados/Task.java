/*
 * A unit of work whose run may throw, with optional over and error hooks expressed as
 * subinterfaces. TaskBuilder gathers lambdas and builds the narrowest matching type;
 * StreamingDownloader uses it to pair each worker with a countdown tick.
 */
package com.tencent.ados;

public interface Task {
    void run() throws Throwable;

    class TaskBuilder {
        /**
         * Built tasks read these fields when they run, not when they are built, so changing the
         * builder after build changes what earlier tasks do.
         */
        private ThrowingRunnable runAction = null;
        private ThrowingConsumer<Throwable> errorAction = null;
        private ThrowingRunnable overAction = null;

        /**
         * Required; build throws if it was never set.
         */
        public TaskBuilder run(ThrowingRunnable action) {
            this.runAction = action;
            return this;
        }

        /**
         * Picks the narrowest subtype for the hooks set: plain Task, OverableTask,
         * ErrorHandlingTask or FullTask. A missing run action throws NullPointerException. There
         * is no setter for errorAction, so only the plain and over variants are reachable here.
         */
        public Task build() {
            if (runAction == null) {
                throw new NullPointerException("must run with something");
            }

            if (errorAction == null && overAction == null) {
                // Plain Task: only the run action, with no hooks.
                return () -> runAction.run();
            }

            if (errorAction == null) {
                // Over hook only: over runs overAction, and run runs runAction.
                return new OverableTask() {
                    @Override
                    public void over() throws Throwable {
                        overAction.run();
                    }

                    @Override
                    public void run() throws Throwable {
                        runAction.run();
                    }
                };
            }

            if (overAction == null) {
                return new ErrorHandlingTask() {
                    @Override
                    public void run() throws Throwable {
                        runAction.run();
                    }

                    @Override
                    public void onError(Throwable error) throws Throwable {
                        errorAction.on(error);
                    }
                };
            }
            return new FullTask() {
                @Override
                public void over() throws Throwable {
                    overAction.run();
                }

                @Override
                public void run() throws Throwable {
                    runAction.run();
                }

                @Override
                public void onError(Throwable error) throws Throwable {
                    errorAction.on(error);
                }
            };
        }

        /**
         * Sets the action that the over hook of the built task runs; setting it yields an
         * OverableTask from build.
         */
        public TaskBuilder over(ThrowingRunnable action) {
            this.overAction = action;
            return this;
        }
    }

    interface OverableTask extends Task {
        void over() throws Throwable;
    }

    interface ErrorHandlingTask extends Task {
        void onError(Throwable error) throws Throwable;
    }

    /**
     * Has both hooks: over and onError.
     */
    interface FullTask extends OverableTask, ErrorHandlingTask {
    }
}
