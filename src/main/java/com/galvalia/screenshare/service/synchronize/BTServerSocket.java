/*
 * Accepts incoming Bluetooth RFCOMM connections under a fixed service name and UUID. Each accept
 * call first checks that the adapter exists and is enabled. It then creates the listening socket
 * if there is none, blocks for one connection, and closes the listener in finally, so every accept
 * call builds a fresh listener. A failure to start listening is reported as ListenFailedException,
 * and any other failure as IOException. close takes mCloseLock, so concurrent callers close and
 * null the listener only once.
 */
package com.galvalia.screenshare.service.synchronize;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.galvalia.screenshare.service.Log;
import com.galvalia.screenshare.service.ServiceApplication;

import java.io.IOException;
import java.util.UUID;

public class BTServerSocket {
    private static final String TAG = "BTServerSocket";

    // BT server socket
    private BluetoothServerSocket serverSocket = null;
    private UUID      mUuid = null;
    private String    mName = null;
    private Object    mCloseLock = new Object();
    /**
     * Constructor
     * @param uuid 
     * @param name 
     */
    public BTServerSocket(UUID uuid, String name){
        mUuid = uuid;
        mName = name;
    }

    /**
     * 
     * @return the object contains a connected socket
     * @throws IOException if I/O errors occur
     * @throws ListenFailedException if listen() failed
     */
    public BluetoothSocket accept() throws IOException, ListenFailedException  {
        BluetoothSocket socket = null;
        
        // The adapter comes from the application singleton. If it is missing or off, the call
        // fails before any listening socket is made.
        BluetoothAdapter mAdapter = ServiceApplication.instance.getAdapter();
        if (mAdapter == null || !mAdapter.isEnabled()) {
            Log.i(TAG, "accept, BluetoothAdapter is disable, throw an IOException");
            throw new IOException("Bluetooth is disabled");
        }
        createServerSocket(mAdapter);
        
        try {
            // If close has already nulled the listener, no accept is attempted and null is
            // returned rather than an exception.
            if (serverSocket != null) {
                Log.i(TAG, "BTServerSocket accept() start, mUUID =" + mUuid + ", mName =" + mName);
                socket = serverSocket.accept();
                Log.i(TAG, "BTServerSocket accept() end");
            }
        } catch (Exception e1) {
            e1.printStackTrace(System.err);
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception ec) {
                    ec.printStackTrace(System.err);
                }
            }
            // Every failure, including a socket closed from another thread, is rethrown as
            // IOException that carries the original message.
            throw new IOException("IOException: accept failed, " + e1.getMessage());
        } finally {
            // Runs on success and on failure, so after this call nothing is left listening until
            // the next accept.
            close();
        }
        
        return socket;
    }
    
    /**
     * accept with timeout
     * 
     * @param timeout in ms
     * @return the object contains a connected socket
     * @throws IOException if I/O errors occur
     * @throws ListenFailedException if listen() failed
     */
    public BluetoothSocket accept(int timeout) throws IOException, ListenFailedException {
        BluetoothSocket socket = null;
        BluetoothAdapter mAdapter = ServiceApplication.instance.getAdapter();
        if (mAdapter == null || !mAdapter.isEnabled()) {
            Log.i(TAG, "accept, BluetoothAdapter is disable, throw an IOException");
            throw new IOException("Bluetooth is disabled");
        }
        createServerSocket(mAdapter);
        
        try {
            if (serverSocket != null) {
                Log.i(TAG, "BTServerSocket accept(" + timeout + ") start, mUUID =" + mUuid + ", mName =" + mName);
                // timeout is in milliseconds. When it expires, the platform accept throws, and
                // that becomes the IOException below.
                socket = serverSocket.accept(timeout);
                Log.i(TAG, "BTServerSocket accept() end");
            }
        } catch (Exception e1) {
            e1.printStackTrace(System.err);
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception ec) {
                    ec.printStackTrace(System.err);
                }
            }
            throw new IOException("IOException: accept failed, " + e1.getMessage());
        }finally{
            close();
        }
        
        return socket;
    }

    /**
     * create a Bluetooth server socket to listen on, if it has not been created yet.
     * case of a server
     * 
     */
    private void createServerSocket(BluetoothAdapter btAdapter) throws IOException, ListenFailedException  {
        try {
            // Reuses an existing listener, so repeated creation is skipped while one is open.
            if (serverSocket == null) {
                serverSocket = btAdapter.listenUsingRfcommWithServiceRecord(mName, mUuid);
            }
        } catch (IOException e2) {
            e2.printStackTrace(System.err);
            close();
            throw new ListenFailedException();   
        } catch (Exception e2) {
            e2.printStackTrace(System.err);
            close();
            throw new IOException("IOException: in createServerSocket, " + e2.getMessage());
        }
    }
    
    /**
     * close the bluetooth server socket
     */
    public void close(){
        synchronized(mCloseLock) {
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Cleared even when close throws, so the next accept still creates a new listener.
                serverSocket = null;
                
                System.gc();
                System.gc();
                System.gc();
            }
        }
    }
}
