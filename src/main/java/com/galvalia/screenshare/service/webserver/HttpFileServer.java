/*
 * Runs one embedded Jetty server on a fixed port on its own thread, serving the context path
 * through MediaFilesServlet with a resource base for files. start() launches ProcessRunnable and
 * blocks on mServerLock until the lifecycle listener or the thread's finally block calls notify,
 * then reports success only if the server is running. mServerLock guards the shared mServer and
 * mProcessThread fields. The listener clears them when the server stops or fails, so the object
 * can be started again. stop() asks Jetty to stop and again waits on the lock.
 */
package com.galvalia.screenshare.service.webserver;

import android.text.TextUtils;

import com.galvalia.screenshare.service.tools.Tools;

import java.io.IOException;
import java.net.MalformedURLException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.resource.Resource;

public class HttpFileServer {
	private static final String TAG = "HttpFileServer";
	
	private final String mPackageName;
	private final String mRemotePackageName;
	private final int mPort;
	private final String mResourceBase;
	private final String mContextPath;
	private Thread mProcessThread;
	/**
	 * Set only by a successful start.
	 */
	private String mBaseUrl; 
	private Server mServer;
	private Object mServerLock = new Object();
	
	public HttpFileServer(String packageName, String remotePackageName, int port, String resourceBase, String contextPath) {
		this.mProcessThread = null;
		Log.setLog(null);
		this.mPackageName = packageName;
		this.mRemotePackageName = remotePackageName;
		this.mPort = port;
		this.mResourceBase = resourceBase;
		this.mContextPath = contextPath;
	}

	public String getResourceBase() {
		return mResourceBase;
	}

	public int getPort() {
		return mPort;
	}
	
	public String getBaseUrl() {
		return this.mBaseUrl;
	}
	
	public String getPackageName() {
		return this.mPackageName;
	}
	
	public String start() {
		String retUrl = null;
		
        String ip = Tools.getLocalIpAddress();
        // Without a local IP address the server is not started and start returns null.
        if (TextUtils.isEmpty(ip)) {
        	com.galvalia.screenshare.service.Log.e(TAG, "startHttpFileServer, invalid local ip = " + ip);
        } else {
        	synchronized (mServerLock) {
            	// A start while a thread is still recorded returns null without launching
            	// anything.
            	if (mProcessThread == null) {
            		Thread t = new Thread(new ProcessRunnable());
                	t.setName("HttpFileServer-" + mPort);
                	t.start();
                	
                	// released by the lifecycle listener or when the server thread ends
                	try {
    					// wait releases the lock so the listener and the server thread can enter
    					// it; this thread wakes on start, failure or thread exit.
    					mServerLock.wait();
    				} catch (InterruptedException e) {
    					e.printStackTrace();
    					// The thread is still recorded on interrupt, so a later start will not
    					// launch a second one.
    					this.mProcessThread = t;
    				}
                	
                	// Waking up does not mean success; only a non-null, started server counts.
                	if (mServer != null && mServer.isStarted()) {
                		// The URL holds only the port and context, with no host; for example port
                		// 10001 with context / gives :10001/.
                		retUrl = String.format(":%d%s", mPort, mContextPath);
                		
                		this.mProcessThread = t;
                		this.mBaseUrl = retUrl;
                	}
                } 
            }
        }
        
        return retUrl;
	}

	public void stop() {
		synchronized (mServerLock) {
			// Does nothing when mServer is null, such as after a stop or a failure has cleared it.
			if (mServer != null) {
	        	try {
					mServer.stop();
					com.galvalia.screenshare.service.Log.i(TAG, "stop, called"); 
					// Waits for a notify from the lifecycle listener, or from the server thread
					// once its join returns.
					mServerLock.wait();
				} catch (Exception e) {
					 
					e.printStackTrace();
				}
	        }	
		}
        
	}
	
	/**
	 * Builds and runs the Jetty server. join blocks this thread for the server's whole life, so
	 * the finally block runs only after a stop or a failure.
	 */
	class ProcessRunnable implements Runnable {

		@Override
		public void run() {
			try {
				mServer = new Server(mPort);
	            
	            ServletContextHandler contextHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);
	            contextHandler.setContextPath(mContextPath);
	            try {
					contextHandler.setBaseResource(Resource.newResource(mResourceBase));
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
	            
	            ServletHolder servletHolder = new ServletHolder(new MediaFilesServlet(mPackageName,  
                		HttpFileServer.this));
	            contextHandler.addServlet(servletHolder, "/*");  
	             
	            mServer.setHandler(contextHandler);
	            // Added before start, so the listener receives the started or failure event that
	            // start() is waiting for.
	            mServer.addLifeCycleListener(new MyLifeCycleListener());
	            
	            mServer.start();
				mServer.join();
				
			} catch (Exception e) {
				e.printStackTrace(System.err);
			} finally {
				synchronized (mServerLock) {
					// Wakes a waiting start() or stop() even when no lifecycle event fired, for
					// example when building or starting the server throws.
					mServerLock.notify();
				}
			}

		}

	}

	/**
	 * Turns Jetty lifecycle events into notifies on mServerLock; the stopped and failure events
	 * also clear the shared fields.
	 */
	class MyLifeCycleListener implements LifeCycle.Listener {
		
		private static final int CYCLE_NONE = 0;
		private static final int CYCLE_STARTING = 1;
		private static final int CYCLE_STARTED = 2;
		private static final int CYCLE_STOPING = 3;
		private static final int CYCLE_STOPED = 4;
		private int mCycle = CYCLE_NONE;

		@Override
		public void lifeCycleFailure(LifeCycle cycle, Throwable cause) {
			com.galvalia.screenshare.service.Log.e(TAG, "MyLifeCycleListener, lifeCycleFailure"); 
			
			synchronized (mServerLock) {
				// Clearing both fields lets a later start launch a fresh thread and makes stop a
				// no-op.
				mProcessThread = null;
				mServer = null;
				mServerLock.notify();
			}
		}

		@Override
		public void lifeCycleStarted(LifeCycle cycle) {
			com.galvalia.screenshare.service.Log.i(TAG, "MyLifeCycleListener, lifeCycleStarted"); 
			this.mCycle = CYCLE_STARTED;
			
			synchronized (mServerLock) {
				mServerLock.notify();
			}
		}

		@Override
		public void lifeCycleStarting(LifeCycle cycle) {
			com.galvalia.screenshare.service.Log.i(TAG, "MyLifeCycleListener, lifeCycleStarting");  
			this.mCycle = CYCLE_STARTING;
		}

		@Override
		public void lifeCycleStopped(LifeCycle cycle) {
			com.galvalia.screenshare.service.Log.i(TAG, "MyLifeCycleListener, lifeCycleStopped"); 
			this.mCycle = CYCLE_STOPED;
			
			synchronized (mServerLock) {
				mProcessThread = null;
				mServer = null;
				mServerLock.notify();
			}
			
		}

		@Override
		public void lifeCycleStopping(LifeCycle cycle) {
			com.galvalia.screenshare.service.Log.i(TAG, "MyLifeCycleListener, lifeCycleStopping");
			this.mCycle = CYCLE_STOPING;
		}
	}

}
