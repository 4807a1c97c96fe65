/*
 * Multiplexes many socket connections over the single byte channel of the screen share service,
 * each connection being a numbered transit whose frames carry that number. In client mode, accept
 * threads on ports 7320 and 7311 open a transit per connection, announce it, and start a
 * wifiWorkingThread. That thread either queues framed chunks on btStreamOutThread or, for the 7311
 * type, writes each chunk to a file that goes out one file at a time. Incoming frames
 * (onReceivedScreenshareData) and incoming "<index>_<cmd>" files (onReceivedFile) feed
 * btStreamInThread. It writes payloads to the matching socket, opens a socket to
 * browserHostName:browserHostPort on a create command, or closes the transit. The transit map, the
 * mode and the file-turn flag are shared by all these threads, so only one mode runs at a time and
 * stop must come before starting another.
 */
package com.galvalia.screenshare.premium.utils;

import android.os.Environment;
import android.util.Log;

import com.galvalia.screenshare.browser.MyScreenShareService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BtStreamTransit {
	
	private static final String TAG = "BtStreamTransit";
	/**
	 * DEBUG follows Constants.DEBUG_ALL; when it is off, the inner threads use an empty log tag.
	 */
	static final boolean DEBUG = Constants.DEBUG_ALL;
	static final boolean DEBUGEX = false;

    public static final String TOAST = "tsToast";
    public static final String SIMPLE_DATA = "tsSimpleData";
    public static final String DEVICE_NAME = "tsDeviceName";
    
    /**
     * Transit types travel in the external field of each frame. PROXY_DATA_DOWNLOAD_FILE is also
     * the file-name suffix that opens a file transit, and it has the same value, -1, as
     * transitBuffer.TS_CREATE.
     */
    public static final int PROXT_DATA_NORMAL		= 0;
    public static final int PROXY_DATA_DOWNLOAD_FILE= -1;
    
    /**
     * Both start methods refuse to run unless the mode is MODE_NONE; only stop puts it back.
     */
    public static int MODE_NONE =0;
    public static  int MODE_SIMPLE_DATA_SERVER 	= 4;
    public static  int MODE_SIMPLE_DATA_CLIENT 	= 5;
    
    /**
     * Prefix for the remote name given to sendRawFile; the receiving side parses whatever follows
     * the last slash.
     */
    public static String BT_DOWNLOAD_FILE_TOKEN= "/spring_tmp/";
    /**
     * Error ids handed to the service as the first argument of onReceivedSimpleData through
     * connectionFailed.
     */
    public static final int WIFI_ACCEPT_FAILED = 3;

    public static final int BT_ACCEPT_FAILED = 1;
    public static final int BT_CONNECT_FAILED = 2;
    // Constants that indicate the current connection state
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
  
    /**
     * Source of locally assigned transit ids: openTransit increments it before use, so the first
     * id is 1. clearAllTransit and stop do not reset it, so ids keep rising across restarts.
     */
    private int transitCount = 0;
    /**
     * Read and written only through the synchronized getServerMode and setServerMode.
     */
    private int transitMode = MODE_NONE;
  
    /**
     * Created by the start methods; cancelled and set to null by stop and at the start of each
     * mode.
     */
    private BtStreamTransit.btStreamInThread stInThread;
    private BtStreamTransit.btStreamOutThread stOutThread;
    private WifiAcceptThread wifiAcceptThread;
    private WifiAcceptThread  wifiDownloadAcceptThread;


    /**
     * Set only by startAsSimpleDataServer; createTransit connects every remotely requested transit
     * to this address.
     */
    int browserHostPort;
    String browserHostName;
    
    private MyScreenShareService mScreenShareService;

    public BtStreamTransit(MyScreenShareService service){
    	mScreenShareService = service;   
    }
    
   
    /**
     * True when no file of a download transit is in flight. The send-complete callback sets it and
     * worker threads clear it, so it is volatile, while takeTurn makes the test-and-clear atomic.
     */
    volatile boolean mLastFileSent  = true;

    /**
     * Atomic check-and-claim of the single file slot: without synchronization, two workers could
     * both see true and send at once.
     */
    private synchronized boolean takeTurn() {
    	if (!mLastFileSent) return false;
    	mLastFileSent = false;
    	return true;
    }

    /**
     * Sends the file as sendAsFile does once the one sent before it has arrived: only one file is
     * in flight at a time, so that the peer gets a download transit's open, chunks and close in
     * that order. The flag is cleared here and set again by onFileSent, or when the send fails.
     * Polls every 100 ms; after 450 polls (45 s) without completion, the transfer is abandoned
     * and the flag is set again.
     */
    void sendAsFileInTurn(String fileExt, byte[] buffer, int realLen) throws IOException
    {
    	int counter = 0;
    	while (!takeTurn()) {
    		try { Thread.sleep(100);}
    		catch (InterruptedException e) {
    			e.printStackTrace();
    			// An interrupt is reported as an IOException. The flag is left alone, because this
    			// thread never took the turn.
    			throw new IOException("cancel!");
    		}
    		if (++counter == 450) {
    			mLastFileSent = true;
    			throw new IOException("timeout!");
    		}
    	}
    	// From here the turn is held, so a failing sendAsFile must release it; otherwise every
    	// later caller would wait out the full 45 s timeout.
    	try {
    		sendAsFile(fileExt, buffer, realLen);
    	} catch (IOException e) {
    		mLastFileSent = true;
    		throw e;
    	}
    }
    /**
     * Writes the bytes to external storage under ScreenShare/Download/tmp with fileExt as the file
     * name, then asks the service to send that file. The file is not deleted here, and the turn
     * stays taken until onFileSent sees completion.
     */
    public void sendAsFile(String fileExt, byte[] buffer, int realLen) throws IOException 
    {
 
 		File root = Environment.getExternalStorageDirectory();
 		File storage = new File(root, "ScreenShare/Download/tmp");
 		if((!storage.isDirectory()) && (!storage.mkdirs()))
 			throw new IOException("unable to create external downloads directory "+storage.getPath());
 		
    	// fileExt is the "<id>_<cmd>" name, such as "3_-1" to open, "3_1" and "3_2" for chunks,
    	// and "3_-2" to close; a name reused later overwrites the old file.
    	File f = new File(storage, fileExt);
    	FileOutputStream fout = new FileOutputStream(f);
 		
 		try {
 		// A positive length writes the payload. Otherwise write(int) stores one byte holding the
 		// low 8 bits of realLen (0xFF for -1, 0xFE for -2), so open and close files are one byte
 		// long and buffer may be null.
 		if (realLen> 0)
 			fout.write(buffer,0,realLen);
 		else
 			fout.write(realLen);
 		} finally {
 		fout.close();
 		}


 		// The remote name is the token plus the bare file name, for example "/spring_tmp/3_1".
 		mScreenShareService.sendRawFile(f.getAbsolutePath(),  BT_DOWNLOAD_FILE_TOKEN + f.getName(), BT_DOWNLOAD_FILE_TOKEN);

    }
    
   /**
    * Parses "<index>_<cmd>" from the file name. A file (open, data chunk or close) that reports
    * state >= 100 releases the next one (sendAsFileInTurn).
    */
   public void onFileSent(String absoluteFileName, String info, int state)
   {
   		// Searching for "_" only after the last slash skips the underscore inside "spring_tmp".
   		// For "/spring_tmp/3_1", tokenEnd is 11, cmdStart is 13, and the command string is "1".
   		int tokenEnd = absoluteFileName.lastIndexOf("/");
   		int cmdStart = absoluteFileName.indexOf("_" ,tokenEnd);
   		
   		if (tokenEnd > 0 && cmdStart >  tokenEnd) {
	   		try{
		   		String cmdStr = absoluteFileName.substring(cmdStart + 1);
		   		int cmd = Integer.parseInt(cmdStr);
		   		// A suffix of 0 never releases the turn, and a non-numeric suffix throws
		   		// NumberFormatException, which is caught, so the turn is not released either.
		   		if (cmd != 0) {
		   			if (state >= 100 ) {
		   				mLastFileSent = true;
		   			}
		   		} 
	   		} catch (NumberFormatException e) { e.printStackTrace();}
   		}
   }
    
   /**
    * Received files are only handled while the in-thread exists. The early returns before the
    * final delete leave the file on disk.
    */
   public void onReceivedFile(String absoluteFileName, String info, int state) {

	   if (stInThread == null) return ;
	   
	   File transitData = new File(absoluteFileName);
	   
	   	int tokenEnd = absoluteFileName.lastIndexOf("/");
	   	int cmdStart = absoluteFileName.indexOf("_" ,tokenEnd);
		// A missing path or a directory returns without deleting anything.
		if (!transitData.exists() || !transitData.isFile()) return;

		if (tokenEnd > 0 && cmdStart >  tokenEnd) {
	   		try{
		   		// For ".../7_3", index is 7 and cmd is 3. A parse failure lands in the catch below
		   		// and the file is still deleted.
		   		String indexStr = absoluteFileName.substring(tokenEnd+1, cmdStart);
		   		int index = Integer.parseInt(indexStr);
	
		   		String cmdStr = absoluteFileName.substring(cmdStart + 1);
		   		int cmd = Integer.parseInt(cmdStr);
		   		// The whole file becomes one data buffer, so its length must not exceed
		   		// transitBuffer.BUFFER_DATA_SIZE (32745), which packTransitData enforces.
		   		int realLen = (int) transitData.length();
		   		// A state from 0 to 99 means a file (chunk, open or close) is still arriving. The
		   		// file is kept until a later call reports completion.
		   		if (state >= 0 && state < 100 ) 
		   			return;

				// The index is the sender's transit id, registered on this side by createTransit
				// when the "_-1" file arrived.
				transitInfo tsInfo = findTransit(index);

				// Three cases are handled. A positive cmd with bytes and a known transit is queued
				// as data; a chunk for an unknown transit is only deleted. cmd -1 connects a new
				// socket for that index, and cmd -2 closes it.
				if(cmd > 0 && realLen> 0 && tsInfo != null) {

					FileInputStream fis = new FileInputStream(transitData);
					byte[] buffer = new byte[realLen];

					try {
						fis.read(buffer);
						// The pooled buffer is tagged with the transit's own type, so the
						// in-thread treats it like a data frame received from the stream.
						transitBuffer stBuffer = TransitBufferPool.instance().getTransit(realLen);
						stBuffer.packTransitData(index, tsInfo.type, buffer, 0, realLen);
					 	stInThread.addBtTransitPackageIn(index, stBuffer);
					 	
					} catch (IOException e) {e.printStackTrace();}
					fis.close();
					
				}else if (cmd == PROXY_DATA_DOWNLOAD_FILE) {

					//open file transit
					createTransit(index, PROXY_DATA_DOWNLOAD_FILE);
				
				}else if (cmd == -2) {
					  
					// Closing the socket ends that transit's worker read, which then sends a close
					// of its own back to the peer.
					closeTransit(index);	  
				}
	   		} catch (FileNotFoundException e) {e.printStackTrace();
	   		}catch (IOException e){e.printStackTrace(); }
	   		catch (NumberFormatException e) {e.printStackTrace();}
		}

		// Deleted after handling, even when the name did not parse, so handled files do not pile
		// up in the tmp directory.
		transitData.delete();
	}
    
    
    
    public void setScreenShareService(MyScreenShareService service)
    {
        mScreenShareService = service;
    }

    public MyScreenShareService getScreenShareService()
    {
    	return mScreenShareService; 
    }
    
    /**
     * Server side: it opens no listening sockets. Transits appear only when the peer sends create
     * commands, and createTransit then connects them to addr:port.
     */
    public synchronized boolean startAsSimpleDataServer(String addr, int port) {
    	
    	if (DEBUG) Log.d(TAG, "start Simple Data Server - ");

    	if (getServerMode() != MODE_NONE) {
            if (Constants.DEBUG_ALL) Log.e(TAG, "Transit already run.");
            return false;
        }

        setServerMode(MODE_SIMPLE_DATA_SERVER);

        browserHostName = addr;
        browserHostPort = port;
        // Any stream threads left over are cancelled and all transits closed, so old sockets
        // cannot receive frames from the new session.
        if (stInThread != null) {stInThread.cancel(); stInThread = null;}
        if (stOutThread != null) {stOutThread.cancel(); stOutThread = null;}
        clearAllTransit();
        
        if (stInThread == null) {
	        stInThread = new btStreamInThread();
	        stInThread.start();
        }
        if (stOutThread == null) {
            stOutThread = new btStreamOutThread();
            stOutThread.start();    
        }

        return true;
    }

    public synchronized int getServerMode() {
    	return transitMode;
    }
    
    public synchronized void setServerMode(int mode) {
    	transitMode = mode;
    }

    /**
     * One listener per port. The first loop retries binding every second until it succeeds or is
     * cancelled. The second loop accepts connections, registers a transit for each, announces it
     * to the peer, and starts a wifiWorkingThread to read it.
     */
    private class WifiAcceptThread extends Thread {
        private final String TAG = (DEBUG ? "WifiAcceptThread" : "");
        private ServerSocket clientSocket;
 
        /**
         * Set by cancel and the pause methods from other threads and read in run, which exits once
         * cancelThread is seen.
         */
        private boolean cancelThread = false;
        private boolean pauseService = false;

        private int socketPort;
        
        public WifiAcceptThread(int port) {
        	socketPort = port;
        }

        public void run() {
			int errorReport = 0;
			if (Constants.DEBUG_ALL) Log.w(TAG, "BEGIN wifi accepThread at port "+socketPort);
			while (!cancelThread) {
				ServerSocket tmp = null;
	            try {
	                // A bind failure, such as the port being in use, closes any old server socket
	                // and retries after 1 s.
	                tmp = new ServerSocket(socketPort);
	            } catch (IOException e) {
	                Log.e(TAG, "serverSocket create() failed", e);
	                if (clientSocket != null) {
						try { clientSocket.close(); } catch (IOException e2) {e2.printStackTrace();}
						clientSocket = null;
					}
	                try { sleep(1000);} catch (InterruptedException e1) { e1.printStackTrace();}
	                continue;
	            }
	            clientSocket = tmp;
	            if (clientSocket != null) 
	            		break;
				else {
					Log.e(TAG, "socket fatal error.");
					try { sleep(1000);} catch (InterruptedException e1) { e1.printStackTrace();}
				}
	

			}
			Socket socket = null;
			// accept incoming browser connections
			while (!cancelThread) {
				try {
					if(Constants.DEBUG_ALL) Log.w(TAG, "blocking for accepThread at port "+socketPort);
					// Blocks until a client connects. cancel closes the server socket so that this
					// call throws, and the loop then checks cancelThread.
					socket = clientSocket.accept();
					if(Constants.DEBUG_ALL) Log.e(TAG, "wifi accepted a new browser connection at port "+socketPort);
					
					// While paused, connections are still accepted but closed at once, so clients
					// see the connection refused instead of hanging.
					if (isServicePaused()) {
						if (Constants.DEBUG_ALL) Log.e(TAG, "wifi service paused");
						try { socket.close(); } catch (IOException e) {
							Log.e(TAG, "socket close exception");}
						continue;
					}

					
					transitInfo newTransit;
	            	// Connections on port 7311 become file transits. They are announced with a
	            	// one-byte "<id>_-1" file, which may wait up to 45 s for the file slot,
	            	// instead of a TS_CREATE frame.
	            	if (socketPort == 7311) {
	            		newTransit = openTransit(socket, PROXY_DATA_DOWNLOAD_FILE);
	        			if (stOutThread != null) {
	        				try {
	        					sendAsFileInTurn(newTransit.transitId +"_" + PROXY_DATA_DOWNLOAD_FILE, null, PROXY_DATA_DOWNLOAD_FILE);
	        				} catch (IOException e) {
	        					// If the open file cannot be sent, the transit is dropped and the
	        					// rethrown exception reaches the catch below, so no worker is
	        					// started for it.
	        					closeTransit(newTransit.transitId);
	        					throw e;
	        				}
	        			}
	        			
	            	} else {
	        			
	        			// Every other port opens a normal transit, announced by a TS_CREATE frame
	        			// whose external field is PROXT_DATA_NORMAL.
	        			newTransit = openTransit(socket, PROXT_DATA_NORMAL);
	        			if (stOutThread != null)
	        				stOutThread.sendOpenedTransit(newTransit.transitId, PROXT_DATA_NORMAL);
	        			         			
	            	}
					//start transit thread
					new wifiWorkingThread(newTransit).start();
					
				} catch (IOException se) {
					// Any accept or announce failure, including the one cancel causes, is logged;
					// the thread waits 3 s before accepting again unless it was cancelled.
					Log.e(TAG, "*** Error 1: " + se.getMessage());
					if (!cancelThread)
						try { sleep(3000);} catch (InterruptedException e) {
							Log.e(TAG, "thread sleep exception");		}
				} 
			}
			
			if (socket != null) {
				try { socket.close();} catch (IOException e) {
					Log.e(TAG, "socket close exception");}
			}

			if (clientSocket != null) {
				try { clientSocket.close();} catch (IOException e) { 
					Log.e(TAG, "socket close exception");
				}
			}
			clientSocket = null;
			
			
			// Reports the end of the listener as WIFI_ACCEPT_FAILED, with reason 1 when it was
			// cancelled and errorReport otherwise.
			connectionFailed(WIFI_ACCEPT_FAILED, cancelThread?1: errorReport, 
        			 "Local wifi server quit.");
			if (Constants.DEBUG_ALL) Log.e(TAG, "socket accept thread quit!!");

		}
		
		/**
		 * Closing the server socket is what interrupts a blocked accept; setting the flag alone
		 * would leave the thread waiting for a client.
		 */
		public synchronized void cancel() {
        	cancelThread = true;
        	if (clientSocket != null) {
        		try { clientSocket.close();} catch (IOException e) { 
    				Log.e(TAG, "socket close exception");
    			}
        	}
        }
		
		public synchronized void pauseService() {
			pauseService = true;
		}

		public synchronized void resumeService() {
			pauseService = false;
		}

		public synchronized boolean isServicePaused() {
			return pauseService;
		}

	}
    
    /**
     * Client side: listeners on ports 7311 and 7320 plus the in and out stream threads. Listeners
     * are created only when null, so stop must run before this can start new ones.
     */
    public synchronized boolean startAsSimpleDataClient()
    {
        if (DEBUG) Log.e(TAG, "START Simple Data Client at port: 7320");

        if (getServerMode() != MODE_NONE) {
            if (DEBUG) Log.e(TAG, "Transit already run.");
            return false;
        }
        
        setServerMode(MODE_SIMPLE_DATA_CLIENT);

   
        if (stInThread != null) {stInThread.cancel(); stInThread = null;}
        if (stOutThread != null) {stOutThread.cancel(); stOutThread = null;}
        clearAllTransit();

        // The download listener starts first. Both listeners are named WifiAcceptThread and differ
        // only in the port, which decides the transit type.
        if (wifiDownloadAcceptThread == null) {
	        wifiDownloadAcceptThread = new WifiAcceptThread(7311);
	        wifiDownloadAcceptThread.start();
	        if (Constants.DEBUG_ALL) Log.e(TAG, "---------------> create wifi download thread.");
        }
        
        if (wifiAcceptThread == null) {
	        wifiAcceptThread = new WifiAcceptThread(7320);
	        wifiAcceptThread.start();
        }
        
        if (stInThread == null) {
            stInThread = new btStreamInThread();
            stInThread.start();
        	}
        
        if (stOutThread == null) {
            stOutThread = new btStreamOutThread();
            stOutThread.start();
        }
        
        return true;
    }
    
    /**
     * Affects only new connections on both listeners; open transits keep running.
     */
    public void pauseTransitServer() {
    	if (wifiAcceptThread != null) {
    		wifiAcceptThread.pauseService();
    	}
    	if (wifiDownloadAcceptThread != null) {
    		wifiDownloadAcceptThread.pauseService();
    	}
    }
    
    public void resumeTransitServer() {
    	if (wifiAcceptThread != null) {
    		wifiAcceptThread.resumeService();
    	}
    	if (wifiDownloadAcceptThread != null) {
    		wifiDownloadAcceptThread.resumeService();
    	}
    }
    
    
    /**
     * Clears the mode first so a start can follow. Then it stops the listeners, so no new transits
     * appear, stops the stream threads, and finally closes every transit socket.
     */
    public synchronized void stop() {
        if (Constants.DEBUG_ALL) Log.d(TAG, "stop");

        setServerMode(MODE_NONE);
        
        if (wifiDownloadAcceptThread != null) {
        	wifiDownloadAcceptThread.cancel(); 
        	wifiDownloadAcceptThread = null;
        }
    
        if (wifiAcceptThread != null) {
        	wifiAcceptThread.cancel(); 
        	wifiAcceptThread = null;
        }
        if (stInThread != null) {
        	stInThread.cancel();
        	stInThread = null;
        }
        if (stOutThread != null) {
        	stOutThread.cancel(); 
        	stOutThread = null;
        }
        // Closing the sockets makes each worker's blocking read fail, so the worker threads end on
        // their own.
        clearAllTransit();

    }

      /**
     * Indicate that the connection failed and notify the screen share service.
     */
    private void connectionFailed(int errorId, int errorReason, String msg) {
    	
    	if (mScreenShareService != null) {
    		mScreenShareService.onReceivedSimpleData(errorId, errorReason, msg);
    	}
    }
   
    /**
     * One open transit: its socket, its id (assigned here or by the peer), and its type as given
     * in the frame's external field.
     */
    private class transitInfo {
    	Socket socket;
    	int transitId;
    	int type;
    }
    
    /**
     * One frame unit passed between threads and the pool. command is the payload length when
     * positive, and TS_CREATE or TS_CLOSE when negative; external carries the transit type or
     * priority, and buffer holds the payload.
     */
    static public class transitBuffer {
    	 /**
    	  * 32768 minus the 23 bytes of framing: the 7-character header plus four 4-byte ints
    	  * (index, command, external, tail) is 7 + 16 = 23. A full chunk therefore makes a
    	  * 32768-byte frame.
    	  */
    	 public static final int BUFFER_DATA_SIZE = 32 * 1024 - 23;
    	 public static final int BUFFER_DATA_SIZE_FOR_BT = 32 * 1024 - 23;


		 public static final int BUFFER_COMMAND_SIZE = 23;
		 public static final int BUFFER_SIZE 	= 32 * 1024;

		 /**
		  * Frame start marker that onReceivedScreenshareData scans for. Its 7 bytes count toward
		  * BUFFER_COMMAND_SIZE.
		  */
		 public static final String _tshead = "<_!Ts$>";
		 public static final int TS_NULL = 0;
	     public static final int TS_CREATE = -1;
	     public static final int TS_CLOSE = -2;
	     /**
	      * Transit ids at or below -500 are a separate channel. The in-thread hands them to the
	      * service's onReceiveCustomerData instead of to a socket.
	      */
	     public static final int TRANSIT_BASE_INDEX = -500;
	     
	     private static final String TAG = "transitBuffer";
    	
    	public int transitId;
        public int command;
        public int external;
     
        private ByteBuffer buffer;
        
        /**
         * For a data buffer this is the frame size on the wire, for example 23 + 100 = 123 for a
         * 100-byte payload.
         */
        public int getTotalSize() {return BUFFER_COMMAND_SIZE + command;}

        private boolean idle = false;
        public boolean isIdle() {return idle;};
        public void setIdle(boolean flag) {idle = flag;}

        public boolean isCmdTransit() {return command < 0;}
        public boolean isDataTransit() {return command > 0;}
        public boolean isCloseTransitCmd() {return command == TS_CLOSE;}
        public boolean isCreateTransitCmd() {return command == TS_CREATE;}
        
        public boolean checkDataType(int cmd) {return cmd >0;}
        public boolean checkCmdType(int cmd) {return cmd == TS_CREATE || cmd == TS_CLOSE;}
        
        public synchronized void clearBuffer() {
        	buffer = null;
        }

        /**
         * Returns the whole backing array from index 0, so callers use command as the length. Call
         * it only on data buffers, because command buffers have a null buffer.
         */
        public synchronized byte[] getBuffer() { 
        	return buffer.array(); 
        }
 
        public synchronized void flipBuffer() {
        	((Buffer) buffer).flip();
        }
        
        /**
         * Accepts only TS_CREATE and TS_CLOSE, and drops any payload array this pooled buffer
         * held.
         */
        public synchronized boolean packTransitCmd(int tsIndex, int tsCmd, int extVal) {
        	if (!checkCmdType(tsCmd)) return false;
        	this.transitId = tsIndex;
        	this.command = tsCmd;
        	this.buffer = null;		
        	this.external = extVal;

        	
        	return true;
        }

 
        /**
         * Normalises the range: a negative off becomes 0, a negative len means the rest of the
         * array, and len is cut at the array end. For a 100-byte array with off 90 and len 20, len
         * becomes 10. Zero or more than 32745 bytes is rejected.
         */
        public synchronized boolean packTransitData(int tsIndex, int extVal, byte[] srcBuffer, int off, int len) {

        	if (len == 0 || off > srcBuffer.length) return false;
        	if (off < 0) off = 0;
        	if (len < 0) len = srcBuffer.length - off;
        	if (off + len > srcBuffer.length)
        		len  = srcBuffer.length - off;
        	
        	if (len > BUFFER_DATA_SIZE || len <= 0) return false;
        
        	this.transitId = tsIndex;
        	this.command = len;
    
        	// Reuses the existing array when it is large enough; the bytes are always copied, so
        	// the caller may overwrite srcBuffer afterwards.
        	if (buffer== null || buffer.capacity() < len) {
        		buffer = ByteBuffer.allocate(len);
        	} else
        		((Buffer) buffer).clear();

        	buffer.put(srcBuffer, off, len);
        		
        	this.external = extVal;
        	
        	return true;
        }	
        
        
        /**
         * Copies another buffer's remaining bytes into this one. A non-null source needs this
         * object to already hold a buffer with enough capacity, because ByteBuffer.put throws
         * otherwise.
         */
        public  synchronized boolean  copyTransit(int tsIndex, int tsCmd, int extVal, ByteBuffer srcBufLiteRef) {
        	if (!checkDataType(tsCmd))
        		if (!checkCmdType(tsCmd)) return false;
        	
        	this.transitId = tsIndex;
        	this.command = tsCmd;
        	
        	// A null source leaves a command-style buffer with no payload.
        	if (srcBufLiteRef == null) {
        		buffer = null;
        	} else {
        		((Buffer) buffer).clear();
        		buffer.put(srcBufLiteRef);
        	}
        	
        	this.external = extVal;
        	return true;
        }
  
        
        public void print() {
        }

    }
    /**
     * Assigns the next local id and registers the socket; synchronized with every other map access
     * so that ids and entries stay consistent.
     */
    public synchronized transitInfo openTransit(Socket socket, int tsType) {
    	
    	this.transitCount ++;
    	
    	transitInfo newTransit = new transitInfo();
    	newTransit.socket = socket;
    	newTransit.transitId = this.transitCount;
    	newTransit.type = tsType;
    	
    	// A duplicate id is only logged: put replaces the old entry, and its socket is not closed
    	// here.
    	transitInfo oldTs = outputBluetoothTransits.get(transitCount);
    	
    	if (oldTs != null) {
    		Log.e(TAG, "FATAL error! Duplicate transit index "+ transitCount);
    	}
    	
    	outputBluetoothTransits.put(transitCount, newTransit);
    	return newTransit;
    }

    /**
     * Registers a transit under an id chosen by the peer, as used by createTransit when a create
     * command arrives.
     */
    public synchronized transitInfo openTransit(Socket socket, int id, int tsType) {
    	
    	transitInfo newTransit = new transitInfo();
    	newTransit.socket = socket;
    	newTransit.transitId = id;
    	newTransit.type = tsType;
    	
    	transitInfo oldTs = outputBluetoothTransits.get(id);
    	
    	if (oldTs != null) {
    		Log.e(TAG, "FATAL error!! Duplicate transit index "+ id);
    	}
    	
    	outputBluetoothTransits.put(id, newTransit);
    	return newTransit;
    }
    
   
    public synchronized transitInfo findTransit(int tsTransitId) {
    	return outputBluetoothTransits.get(tsTransitId);
    }

    /**
     * Runs on the in-thread or the file callback thread, and connecting blocks that thread. On
     * failure it sends TS_CLOSE for the index, so the peer closes its side, and returns false. On
     * success it registers the socket under the peer's index and starts a reader for it.
     */
    public boolean createTransit(int index, int tsType) {
    	if (DEBUG) Log.e(TAG, "Create a new transitInfo after received TS_CREATE message, index = " + index + ", ex = "+tsType);

        //create a wifi socket connect to browser
        Socket mmSocket= null;

             try {
                 // This is a blocking call and will only return on a
                 // successful connection or an exception
                     mmSocket = new Socket(browserHostName,browserHostPort);
             } catch (UnknownHostException e) {
            	 	// An unresolvable host and any other connect error are handled alike: the peer
            	 	// is told to close, and nothing is registered.
            	 	Log.e(TAG, "Unknown Host Exception");
	 				if (stOutThread != null) {
						stOutThread.sendClosedTransit(index, tsType);
	 				}
	 				 return false;
             } catch (IOException e) {
				if (stOutThread != null) {
					stOutThread.sendClosedTransit(index, tsType);
				}
            	return false;		 			
             }
             
             // The reader thread is started only after the transit is in the map, since the
             // download type checks the map on every read.
             transitInfo newTransit = openTransit(mmSocket, index, tsType);

 	        wifiWorkingThread thread = new wifiWorkingThread(newTransit);
 	        thread.start();


        return true;
    }
    
    /**
     * Removing and closing in one synchronized step means a second close of the same id, such as
     * the echo from the worker, does nothing.
     */
    public synchronized void closeTransit(int id) {
    	transitInfo bTransit = outputBluetoothTransits.remove(id); 
    	if (bTransit != null) {
    		Socket mSocket = bTransit.socket;
    		try {
    		      mSocket.close();
    		} catch (IOException e) {
    		          Log.e(TAG, "socket close() failed", e);
    		}
    	}
    }
    
    /**
     * Closes every registered socket and then empties the map; each worker reading one of them
     * ends and announces its close.
     */
    public synchronized void clearAllTransit() {
    	Iterator<Map.Entry<Integer,transitInfo>> iter = outputBluetoothTransits.entrySet().iterator();
    	while (iter.hasNext()) {
    		Map.Entry<Integer, transitInfo> entry = iter.next();
    		transitInfo bTransit  = entry.getValue();
    		
    		if (bTransit != null) {
	    		Socket mSocket = bTransit.socket;
	    		try {
	                  mSocket.close();
	            } catch (IOException e) {
	                      Log.e(TAG, "socket close() failed", e);
	            }
    		}
    	}
    	outputBluetoothTransits.clear();
    	
    }
  
    /**
     * Keyed by transit id. Local ids (1, 2, …), peer ids and custom ids share this one map, and
     * the synchronized methods of the outer object guard it.
     */
    private HashMap <Integer, transitInfo> outputBluetoothTransits =
    		new HashMap<Integer,transitInfo>();
    
     /**
      * Reads one transit's socket until it fails or ends, forwarding each read as frames or as
      * numbered files depending on the type. On exit it always announces the close to the peer.
      */
     private class wifiWorkingThread extends Thread {
    	 	/**
    	 	 * Counts the data files of a download transit; the first chunk is named "<id>_1".
    	 	 */
    	 	private int fileIndex = 0;
	        private final transitInfo tsInfo;
	        final byte[] mmSpBuffer ;
	        wifiWorkingThread(transitInfo tsInfo) {
	        	
	            this.tsInfo = tsInfo;
	            // Both sizes are 32745, so one read always fits in one frame or one file chunk.
	            if (tsInfo.type == PROXY_DATA_DOWNLOAD_FILE)
	            	mmSpBuffer = new byte[transitBuffer.BUFFER_DATA_SIZE_FOR_BT];
	            else
	            	mmSpBuffer = new byte[transitBuffer.BUFFER_DATA_SIZE];
	        }
		  public void run() {
			  
			  int realLen = 0;
			  try {
				  if (Constants.DEBUG_ALL) Log.e(TAG, "wifiWorkingThread for tsIndex " + tsInfo.transitId+ ", type = "+tsInfo.type);

			  		InputStream mmInStream = tsInfo.socket.getInputStream();

					while (true) {
						// Back-pressure: while the out queue holds 55 or more buffers, the worker
						// sleeps 200 ms and checks again instead of reading.
						if (stOutThread!= null && stOutThread.dataBufferIsFull()) {
							try { sleep(200);
								if (Constants.DEBUG_ALL) Log.e(TAG, "FULL BUFFERS!!!!!!!");
								continue;
							} catch (InterruptedException e) {
								e.printStackTrace();
							} 
						}
					    realLen = mmInStream.read(mmSpBuffer);		
					    // -1 means the remote end closed the stream, which leads to the close
					    // announcement below.
					    if (realLen < 0) {
					    	if (Constants.DEBUG_ALL)  Log.e(TAG, "read return : " +  realLen);
					    	break;
					    }else if (realLen == 0) continue;
					    
					    // A download transit that was closed elsewhere is no longer in the map, so
					    // the worker stops reading before sending another chunk.
					    if (tsInfo.type == PROXY_DATA_DOWNLOAD_FILE) {
					    	transitInfo info = findTransit(tsInfo.transitId);
					    	if (info ==null) {
					    		if (Constants.DEBUG_ALL) Log.e(TAG, "invalid transit index : " + tsInfo.transitId+", stop file transfer.");
					    		break;
					    	}	
					    }
					    	
					    if (Constants.DEBUG_ALL)Log.e(TAG, "wifiWorkingThread get download-data len= " +  realLen +", tsindex = "+tsInfo.transitId+ ", type = "+tsInfo.type);

					    if (tsInfo.type == PROXY_DATA_DOWNLOAD_FILE) {

					 	if (mScreenShareService != null) {
	                        // Without an app connection the transfer is abandoned, and the close
	                        // file is still attempted below.
	                        if (!mScreenShareService.checkAppConnection()) {
 	   	                    	if (Constants.DEBUG_ALL) Log.d(TAG, "checkAppConnection FAILED!!!! abandunt transit package");
	         						break;
        		             	}	
        		             	
							// realLen is positive here, so the suffix is always ++fileIndex:
							// transit 3 sends "3_1", "3_2", and so on, one at a time through the
							// file slot, which keeps them in order.
							sendAsFileInTurn(tsInfo.transitId +"_" + (realLen > 0 ? ++fileIndex : realLen), mmSpBuffer, realLen);
 					 	}
					    	
 					} else {
					    	
					    	if (stOutThread != null) {
					    		if (Constants.DEBUG_ALL) Log.e(TAG, "wifiWorkingThread added new package (size="+realLen+") for transit index "+tsInfo.transitId);
					    		// The bytes are copied into pooled buffers, split at 32745 bytes
					    		// each, so mmSpBuffer can be reused by the next read at once.
					    		stOutThread.addBtOutTransitData(tsInfo.transitId, tsInfo.type, mmSpBuffer, 0, realLen);

					    	} else 
					    		if (Constants.DEBUG_ALL) Log.e(TAG, "wifiWorkingThread received new package but outthread is null");

					    }
					    
					}
			  	} catch (IOException e){if(Constants.DEBUG_ALL) Log.e(TAG, "socket read -1");}
			    
                if (Constants.DEBUG_ALL) Log.e(TAG, "------------ Close transit by socket error - index=" + tsInfo.transitId + ", type = "+tsInfo.type);
                
 				// The close goes the same way the data went: a "<id>_-2" file after the last chunk
 				// for download transits, or a TS_CLOSE frame otherwise.
 				if (tsInfo.type == PROXY_DATA_DOWNLOAD_FILE) {
					try {sendAsFileInTurn(tsInfo.transitId +"_" + -2, mmSpBuffer, -2);} catch (IOException e) {e.printStackTrace();}
				}else if (stOutThread != null) 
						stOutThread.sendClosedTransit(tsInfo.transitId, tsInfo.type);
		  }
    }
    
    /**
     * Single consumer of the outgoing queue. Producers append under this object's lock and notify;
     * run pops one buffer at a time, writes it to the service as a frame, and acts on the flush
     * status.
     */
    private class btStreamOutThread extends Thread {
        final String TAG = (DEBUG ? "btStreamOutThread" : "");
        /**
         * dataBufferIsFull uses this limit. The queue itself is not capped, so addBtOutTransitData
         * can still exceed it.
         */
        public static final int MAX_TRANSITOUT_POOL_SIZE = 50+ 5;
        public static final int RESERVED_TRANSITOUT_POOL_SIZE =5;
        private ArrayList<transitBuffer> needSendOutData 
        		= new ArrayList<transitBuffer> ();
    	/**
    	 * Running total of bytes in frames that flushed with status 1, counted as getTotalSize.
    	 */
    	private int sendAllDataSize = 0;
    	private boolean cancelThread = false;
    	 public boolean dataBufferIsFull() {
    		 return needSendOutData.size() >= MAX_TRANSITOUT_POOL_SIZE;
    	 }
  
        public void run() {
               
        		// Sleeps on this object's monitor until a producer adds a buffer or cancel wakes
        		// it.
        		while(!cancelThread) {
        			synchronized (this) {
	        			while (needSendOutData.isEmpty() && !cancelThread)
	    	                try {wait();} catch (InterruptedException e) {
	    						Log.e(TAG, "thread wait exception");}
        			}
                	
					transitBuffer dst;
					// Popping happens outside the wait block, under its own lock, so producers can
					// add while a frame is being written.
					dst = popFirstOutTransit();
		         
					if (dst != null) {
						
						if (Constants.DEBUG_ALL) {
							Log.e(TAG, "transfer data to output stream index = " + dst.transitId  +",size/cmd = " + dst.command +",ext = " + dst.external );
							dst.print();
						}
					 	if (mScreenShareService != null) {
					 		// Without an app connection the buffer is recycled and skipped, and
					 		// the transit stays open.
					 		if (!mScreenShareService.checkAppConnection()) {
					 			if (Constants.DEBUG_ALL) Log.d(TAG, "checkAppConnection FAILED!!!! abandunt transit package");
			         			TransitBufferPool.instance().recycleTransit(dst);
        		             	continue;
        		             }

					 		 // Field order must match the parser in onReceivedScreenshareData. A
					 		 // 100-byte chunk of transit 4 becomes 7 + 4 + 4 + 4 + 100 + 4 = 123
					 		 // bytes ending in -4.
					 		 mScreenShareService.addData("<_!Ts$>".getBytes());
					 		 mScreenShareService.addData(CommonUtils.intToByteArray(dst.transitId));
					 		 mScreenShareService.addData(CommonUtils.intToByteArray(dst.command));
					 		 mScreenShareService.addData(CommonUtils.intToByteArray(dst.external));
					 		int status = 0 ;
					 		if (dst.command > 0) {
					 			mScreenShareService.addData(dst.getBuffer(), 0,dst.command);
					 			mScreenShareService.addData(CommonUtils.intToByteArray(-dst.transitId));						    	
					 			if (dst.external == PROXY_DATA_DOWNLOAD_FILE) {
					 				Log.e(TAG, "PROXY_DATA_DOWNLOAD_FILE for BT file download. cmd = " + dst.command);
					 			}
					 			// The flush argument is 2 for download-type frames and 1 for all
					 			// others.
					 			status = mScreenShareService.flush(dst.external == PROXY_DATA_DOWNLOAD_FILE? 2: 1);
					 		} else {
					 			mScreenShareService.addData(CommonUtils.intToByteArray(-dst.transitId));	   
					 			status = mScreenShareService.flush(dst.external == PROXY_DATA_DOWNLOAD_FILE? 2: 1);
					 		}
					 		
					 		// Status 0 waits 300 ms and moves on without requeuing or recycling
					 		// this buffer. Status -4 puts it back at the head and retries after
					 		// 200 ms. Status 1 counts it, and any other status closes its transit.
					 		switch (status) {
					 			case 0:
					 				try { sleep(300);}
									catch (InterruptedException e) {
										Log.e(TAG, "thread sleep exception");		}
					 				continue;
					 			case -4:
					 				// Putting the buffer back at the head, not the tail, keeps the
					 				// frames of each transit in order.
					 				pushBackFailedTransit(dst);
					 				try { sleep(200);}
									catch (InterruptedException e) {
										Log.e(TAG, "thread sleep exception");		}
					 				continue;
					 			case 1:
					 				sendAllDataSize += dst.getTotalSize();
					 				// The local socket is closed only after the TS_CLOSE frame has
					 				// gone out, so the peer is told before the transit disappears
					 				// here.
					 				if (dst.isCloseTransitCmd())
	        							closeTransit(dst.transitId);
	        					
					 				break;
	
					 			// Any status other than 0, -4 or 1 ends the transit this frame
					 			// belongs to.
					 			default:
					 				if (Constants.DEBUG_ALL)  Log.d(TAG, "mSsService is null!!!  abandunt transit package");
	        		     			closeTransit(dst.transitId);
					 		}
		  		     			
					 	} else {
					 			if (Constants.DEBUG_ALL)  Log.d(TAG, "mSsService is null!!!  abandunt transit package");
	        		     			closeTransit(dst.transitId);
					}
					TransitBufferPool.instance().recycleTransit(dst);
		   		}
			}
        }
        
        /**
         * A pooled buffer with no payload is packed as TS_CREATE with the type as external; notify
         * wakes run if the queue was empty.
         */
        public synchronized void sendOpenedTransit(int tsIndex, int tsEx) {
        	transitBuffer spBuffer = TransitBufferPool.instance().getTransit(0);
        	spBuffer.packTransitCmd(tsIndex, transitBuffer.TS_CREATE, tsEx);
        	needSendOutData.add(spBuffer);
        	notify();
        }
        
        /**
         * Same as sendOpenedTransit but with TS_CLOSE. Once flushed, run also closes the local
         * transit.
         */
        public synchronized void sendClosedTransit(int tsIndex, int tsEx) {
        	transitBuffer spBuffer = TransitBufferPool.instance().getTransit(0);
        	spBuffer.packTransitCmd(tsIndex, transitBuffer.TS_CLOSE, tsEx);
        	needSendOutData.add(spBuffer);
        	notify();
        }
        
        public synchronized transitBuffer  popFirstOutTransit() {
        	if (!needSendOutData.isEmpty())
        		return needSendOutData.remove(0);
        	else
        		return null;
        }
        
        /**
         * Puts a buffer that failed to send back at the head of the queue.
         */
        public synchronized void pushBackFailedTransit(transitBuffer ts) {
        	needSendOutData.add(0, ts);
        }
        
        /**
         * Splits the range into frames of at most 32745 bytes: 70000 bytes become 32745, 32745 and
         * 4510. If a pack fails it returns false, and chunks queued before the failure stay
         * queued.
         */
        public synchronized boolean addBtOutTransitData(int index, int ext, byte[] srcBuffer, int off, int len) {
        	if (Constants.DEBUG_ALL) Log.e(TAG, "add output transit index:"+index+", prior = "+ext);
        	while (len> 0) {
        		// packLen is taken from len before len shrinks, and off advances only after a
        		// successful pack.
        		int packLen = Math.min(len, transitBuffer.BUFFER_DATA_SIZE);
        		len-=packLen;
        		transitBuffer spBuffer = TransitBufferPool.instance().getTransit(packLen);
        		if (spBuffer.packTransitData(index, ext, srcBuffer, off, packLen)) {
        			off+=packLen;
        			needSendOutData.add(spBuffer);
        		} else 
        			return false;
        	}
        	
        	notify();
        	return true;
        }

		/**
		 * Pending frames are dropped without being recycled. notifyAll wakes a waiting run so it
		 * sees the flag and exits.
		 */
		public synchronized void cancel() {
        	cancelThread = true;
        	needSendOutData.clear();
        	notifyAll(); 
        }
    }
    

    /**
     * Single consumer of incoming buffers from both the frame parser and the file path. Buffers
     * are handled in arrival order, so a create for a transit runs before its data.
     */
    private class btStreamInThread extends Thread {
        final String TAG = (DEBUG ? "streamInThread" : "");
        private ArrayList<transitBuffer> reveicedTransitData 
        	= new ArrayList<transitBuffer> ();
    	private boolean cancelThread = false;

        public void run() {
               
        	while (!cancelThread) {
            	
            	synchronized (this) {
            		while (reveicedTransitData.isEmpty() && !cancelThread)
	                try {wait();} catch (InterruptedException e) {
						Log.e(TAG, "thread wait exception");}
            	}

            	 transitBuffer dst;
            	 dst = popFirstInTransit();

				 if (dst !=null) {
					 
					 	// Custom ids (at or below -500) go to the service whatever their command,
					 	// before any transit lookup.
					 	if (dst.transitId <= transitBuffer.TRANSIT_BASE_INDEX) {
	     		     		receiveCustomerData(dst);

					 	} else if (dst.isDataTransit()) {
					 		// Data for an unknown transit, for example one already closed, is
					 		// recycled and ignored.
					 		transitInfo ti = findTransit(Integer.valueOf(dst.transitId));
				     		if (ti!=null) {
				     			OutputStream os;
				     		
								try { os = ti.socket.getOutputStream();
									// A write failure sends TS_CLOSE to the peer, while the local
									// transit stays registered until a close arrives.
									if (!ti.socket.isOutputShutdown()) 
										CommonUtils.writeBufferToStream(os, dst.getBuffer(), 0, dst.command, false);
								} catch (IOException e) {
									//shutdown transit
									if (stOutThread != null)
										stOutThread.sendClosedTransit(dst.transitId, ti.type);

								}
				     		} else {
				     			// The continue skips the shared recycle at the bottom, so
				     			// recycling here happens exactly once.
				     			TransitBufferPool.instance().recycleTransit(dst);
				     			continue;
				     		}
						
					 	} else if (dst.isCreateTransitCmd() ) {

					 		// createTransit blocks this thread on the connect. Later buffers,
					 		// including data for this transit, wait until it returns. On failure
					 		// it has already sent TS_CLOSE back.
					 		if (!createTransit(dst.transitId, dst.external)) {
					 			TransitBufferPool.instance().recycleTransit(dst);
					 			continue;
					 		}
					 
			 		
						}else if (dst.isCloseTransitCmd() ) {
					 			
					 			// A close for an id that is not registered does nothing.
					 			closeTransit(dst.transitId);
			 		}
		 		
					// Every handled buffer returns to the pool here, including custom data after
					// receiveCustomerData.
					TransitBufferPool.instance().recycleTransit(dst);
				}
		   	}
        }
        
      public synchronized transitBuffer popFirstInTransit() {
        	if (!reveicedTransitData.isEmpty())
        		return reveicedTransitData.remove(0);
        	else 
        		return null;
        }
        
       public synchronized void pushBackFailedTransit(transitBuffer ts) {
        	reveicedTransitData.add(0, ts);
        }
        
       /**
        * Appends at the tail and wakes run.
        */
       public synchronized void addBtTransitPackageIn(int transitIndex, transitBuffer pack) {
        	reveicedTransitData.add(pack);
        	notify();
        }

		/**
		 * Queued buffers are dropped, and notifyAll releases a waiting run so it can exit.
		 */
		public synchronized void cancel() {
        	cancelThread = true;
        	reveicedTransitData.clear();
        	notifyAll();
        }
    }

    
    /**
     * Scratch arrays shared by every call. The parser is synchronized, and packTransitData copies
     * the payload out before the next call can overwrite it.
     */
    private final byte []  received_transit_buffer = new byte[transitBuffer.BUFFER_SIZE];
    private final byte [] transit_int2bytes = new byte[4];

    // Frame layout: header, index, command, external, [payload when command > 0], -index as tail.
    public synchronized boolean onReceivedScreenshareData(byte[] data) {
    	ByteArrayInputStream mmInStream = new ByteArrayInputStream(data);
    	
    	// i counts how many header bytes have matched so far.
    	int i  = 0;
    	int transitIndex = 0;
    	int transitCmd = 0;
    	int transitEx  = 0;
    	int headLen = transitBuffer._tshead.length();
    	// Reads one byte at a time until the 7-byte header matches in full. Any mismatching byte
    	// resets the count to zero.
    	while (mmInStream.read(received_transit_buffer,0,1) >= 0) {
    		if (received_transit_buffer[0] == transitBuffer._tshead.charAt(i)) {
    			i++;
    			if (i< headLen) continue;
    		} else {
    			i = 0;
    			continue;
    		}
    		
			// Each int is read into transit_int2bytes. End of data at any field rejects the whole
			// buffer.
			if (mmInStream.read(transit_int2bytes,0,4)<0) {
				try { mmInStream.close();} catch (IOException e) {
							Log.e(TAG, "stream close exception");		}
				return false;
			} 
    			
			transitIndex = CommonUtils.byteArrayToInt(transit_int2bytes);
			
			if (mmInStream.read(transit_int2bytes,0,4)<0) {
				try { mmInStream.close();} catch (IOException e) {
							Log.e(TAG, "stream close exception");		}
				return false;
			} 
		    
			transitCmd = CommonUtils.byteArrayToInt(transit_int2bytes);
			
			if (mmInStream.read(transit_int2bytes,0,4)<0) {
				try { mmInStream.close();} catch (IOException e) {
							Log.e(TAG, "stream close exception");		}
				return false;
			} 
			
			transitEx  = CommonUtils.byteArrayToInt(transit_int2bytes);
			
			// The payload limit of 32745 keeps it within the 32768-byte scratch array.
			if (transitCmd >0) { //data package, command is the payload length
				if (transitCmd  > transitBuffer.BUFFER_DATA_SIZE) {
					try { mmInStream.close();} catch (IOException e) {
						Log.e(TAG, "stream close exception");		}
					return false;
				}
				//get real data
				int len= 0;
				int realLen = 0;
				// Keeps reading until exactly transitCmd payload bytes have been collected.
				while (len < transitCmd) {
					realLen = mmInStream.read(received_transit_buffer,len,transitCmd - len);
					if (realLen< 0) {
						try { mmInStream.close();} catch (IOException e) {
							Log.e(TAG, "stream close exception");		}
						return false;
					}
					len += realLen;
				}
				
				//check end index
				if (mmInStream.read(transit_int2bytes,0,4)<0) {

					try { mmInStream.close();} catch (IOException e) {
								Log.e(TAG, "stream close exception");		}
					return false;
				} 
				
				int tsTailIndex = CommonUtils.byteArrayToInt(transit_int2bytes);
				// The tail must be the negated index, such as -5 for transit 5. A mismatch rejects
				// the frame as misaligned or damaged.
				if (tsTailIndex != -transitIndex) {
					try { mmInStream.close();} catch (IOException e) {
						Log.e(TAG, "stream close exception");		}
					return false;
				}
				
				transitBuffer dst = TransitBufferPool.instance().getTransit(transitCmd);
				dst.packTransitData(transitIndex, transitEx, received_transit_buffer,0, transitCmd);
				// If the in-thread is not running, the frame is parsed but dropped, and the pooled
				// buffer is not queued.
				if (stInThread!= null)
					stInThread.addBtTransitPackageIn(transitIndex, dst);
	
			} else if (transitCmd == transitBuffer.TS_CLOSE) {
				//check end index
				if (mmInStream.read(transit_int2bytes,0,4)<0) {
					try { mmInStream.close();} catch (IOException e) {
								Log.e(TAG, "stream close exception");		}
					return false;
				} 
				
				// Command frames have no payload, so the tail follows the external field directly.
				if (CommonUtils.byteArrayToInt(transit_int2bytes) != -transitIndex) {
					try { mmInStream.close();} catch (IOException e) {
						Log.e(TAG, "stream close exception");		}
					return false;
				}
				
				transitBuffer dst = TransitBufferPool.instance().getTransit(0);
				dst.packTransitCmd(transitIndex, transitCmd, transitEx);
				dst.print();
				if (stInThread!= null)
					stInThread.addBtTransitPackageIn(transitIndex, dst);
			} else  if (transitCmd == transitBuffer.TS_CREATE) {
				//check end index
				if (mmInStream.read(transit_int2bytes,0,4)<0) {
					try { mmInStream.close();} catch (IOException e) {
								Log.e(TAG, "stream close exception");		}
					return false;
				} 
				
				if (CommonUtils.byteArrayToInt(transit_int2bytes) != -transitIndex) {
					try { mmInStream.close();} catch (IOException e) {
						Log.e(TAG, "stream close exception");		}
					return false;
				}
				
				transitBuffer dst = TransitBufferPool.instance().getTransit(0);
				dst.packTransitCmd(transitIndex, transitCmd, transitEx);
				dst.print();
				if (stInThread!= null)
					stInThread.addBtTransitPackageIn(transitIndex, dst);
			}else {
				try { mmInStream.close();} catch (IOException e) {
					Log.e(TAG, "stream close exception");		}
				return false;
			}
   			
			// Only the first frame in the data is processed; the method returns true right after
			// queuing it.
			try { mmInStream.close();} catch (IOException e) {
				Log.e(TAG, "stream close exception");		}
			return true;
    	}
    	
    	// No complete header was found in the data.
    	try { mmInStream.close();} catch (IOException e) {
			Log.e(TAG, "stream close exception");		}
    	return false;
    	
    }

    /**
     * Custom ids must be -500 or lower; -501 passes and -499 throws. It queues a TS_CREATE with
     * transmitPrior as external and returns false when the out-thread is not running.
     */
    public boolean prepareSendCustomerData( int id, int transmitPrior) throws IllegalArgumentException {
		if (id > transitBuffer.TRANSIT_BASE_INDEX) {
			throw new IllegalArgumentException("invalid Transit Special Command id "
							+ id + " - larger than " + transitBuffer.TRANSIT_BASE_INDEX);
		}
		if (stOutThread == null) return false;
    	stOutThread.sendOpenedTransit(id, transmitPrior);
    	return true;
    }
    
    public boolean finishSendCustomerData( int id, int transmitPrior) throws IllegalArgumentException {
		if (id > transitBuffer.TRANSIT_BASE_INDEX) {
			throw new IllegalArgumentException("invalid Transit Special Command id "
							+ id + " - larger than " + transitBuffer.TRANSIT_BASE_INDEX);
		}
		if (stOutThread == null) return false;
    	stOutThread.sendClosedTransit(id, transmitPrior);
    	return true;
    }

	/**
	 * Same id rule. The payload is split into frames of at most 32745 bytes by
	 * addBtOutTransitData.
	 */
	public boolean sendCustomerDataOut(int id, int transmitPrior, byte[] buffer,
			int off, int len) throws  IllegalArgumentException {
		if (id > transitBuffer.TRANSIT_BASE_INDEX) {
			throw new IllegalArgumentException("invalid Transit Special Command id "
							+ id + " - larger than " + transitBuffer.TRANSIT_BASE_INDEX);
		}
        return stOutThread != null ? stOutThread.addBtOutTransitData(id, transmitPrior, buffer, off, len) : false;
   	}
  
    /**
     * The in-thread recycles the buffer as soon as this returns, so the service must copy whatever
     * it keeps from it.
     */
    protected boolean receiveCustomerData(transitBuffer data) {
    	if (data.transitId <= transitBuffer.TRANSIT_BASE_INDEX 
    			&& mScreenShareService != null) {
    		if (mScreenShareService != null) {
    		return mScreenShareService.onReceiveCustomerData(data);
    		}
	 	}
    	return false;
    }


}
