/*
 * Runs start-up off the UI thread: it renders, shows and runs the intro screen, waits two seconds,
 * then shows the splash screen and builds its menu.
 */
package com.ralvidor.golf;

import app.screen.IntroScreen;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

class SplashThread extends Thread {
	private final GolfApplication app;

	SplashThread(GolfApplication app) {
		this.app = app;
	}

	public final void run() {
		IntroScreen intro = IntroScreen.create();
		intro.renderTo(Image.createImage(intro.getWidth(), intro.getHeight()));
		Display.getDisplay(app).setCurrent(intro);
		intro.run();
		try {
			Thread.sleep(2000L);
		} catch (Exception e) {
		}

		app.splash = new SplashScreen(app, "/splash.png");
		Display.getDisplay(app).setCurrent(app.splash);
		app.splash.buildMenu();
	}
}
