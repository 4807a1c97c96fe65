/*
 * Pairs a success flag with string content as the mutable result of a command.
 */
package com.galvalia.screenshare.service.common;

public class CommandResp {
	public boolean result;
	public String content;

	public CommandResp(boolean result, String content) {
		this.result = result;
		this.content = content;
	}
}
