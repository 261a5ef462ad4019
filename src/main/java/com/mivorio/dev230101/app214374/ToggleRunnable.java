package com.mivorio.dev230101.app214374;

/** Wraps the Runnable that toggles a view each time it is run. */
final class ToggleRunnable implements Runnable {
    private final Runnable toggle;

    /**
     * The toggle is not checked here; a null one fails only when run.
     */
    ToggleRunnable(Runnable toggle) {
        this.toggle = toggle;
    }

    @Override
    public void run() {
        toggle.run();
    }
}
