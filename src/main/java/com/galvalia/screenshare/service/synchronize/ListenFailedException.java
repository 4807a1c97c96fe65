/*
 * Checked exception that BTServerSocket throws when it cannot open a listening socket.
 */
package com.galvalia.screenshare.service.synchronize;

public class ListenFailedException extends Exception {

    private static final long serialVersionUID = 5775696722800222704L;
    
    public ListenFailedException() {
        super("ListenFailedException");
    }
}
