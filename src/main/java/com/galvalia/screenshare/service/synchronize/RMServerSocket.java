/*
 * Puts a ServerSocket or a BTServerSocket behind one accept and close, returning each accepted
 * connection as an RMSocket. Each constructor sets one of the two fields, and the methods use
 * whichever is non-null, checking ServerSocket first.
 */
package com.galvalia.screenshare.service.synchronize;

import java.io.IOException;
import java.net.ServerSocket;

public class RMServerSocket
{
	//--------------------------------------------------
	ServerSocket serverSocket;
	BTServerSocket btServerSocket;
	
	//--------------------------------------------------
	public  RMServerSocket( ServerSocket serverSocket )
	{
		this.serverSocket = serverSocket;
	}

	public RMServerSocket( BTServerSocket btServerSocket )
	{
		this.btServerSocket = btServerSocket;
	}

	public RMSocket accept() throws IOException, ListenFailedException
	{
		if( serverSocket != null )
		{
			return new RMSocket( serverSocket.accept() );
		}
		else if( btServerSocket != null )
		{
			return new RMSocket( btServerSocket.accept() );
		}
		// Returns null only when neither field is set.
		return null;
	}
	
	public RMSocket accept( int connectTimeout ) throws IOException, ListenFailedException
	{
		// The timeout goes only to BTServerSocket; the ServerSocket path blocks just as accept()
		// does.
		if( serverSocket != null )
		{
			return new RMSocket( serverSocket.accept() );
		}
		else if( btServerSocket != null )
		{
			return new RMSocket( btServerSocket.accept( connectTimeout ) );
		}
		return null;
	}
	
	//------------------------------------
	public void close() throws IOException
	{
		if( serverSocket != null )
		{
			serverSocket.close();
		}
		else if( btServerSocket != null )
		{
			btServerSocket.close();
		}
	}
}
