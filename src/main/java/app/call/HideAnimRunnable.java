/*
 * Calls host.cancelAnimations, then stores in host.anim a new animation of its view to minus the
 * view's height over host.duration.
 */
package app.call;

final class HideAnimRunnable implements Runnable {
    private AnimHost host;

    HideAnimRunnable(AnimHost host) {
        this.host = host;
    }

    @Override
    public final void run() {
        this.host.cancelAnimations();
        this.host.anim = (AnimBuilder.of(host.view)
                .to(-this.host.view.getHeight())
                .duration(this.host.duration));
    }
}
