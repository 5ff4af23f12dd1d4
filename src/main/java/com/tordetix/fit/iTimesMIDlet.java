/*
 * Runs the MIDlet lifecycle for the game. The first startApp creates the Game canvas, makes it the
 * current display and starts it on its own thread. pauseApp forwards the pause to the script
 * handler while holding its lock. destroyApp sets the GameUtil flags, disconnects and clears the
 * world. quit runs that teardown and then notifies the platform, ignoring any exceptions.
 */
package com.tordetix.fit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Game;
import unnamed.GameUtil;

public class iTimesMIDlet extends MIDlet {
	public boolean started = false;

	public static iTimesMIDlet instance = null;

	public static Display display = null;

	public iTimesMIDlet() {
		instance = this;
	}

	public void destroyApp(boolean unconditional) {
		GameUtil.busy = true;
		GameUtil.inWorld = false;
		GameUtil.disconnect();

		this.started = false;
		Game.clearWorld();
	}

	public void pauseApp() {
		if (Game.getScriptHandler() != null)
			synchronized (Game.getScriptHandler()) {
				Game.getScriptHandler().callExport("handlePauseApp", new int[0]);
			}
	}

	public final void startApp() {
		// The started flag makes a later startApp call, as after a resume, keep the running Game
		// instead of building a second one.
		if (!this.started) {
			this.started = true;
			instance = this;
			display = Display.getDisplay(this);

			Game game = new Game();
			Game.display = display;
			display.setCurrent(game);

			new Thread(game).start();
		}
	}

	public final void quit() {
		try {
			this.destroyApp(true);
		} catch (Exception e) {
		}
		try {
			notifyDestroyed();
		} catch (Exception e) {
		}
	}
}
