/*
 * Callbacks that ServiceIOProxy makes when its link to the service or to the remote app comes up
 * or drops, when an untracked data package arrives, and as files are received or sent.
 */
package com.nortetia.organizer.io;

public interface ServiceIOListener {
	
	public abstract void onServiceConnectionEstablished();

	public abstract void onServiceConnectionLost();
	
	public abstract void onAppConnectionEstablished();

	public abstract void onAppConnectionLost();
	
	public abstract void onPackageReceived(long id, byte[] data);
	
	public abstract void onFileReceived(String extraInfo, String filePath);
	
	public abstract void onFileReceivingProgress(String filePath, String extraInfo, int percent);
	
	public abstract void onFileReceiveFailed(String filePath, String extraInfo, int result);
	
	public abstract void onFileSendingProgress(String localFile, String extraInfo, int percent);

}
