package app.screen;

class DelayedCallback implements Runnable {
    private final IntroScreen intro;

    DelayedCallback(IntroScreen intro) {
        this.intro = intro;
    }

    /**
     * An interrupted sleep is ignored, so stop still runs, only sooner.
     */
    public final void run() {
        try {
            Thread.sleep(1500); // wait before stopping the intro loop
        } catch (Exception e) { /* ignore */ }
        intro.stop();
    }
}
