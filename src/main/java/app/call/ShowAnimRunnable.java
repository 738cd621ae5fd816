/*
 * Calls host.cancelAnimations, then stores in host.anim a new animation of its view to 0 over
 * host.duration.
 */
package app.call;

final class ShowAnimRunnable implements Runnable {
    private AnimHost host;

    ShowAnimRunnable(AnimHost host) {

        this.host = host;
    }

    @Override
    public final void run() {

        host.cancelAnimations();
        host.anim = AnimBuilder.of(host.view).to(0.0F).duration(host.duration);
    }
}
