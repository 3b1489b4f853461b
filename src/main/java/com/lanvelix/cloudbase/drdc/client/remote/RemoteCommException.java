/*
 * The ClientException that NettyClient and its handler use to fail a pending request when the
 * connection breaks or the pipeline reports an error.
 */
package com.lanvelix.cloudbase.drdc.client.remote;

import com.lanvelix.cloudbase.drdc.client.impl.ClientException;

/**
 * @ClassName: RemoteCommException
 * @Description: netty client 异常
 *
 */
public class RemoteCommException extends ClientException {

    /**
     * Used by the no-argument constructor.
     */
    private static final String MESSAGE = " netty client error !";

    public RemoteCommException() {
        super(MESSAGE);
    }

    public RemoteCommException(String message) {
        super(message);
    }

    public RemoteCommException(String message, Throwable cause) {
        super(message, cause);
    }
}
