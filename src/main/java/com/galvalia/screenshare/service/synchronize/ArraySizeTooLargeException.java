/*
 * Checked exception that FTCommand.encode throws when a command body is over the 1 MiB limit.
 */
package com.galvalia.screenshare.service.synchronize;

public class ArraySizeTooLargeException extends Exception {
    private static final long serialVersionUID = 4210833409479885423L;
    
    /**
     * Uses the class name as the message.
     */
    public ArraySizeTooLargeException() {
        this("ArraySizeTooLargeException");
    }
    
    public ArraySizeTooLargeException(String msg){
        super(msg);
    }
}
