package core.meta.metaapp.common.progress.interfaces;

/**
 * Lets long work poll whether its task was asked to stop.
 */
public interface IInterrupt {
    /**
     * True once a stop was asked. Long work polls this and returns early.
     */
    boolean isInterrupt();
}
