package core.meta.metaapp.common.progress.interfaces;

public interface IProgress {

    /**
     * Shared progress target that ignores every update.
     */
    IProgress EMPTY = NoOpProgress::on;

    void on(float progress);

}
