package com.dalvera.poikilia;

/**
 * Settings an app sets before its screens run (see TravelThurrockActivity).
 */
public class Config {
	/** Whether the tours menu offers the help item. */
	public static boolean DISPLAY_HELP_MENU_ITEM = true;

	/** Whether a tap on a map stop shows its balloon first, instead of opening the stop. */
	public static boolean SHOW_MAP_BALLOON = false;

	/** Milliseconds the player stays open after the last audio of a zone has played. */
	public static long PLAYER_AUTO_CLOSE = 5000;
}
