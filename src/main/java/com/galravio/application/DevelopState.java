/*
 * Holds a single build-mode flag, fixed to false as a constant.
 */
package com.galravio.application;

public class DevelopState {
	public final static boolean isDevelop = false;
}
