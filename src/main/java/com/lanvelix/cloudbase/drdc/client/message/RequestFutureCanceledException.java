/*
 * A ClientException with a fixed message reporting that a MessageFuture was cancelled.
 */
package com.lanvelix.cloudbase.drdc.client.message;

import com.lanvelix.cloudbase.drdc.client.impl.ClientException;

public final class RequestFutureCanceledException extends ClientException
{
    private static final String MESSAGE = " MessageFuture is canceled !";

    public RequestFutureCanceledException()
    {
        super(MESSAGE);
    }
}
