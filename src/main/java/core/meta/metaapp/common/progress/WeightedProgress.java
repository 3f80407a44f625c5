/*
 * One child of a CompositeProgress, made of a name, a weight fixed at construction and a progress
 * value that the composite reads directly.
 */
package core.meta.metaapp.common.progress;

public class WeightedProgress extends ProgressBinding {
    public volatile float progress = 0;
    public final float weight;
    public final String name;

    public WeightedProgress(float weight, String name) {
        this.weight = weight;
        this.name = name;
    }

    public synchronized void setProgress(float progress) {
        this.progress = progress;
    }
}
