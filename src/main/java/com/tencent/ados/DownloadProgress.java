/*
 * Holds an unchangeable snapshot of a download's status. The constructor sets all eight fields
 * once, and the getters only read them back.
 */
package com.tencent.ados;

class DownloadProgress {
    private double speed;

    private double progress;

    private int state;

    private double percent;

    private double ratio;
    
    private boolean paused;
    
    private boolean finished;
    
    private boolean cancelled;
    
    /**
     * The parameters come in the order state, percent, progress, speed, then cancelled, paused and
     * finished, then ratio, which differs from the field order. Swapping two of the four doubles
     * still compiles.
     */
    public DownloadProgress(int state, double percent, double progress, double speed,
            boolean cancelled, boolean paused, boolean finished, double ratio) {
        this.speed = speed;
        this.progress = progress;
        this.paused = paused;
        this.finished = finished;
        this.ratio = ratio;
        this.state = state;
        this.percent = percent;
        this.cancelled = cancelled;
    }

    public double getSpeed() {
        return speed;
    }

    public double getProgress() {
        return progress;
    }

    public int getState() {
        return state;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isFinished() {
        return finished;
    }

    public double getPercent() {
        return percent;
    }

    public double getRatio() {
        return ratio;
    }
    
    public boolean isCancelled() {
        return cancelled;
    }
}
