/*
 * Contract for a menu host: it starts game loading and reports load progress.
 */
package com.ralvidor.golf;

import app.screen.SelectionListener;

public interface GameHost extends SelectionListener
{
    public void loadGame();
    public int getLoadProgress();
}
