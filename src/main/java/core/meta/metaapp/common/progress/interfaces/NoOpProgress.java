package core.meta.metaapp.common.progress.interfaces;

public abstract class NoOpProgress {

    /**
     * Does nothing; IProgress.EMPTY refers to it as a method reference.
     */
    static void on(float progress) {
    }
}
