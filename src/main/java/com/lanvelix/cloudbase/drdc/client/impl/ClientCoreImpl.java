/*
 * A singleton that sends string requests through a pooled NettyClient and hands back either the
 * response text or a MessageFuture. Each send and sendAndGetFuture method first asks the pool
 * returned by peek() for its idle count. If none are idle, the caller is counted in a static
 * waiting counter, rejected with ExceedConnectWaitNumberException beyond the configured maximum,
 * and uncounted in finally. The request methods bind a new future to a client, mark it Running and
 * send. The timed variant waits a bounded time for a client and then schedules a timeout on the
 * client's event loop for whatever time is left.
 */
package com.lanvelix.cloudbase.drdc.client.impl;

import com.lanvelix.cloudbase.drdc.client.cfg.XmlCfg;
import com.lanvelix.cloudbase.drdc.client.message.MessageFuture;
import com.lanvelix.cloudbase.drdc.client.message.future.FutureStatus;
import com.lanvelix.cloudbase.drdc.client.pool.NettyClientPoolQueue;
import com.lanvelix.cloudbase.drdc.client.remote.NettyClient;

import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ClientCoreImpl
{
    private static final InternalLogger LOGGER = InternalLoggerFactory.getInstance(ClientCoreImpl.class);

    private static final ClientCoreImpl CLIENT_CORE_IMPL = new ClientCoreImpl();

    /**
     * Counts callers that found no idle client and are now waiting. It is shared by all four send
     * methods: each increments it before exceedWaitNum and releases it either in its finally block
     * or inside exceedWaitNum on rejection.
     */
    private static AtomicInteger waitConnectNumber = new AtomicInteger(0);

    private ClientCoreImpl()
    {
    }

    public static ClientCoreImpl getInstance()
    {
        return CLIENT_CORE_IMPL;
    }

    public String send(final String request) throws ClientException
    {
        String response;
        // Only callers that see zero idle clients are counted, so the waiting limit applies just
        // to requests that must queue for a connection.
        if (NettyClientPoolQueue.getInstance().peek().getIdleNum() == 0)
        {
            int wait = waitConnectNumber.incrementAndGet();
            // This is outside the try, so on rejection the finally never runs and exceedWaitNum
            // must undo the increment itself.
            exceedWaitNum(wait);
            try
            {
                // sync blocks until a response or an exception arrives, so a counted caller holds
                // its waiting slot until the reply comes back, not just until a client is free.
                response = request(request).sync();
            }
            finally
            {
                waitConnectNumber.decrementAndGet();
            }
        }
        else
        {
            response = request(request).sync();
        }
        return response;
    }

    /**
     * The timeout bounds both the wait for a pooled client and, through the scheduled timeOut, the
     * wait for the reply.
     */
    public String send(final String request, final int timeout) throws ClientException
    {
        String response;
        if (NettyClientPoolQueue.getInstance().peek().getIdleNum() == 0)
        {
            int wait = waitConnectNumber.incrementAndGet();
            exceedWaitNum(wait);
            try
            {
                response = request(request, timeout).sync();
            }
            finally
            {
                waitConnectNumber.decrementAndGet();
            }
        }
        else
        {
            response = request(request, timeout).sync();
        }
        return response;
    }

    /**
     * Unlike send, the waiting slot is held only until request returns a future, not until the
     * response arrives.
     */
    public MessageFuture sendAndGetFuture(final String request) throws ClientException
    {
        MessageFuture response;
        if (NettyClientPoolQueue.getInstance().peek().getIdleNum() == 0)
        {
            int wait = waitConnectNumber.incrementAndGet();
            exceedWaitNum(wait);
            // As in send, the slot is released in finally, so an exception thrown by request
            // cannot leave it held.
            try
            {
                response = request(request);
            }
            finally
            {
                waitConnectNumber.decrementAndGet();
            }
        }
        else
        {
            response = request(request);
        }
        return response;
    }

    public MessageFuture sendAndGetFuture(String request, final int timeout) throws ClientException
    {
        MessageFuture response;
        if (NettyClientPoolQueue.getInstance().peek().getIdleNum() == 0)
        {
            int wait = waitConnectNumber.incrementAndGet();
            exceedWaitNum(wait);
            try
            {
                response = request(request, timeout);
            }
            finally
            {
                waitConnectNumber.decrementAndGet();
            }
        }
        else
        {
            response = request(request, timeout);
        }
        return response;
    }

    public MessageFuture request(final String request) throws ClientException
    {
        // If takeClient yields null, the future is returned with no client, without being sent and
        // without being marked Running.
        NettyClient client = NettyClientPoolQueue.getInstance().peek().takeClient();
        MessageFuture messageFuture = new MessageFuture(request);
        messageFuture.setClient(client);
        if (client != null)
        {
            // The future is attached to the client before client.request, so it is already in
            // place when the reply for this request is handled.
            client.setMessageFuture(messageFuture);
            messageFuture.setStatus(FutureStatus.Running);
            client.request(request);
        }
        return messageFuture;
    }

    public MessageFuture request(final String request, int time) throws ClientException
    {
        // Taken before polling the pool, so time spent waiting for a client counts against the
        // same budget as the reply.
        long before = System.currentTimeMillis();
        final MessageFuture messageFuture = new MessageFuture(request);
        // Waits at most time milliseconds for a client; null means the pool stayed empty or the wait
        // was interrupted, and the future fails at once as timed out.
        final NettyClient client = NettyClientPoolQueue.getInstance().peek().pollClient(time);
        if (client == null)
        {
            messageFuture.timeOut();
            return messageFuture;
        }

        messageFuture.setClient(client);

        client.setMessageFuture(messageFuture);
        messageFuture.setStatus(FutureStatus.Running);
        // When the budget is already used up, handleTimeOut fails the future and the request is
        // never sent.
        if (handleTimeOut(time, before, messageFuture, client))
        {
            return messageFuture;
        }
        client.request(request);
        return messageFuture;
    }

    /**
     * The check is strictly greater-than. For example, with a maximum of 10, the eleventh
     * concurrent waiter gets wait = 11, the counter drops back to 10, and the exception is thrown.
     */
    private void exceedWaitNum(int wait) throws ExceedConnectWaitNumberException
    {
        if (wait > XmlCfg.WAIT_CONNECTION_MAXIMUM_NUMBER)
        {
            String message = appendWaitMessage(wait);
            LOGGER.error(message);
            waitConnectNumber.decrementAndGet();
            throw new ExceedConnectWaitNumberException();
        }
    }

    private String appendWaitMessage(int wait)
    {
        return new StringBuilder("waitConnectNumber = ").append(wait).append(" , too many !").toString();

    }

    /**
     * Works out the time left after the client was obtained. Example: time = 3000 and the poll
     * took 1200 ms, so timeOut is scheduled in 1800 ms and false is returned. If the poll took
     * 3000 ms or more, the remainder is zero or negative, so the future times out now and true
     * tells the caller to skip sending.
     */
    private boolean handleTimeOut(int time, long before, final MessageFuture messageFuture, NettyClient client)
    {
        long after = System.currentTimeMillis();
        time = (int)(time - (after - before));
        if (time > 0)
        {
            client.getNioEventLoopGroup().schedule(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            messageFuture.timeOut();
                        }
                    }, time, TimeUnit.MILLISECONDS);
            return false;
        }
        else
        {
            messageFuture.timeOut();
            return true;
        }
    }
}
