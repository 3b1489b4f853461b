/*
 * Stored by MessageFuture.timeOut and thrown from sync. The message states the configured request
 * timeout, read once when this class initializes.
 */
package com.lanvelix.cloudbase.drdc.client.message;

import com.lanvelix.cloudbase.drdc.client.cfg.XmlCfg;
import com.lanvelix.cloudbase.drdc.client.impl.ClientException;

public final class RequestTimeOutException extends ClientException
{
    private static final String MESSAGE;

    static
    {
        MESSAGE = "Current request is timeout ! (request timeout max : " + XmlCfg.REQUEST_TIMEOUT_MILLIS + " millis)";
    }

    public RequestTimeOutException()
    {
        super(MESSAGE);
    }
}
