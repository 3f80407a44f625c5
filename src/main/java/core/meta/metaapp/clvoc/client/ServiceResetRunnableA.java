/*
 * Packages one ServiceHolder's reset() as a Runnable that drops its cached service interface when
 * run.
 */
package core.meta.metaapp.clvoc.client;

final class ServiceResetRunnableA implements Runnable {
    final private ServiceManager.ServiceHolder holder;

    /**
     * Private, so create() is the only way to build one.
     */
    private ServiceResetRunnableA(ServiceManager.ServiceHolder holder) {
        this.holder = holder;
    }

    static Runnable create(ServiceManager.ServiceHolder holder) {
        return new ServiceResetRunnableA(holder);
    }

    @Override
    public void run() {
        // Resets the holder given to create(); a null holder throws here.
        holder.reset();
    }
}
