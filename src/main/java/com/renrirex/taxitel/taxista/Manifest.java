/*
 * Holds this package's two custom permission name strings as constants in a nested permission
 * class.
 */
package com.renrirex.taxitel.taxista;

public final class Manifest { 
	public static final class permission { 
		public static final String C2D_MESSAGE="com.renrirex.taxitel.taxista.permission.C2D_MESSAGE"; 
		public static final String MAPS_RECEIVE="com.renrirex.taxitel.taxista.permission.MAPS_RECEIVE"; 
	} 
}
