/*
 * Checked exception that carries only a detail message.
 */
package com.galvalia.screenshare.service.synchronize;

public class StopedException extends Exception {
	private static final long serialVersionUID = 1L;

	public StopedException(String detailMessage) {
		super(detailMessage);
	}

}
