/*
 * Repaints a splash screen about every 200 ms on its own thread until stop is called. run rechecks
 * the flag under the lock before waiting, and stop notifies under that lock, so a pending wait
 * ends early instead of running its full 200 ms.
 */
package com.ralvidor.golf;

class RepaintTask implements Runnable
{
    private Object lock;
    boolean stopped;
    SplashScreen screen;
    private final GolfApplication app;

    RepaintTask(GolfApplication gm, SplashScreen sc)
    {
        this.app = gm;
        this.lock = new Object();
        this.screen = sc;
    }

    public final void run()
    {
        try
        {
            while (!this.stopped)
            {
                this.screen.repaint();
                synchronized (this.lock)
                {
                    if (!this.stopped)
                    {
                        this.lock.wait(200);
                    }
                }
            }
        }
        catch (InterruptedException ex2)
        {
        }
    }

    public final void stop()
    {
        this.stopped = true;
        synchronized (this.lock)
        {
            this.lock.notify();
        }
    }
}
