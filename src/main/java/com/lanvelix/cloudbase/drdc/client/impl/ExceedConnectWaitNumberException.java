/*
 * Thrown by ClientCoreImpl when too many callers are already waiting for a connection; its message
 * states the configured limit.
 */
package com.lanvelix.cloudbase.drdc.client.impl;

import com.lanvelix.cloudbase.drdc.client.cfg.XmlCfg;

public final class ExceedConnectWaitNumberException extends ClientException
{
    private static final String MESSAGE;

    static
    {
        MESSAGE = "Exceeding the maximum waiting connect number ! ( max :" + XmlCfg.WAIT_CONNECTION_MAXIMUM_NUMBER
            + ")";
    }

    public ExceedConnectWaitNumberException()
    {
        super(MESSAGE);
    }
}
