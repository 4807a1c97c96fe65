/*
 * Declares a single operation for containers that can hide their toolbars.
 */
package com.galvalia.screenshare.premium.activity;

public interface IToolbarsContainer {
	
	public void hideToolbars();

}
