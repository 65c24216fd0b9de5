/*
 * Holds a list of strings in a Vector with a selected index and an optional title, icon and x, y
 * offsets, all as public fields; paint draws nothing here.
 */
package app.screen;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextList {
	public Vector items;
	public int selectedIndex;
	public Image icon = null;
	public String title;
	public int offsetX;
	public int offsetY;
	public TextList() {
		this((String[])null);
	}
	public TextList(String[] items) {
		this(items, null);
	}
	public TextList(String[] items, Image icon) {
		this(null, items, icon);
	}
	/**
	 * Every constructor ends here; a null array gives an empty list, otherwise the strings are
	 * copied into a new Vector, so later changes to the array do not reach the list.
	 */
	public TextList(String title, String[] items, Image icon) {
		this.icon = icon;
		if(items != null) {
			this.items = new Vector(items.length);
			for(int i = 0; i < items.length; ++i) {
				this.items.addElement(items[i]);
			}
		}
		else {
			this.items = new Vector();
		}
		this.title = title;
	}
	public void paint(Graphics graphics) {
		
	}
	public final int size() {
		return items.size();
	}
	public final String getSelectedItem() {
		String selected = null;
		// Returns null when selectedIndex is at or past the end; a negative index is not checked
		// and elementAt throws.
		if(size() > selectedIndex)
			selected = (String)(items.elementAt(selectedIndex));
		return selected;
	}
	public void append(String elem) {
		items.addElement(elem);
	}
	public void insert(String elem, int index) {
		items.insertElementAt(elem, index);
	}
	public void remove(String elem) {
		// Removes only the first element equal to elem.
		items.removeElement(elem);
	}
}
