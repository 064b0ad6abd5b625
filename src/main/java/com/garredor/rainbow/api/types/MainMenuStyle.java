package com.garredor.rainbow.api.types;

public enum MainMenuStyle {
	IconGrid(0), Circular(1), Unknown(10);

	private int tabIndex;

	private MainMenuStyle(int val) {
		this.tabIndex = val;
	}

	static public MainMenuStyle typeFromID(int id) {
		// The stored id maps back to its style, so typeFromID(10) returns Unknown; other ids index
		// by declaration order: typeFromID(2) returns Unknown, and other ids from 3 up throw.
		for (MainMenuStyle style : values()) {
			if (style.tabIndex == id) {
				return style;
			}
		}
		return values()[id];
	}

	public int getTypeIndex() {
		return this.tabIndex;
	}

	static public int getTypeCount() {
		// The count of constants, 3, not the id stored on Unknown.
		return values().length;
	}

}
