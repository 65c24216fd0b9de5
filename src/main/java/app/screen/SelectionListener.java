/*
 * Callback for list item actions and key presses on a canvas.
 */
package app.screen;

public interface SelectionListener {
	public void onListAction(String item, TextList list, ScreenStackCanvas canvas);
	public void onKeyAction(int key, ScreenStackCanvas canvas);
}
