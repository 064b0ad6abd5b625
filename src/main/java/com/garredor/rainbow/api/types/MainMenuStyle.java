package com.garredor.rainbow.api.types;

public enum MainMenuStyle {
	IconGrid(0), Circular(1), Unknown(10);

	private int tabIndex;

	private MainMenuStyle(int val) {
		this.tabIndex = val;
	}

	static public MainMenuStyle typeFromID(int id) {
		// Indexes by declaration order: typeFromID(2) returns Unknown, and ids from 3 up throw.
		return values()[id];
	}

	public int getTypeIndex() {
		return this.tabIndex;
	}

	static public int getTypeCount() {
		// Returns 10, the number stored on Unknown, not the count of constants, which is 3.
		return Unknown.getTypeIndex();
	}

}
