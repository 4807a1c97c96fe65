/*
 * A TCP server bound to the loopback address. It hands each accepted socket to its own AuthThread,
 * which reads a 12-byte header of three ints (total length including header, command ID,
 * sequence). On a connect command it reads two UTF-8 strings as parameters. The first connection
 * for a given package name becomes a ConnectedThread stored in mConnectedList under that name;
 * every other case closes the socket. A ConnectedThread reads framed messages until terminate, a
 * malformed header or an error, then closes its socket and removes itself, so the name can
 * register again. mConnectedList is shared by these threads and guarded by synchronising on it.
 */
package com.galvalia.screenshare.sdpp;

import com.galvalia.screenshare.service.Log;
import com.galvalia.screenshare.service.synchronize.ArraySizeTooLargeException;
import com.galvalia.screenshare.service.synchronize.RMBuffer;
import com.galvalia.screenshare.service.synchronize.RMConnection;
import com.galvalia.screenshare.service.synchronize.StopedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.TreeMap;

public class ScreenShareServer {
	public static final String TAG = "ScreenShareServer";
	
	private TreeMap<String, ConnectedThread> mConnectedList = new TreeMap<>();
	
	/**
	 * Each response ID is its request ID with the top bit set.
	 */
	class CommandID {
		public static final int SDSS_CONNECT_RESP 		= 0x80000001;
		public static final int SDSS_CONNECT 			= 0x00000001;
		public static final int SDSS_TERMINATE_RESP 	= 0x80000002;
		public static final int SDSS_TERMINATE 			= 0x00000002;
		public static final int SDSS_DATA_RESP 			= 0x80000005;
		public static final int SDSS_DATA 				= 0x00000005;
	}
	
	private class AcceptThread extends Thread {
		private final ServerSocket mServerSocket;
	     
	    public AcceptThread(int port) throws IOException {
	        // Create a new listening server socket
	        mServerSocket = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
	    }
	 
	    /**
	     * The loop ends only when accept throws, which includes cancel closing the server socket.
	     * Handing each socket to its own thread keeps a slow handshake from blocking further
	     * accepts.
	     */
	    public void run() {
        	Socket connectedSocket;
	        try {
	        	while (true) {
		        	connectedSocket = mServerSocket.accept();
					new AuthThread(connectedSocket).start();
	        	}
			} catch (IOException e) {
				Log.e(TAG, "Accept failed: " + e.getMessage());
			}
	    }
	    
	    public void cancel(){
			try {
				mServerSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private class AuthThread extends Thread {
		private final Socket mSocket;
		
		public AuthThread(Socket socket){
			mSocket = socket;
		}
		
		public void run() {
			try {
				InputStream inputStream = mSocket.getInputStream();
				OutputStream outputStream = mSocket.getOutputStream();
				
				// prepare to read request header
	    		RMBuffer content = new RMBuffer();
	    		content.resize(12);
	    		
	    		// read request header
	    		RMConnection.readDataFromInputStream(inputStream, content.mData, 0, content.mSize);
	    		int totalLen = content.readInt();
	    		int commandID = content.readInt();
	    		int seq = content.readInt();
	    		
	    		// totalLen counts the 12 header bytes, so the parameters take totalLen - 12 bytes.
	    		// A shorter length or any other first command falls through to closing the socket.
	    		if (commandID == CommandID.SDSS_CONNECT && totalLen >= 12) {
		    		// prepare to read request parameter
		    		RMBuffer params = new RMBuffer();
		    		params.resize(totalLen-12);
		    		
		    		// read request parameter
		    		RMConnection.readDataFromInputStream(inputStream, params.mData, 0, params.mSize);
		    		String packageName = params.readString("UTF-8");
		    		String remotePackageName = params.readString("UTF-8");
		    		
		    		// The check and the insert share one lock so two clients with the same package
		    		// name cannot both register; the second falls through to cancel.
		    		synchronized (mConnectedList) {
		    		if (!mConnectedList.containsKey(packageName)){
		    			ConnectedThread cthread = new ConnectedThread(packageName, remotePackageName, mSocket);
		    			mConnectedList.put(packageName, cthread);
		    			cthread.start();
		    			// Returning skips cancel, because the socket now belongs to the
		    			// ConnectedThread.
		    			return;
		    		}
		    		}
	    		}
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	} catch (StopedException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
	    	// Reached on any exception, on a duplicate name, or on a first message that is not a
	    	// valid connect.
	    	cancel();
		}
		
		public void cancel(){
			try {
				mSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
    private class ConnectedThread extends Thread {
        private final Socket mSocket;
        private final InputStream mIs;
        private final OutputStream mOs;
        private final String mPackageName;
        private final String mPemotePackageName;
        
        public ConnectedThread(String packageName, String pemotePackageName, Socket socket) throws IOException {
        	mPackageName = packageName;
        	mPemotePackageName = pemotePackageName;
            mSocket = socket;
            mIs = mSocket.getInputStream();
            mOs = mSocket.getOutputStream();
        }
        
        /**
         * Frames the payload with the same header layout. A 100-byte payload gives a total length
         * of 112, command SDSS_DATA and sequence 0.
         */
        public void writeData(byte[] data) throws IOException, ArraySizeTooLargeException {
        	RMBuffer server_data = new RMBuffer();
    		server_data.resize(data.length+12);
    		server_data.writeInt(data.length+12);
    		server_data.writeInt(CommandID.SDSS_DATA);
    		server_data.writeInt(0);
    		server_data.writeData(data);
    		mOs.write(server_data.mData);
        }

        public void run() {
        	try {
        		// prepare to read request header
        		RMBuffer buffer = new RMBuffer();
        		while (true) {
		    		// The one buffer is reused on each pass, sized back to the 12-byte header.
		    		buffer.resize(12);
		    		
		    		// read request header
		    		RMConnection.readDataFromInputStream(mIs, buffer.mData, 0, buffer.mSize);
		    		int totalLen = buffer.readInt();
		    		int commandID = buffer.readInt();
		    		int seq = buffer.readInt();
		    		// A length smaller than the header itself ends the session.
		    		if (totalLen < 12) {
		    			break;
		    		}
		    		if (commandID == CommandID.SDSS_DATA) {
		    			int remaining = totalLen-12;
		    			// The payload is read and thrown away in chunks of at most 4096 bytes. For
		    			// totalLen 10012 the chunks are 4096, 4096 and 1808; with an empty payload
		    			// the loop never runs.
		    			byte[] buf = new byte[Math.min(remaining, 4096)];
		    			while (remaining > 0) {
		    				int n = Math.min(remaining, buf.length);
		    				RMConnection.readDataFromInputStream(mIs, buf, 0, n);
		    				remaining -= n;
		    			}
		    		} else if (commandID == CommandID.SDSS_TERMINATE) {
		    			break;
		    		}
        		}
        		
        	} catch (IOException e) {
				e.printStackTrace();
			} catch (StopedException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
        	
        	// The socket is closed first; removal then happens under the lock, freeing the package
        	// name for a new connection.
        	cancel();	
        	synchronized (mConnectedList) {
        		mConnectedList.remove(mPackageName);
        	}
        }
         
        public void cancel(){
			try {
				mSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    }
}
