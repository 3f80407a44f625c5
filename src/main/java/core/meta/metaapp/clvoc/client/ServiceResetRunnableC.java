/*
 * Packages one ServiceHolder's reset() as a Runnable that drops its cached service interface when
 * run.
 */
package core.meta.metaapp.clvoc.client;

final class ServiceResetRunnableC implements Runnable {
    final private ServiceManager.ServiceHolder holder;

    /**
     * Private, so create() is the only way to build one.
     */
    private ServiceResetRunnableC(ServiceManager.ServiceHolder holder) {
        this.holder = holder;
    }

    static Runnable create(ServiceManager.ServiceHolder holder) {
        return new ServiceResetRunnableC(holder);
    }

    @Override
    public void run() {
        // Resets the holder given to create(); a null holder throws here.
        holder.reset();
    }
}
