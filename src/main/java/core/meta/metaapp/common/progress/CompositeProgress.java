/*
 * Combines several weighted child progresses into one fraction, in which each child counts for its
 * share of the total weight.
 */
package core.meta.metaapp.common.progress;

import java.util.HashSet;
import java.util.Set;

/**
 * Composite progress
 * <p>
 * progress = ∑ (progress_of_child_i × weight_of_child_i / total_weight)
 */
public class CompositeProgress extends ProgressBinding {
    /**
     * Child progress
     */
    private final Set<WeightedProgress> children = new HashSet<>();
    /**
     * Total weight
     */
    private volatile float totalWeight = 0;

    @Override
    public synchronized void trigger() {
        // Passes the trigger on to every child instead of firing this object's own trigger.
        for (WeightedProgress child : children) {
            child.trigger();
        }
    }

    /**
     * Gets progress
     */
    public synchronized float getProgress() {
        float p = 0;

        for (WeightedProgress child : children) {
            // Example: weights 1 and 3 with progress 0.5 and 1.0 give 0.5×0.25 + 1.0×0.75 = 0.875;
            // with no children the loop never runs and 0 is returned.
            p += child.progress * (child.weight / totalWeight);
        }

        return p;
    }

    /**
     * Add sub progress
     */
    public synchronized void add(WeightedProgress wp) {
        children.add(wp);
        totalWeight += wp.weight;
    }
}
