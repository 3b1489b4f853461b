package com.lanvelix.cloudbase.drdc.client.message;

import com.lanvelix.cloudbase.drdc.client.impl.ClientException;
import com.lanvelix.cloudbase.drdc.client.message.future.FutureListener;
import com.lanvelix.cloudbase.drdc.client.message.future.FutureStatus;
import com.lanvelix.cloudbase.drdc.client.message.future.GenericFuture;
import com.lanvelix.cloudbase.drdc.client.remote.NettyClient;

/**
 * Future for one request; waiters in sync are woken by success, timeOut or exception, whichever
 * happens first.
 */
public class MessageFuture extends GenericFuture
{
    private String request;

    private NettyClient client;

    private volatile String response;

    private volatile ClientException clientException;

    public MessageFuture(String request)
    {
        this.request = request;
    }

    public String getRequest()
    {
        return this.request;
    }

    public void setClient(NettyClient client)
    {
        this.client = client;
    }

    @Override
    public synchronized void addListener(FutureListener futureListener)
    {
        // A listener added after success is called straight away, since no later completion would
        // notify it; the lock keeps success() from running between the check and the response.
        if(getStatus().equals(FutureStatus.Success))
        {
            // already completed: notify the new listener right away
            futureListener.complete(response);
        }
        else
        {
            super.addListener(futureListener);
        }
    }

    @Override
    public synchronized void cancel()
    {
        // Cancels only unfinished futures; the client is cancelled only if the request was already
        // sent, that is if the status was Running before super.cancel.
        if (getStatus().equals(FutureStatus.Pending) || getStatus().equals(FutureStatus.Running))
        {
            boolean running = getStatus().equals(FutureStatus.Running);
            super.cancel();
            if(running)
            {
                client.cancel();
            }
        }
    }

    @Override
    public synchronized void success(Object arg)
    {
        super.success(arg);
        // Response is set before notifyAll so woken waiters see it under the same lock.
        response = (String)arg;
        notifyAll();
    }

    @Override
    public synchronized void timeOut()
    {
        super.timeOut();
        clientException = new RequestTimeOutException();
        notifyAll();
    }

    @Override
    public synchronized void exception(ClientException exception)
    {
        super.exception(exception);
        clientException = exception;
        notifyAll();
    }

    public synchronized String sync() throws ClientException
    {
        // Loops on response to guard against spurious wakeups; an interrupt is swallowed and
        // waiting resumes.
        while (response == null)
        {
            // A failure is reported only while no response exists; once a response arrives it wins
            // over a later timeout.
            if(clientException != null)
            {
                throw clientException;
            }
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
            }
        }

        return response;
    }
}
