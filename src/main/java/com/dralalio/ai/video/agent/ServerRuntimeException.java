/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.dralalio.ai.video.agent;

public class ServerRuntimeException extends RuntimeException{

    public ServerRuntimeException(String err) {
        super(err);
    }

}
