/*
 * Separator that Screen.PointToString puts between width and height.
 */
package com.beldavan.utility;

public class Define {
	public final static String SPLIT = "_";
}
