/*
 * Tracks one request's outcome and notifies registered FutureListeners when it ends. timeOut,
 * exception and success change the status under the instance monitor, then hand dispatch to one
 * shared daemon thread, which calls fireEvent to walk the listener list under listenersLock. A
 * listener added after a terminal status never joins the list, because addListener calls it at
 * once. Nothing here sets Running, so a caller must call setStatus(Running) before success or
 * exception take effect; timeOut also accepts Pending.
 */
package com.lanvelix.cloudbase.drdc.client.message.future;

import com.lanvelix.cloudbase.drdc.client.impl.ClientException;
import com.lanvelix.cloudbase.drdc.client.message.RequestFutureCanceledException;
import com.lanvelix.cloudbase.drdc.client.message.RequestTimeOutException;
import com.lanvelix.cloudbase.drdc.client.remote.RemoteCommException;

import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.ReentrantLock;

public class GenericFuture{

    private static final InternalLogger LOGGER = InternalLoggerFactory.getInstance(GenericFuture.class);
    private static final int LISTENER_INITIAL_CAPACITY = 2;

    /**
     * Guards futureListeners between addListener appending on caller threads and fireEvent
     * iterating on the dispatch thread; the monitor alone would not cover fireEvent, which is
     * unsynchronized.
     */
    private ReentrantLock listenersLock = new ReentrantLock();

    /**
     * Appended to only while the status is Pending or Running, and never cleared, so listeners
     * stay referenced after dispatch.
     */
    private List<FutureListener> futureListeners = new ArrayList<FutureListener>(LISTENER_INITIAL_CAPACITY);

    /**
     * Volatile because cancel and fireEvent write it without holding the monitor.
     */
    private volatile FutureStatus status = FutureStatus.Pending;

    /**
     * A listener added after a terminal status is called at once on the caller's thread; on
     * Success it gets null, not the result value. Synchronized like the methods that set a
     * terminal status and then dispatch, so a listener is either added before that dispatch or
     * sees the terminal status.
     */
    public synchronized void addListener(FutureListener futureListener) {
        if (status.equals(FutureStatus.Timeout)) {
            futureListener.exception(new RequestTimeOutException());
        }else if (status.equals(FutureStatus.Error)) {
            futureListener.exception(new RemoteCommException());
        }else if (status.equals(FutureStatus.Success)){
            futureListener.complete(null);
        }else if (status.equals(FutureStatus.Canceled)){
            futureListener.exception(new RequestFutureCanceledException());
        }else {
            listenersLock.lock();
            try {
                futureListeners.add(futureListener);
            } finally {
                listenersLock.unlock();
            }
        }
    }

    /**
     * Sets the status from the event type before notifying: Complete gives Success and Exception
     * gives Error. Listeners run while listenersLock is held, so addListener calls on other
     * threads wait until every listener has returned.
     */
    public void fireEvent(FutureEventType type, Object arg) {

        if (type.equals(FutureEventType.Complete)) {

            status = FutureStatus.Success;

            listenersLock.lock();
            try {

                for (FutureListener lis : futureListeners) {
                    lis.complete(arg);
                }

            } finally {

                listenersLock.unlock();
            }
        } else if (type.equals(FutureEventType.Exception)) {

            status = FutureStatus.Error;

            listenersLock.lock();
            try {
                for (FutureListener lis : futureListeners) {
                    // For an Exception event arg must be a ClientException or null; any other type
                    // throws ClassCastException at the first listener, and with no listeners no
                    // cast happens.
                    lis.exception((ClientException) arg);
                }
            } finally {
                listenersLock.unlock();
            }
        }

    }

    /**
     * Dispatches nothing, so listeners already registered are not called; later ones get
     * RequestFutureCanceledException from addListener. timeOut, success and exception then ignore
     * this future, since it is no longer Pending or Running.
     */
    public void cancel(){
        this.status = FutureStatus.Canceled;
    }

    /**
     * get message future listeners
     *
     * @return
     */
    public synchronized List<FutureListener> getListeners(){
        // Returns the live list, so changes made through it bypass listenersLock.
        return this.futureListeners;
    }

    /**
     * get message future status
     *
     * @return
     */
    public synchronized FutureStatus getStatus(){
        return this.status;
    }

    /**
     * set message future status
     *
     * @param status
     * 	    message future status
     */
    public synchronized void setStatus(FutureStatus status){
        this.status = status;
    }
    
    /**
     * Example: a Running future is cancelled and then set to Timeout before the dispatch is
     * queued; a second timeOut, or one after success, finds a terminal status and does nothing.
     */
    public synchronized void timeOut()
    {
        // 1.当前状态处于悬挂或者执行中时，不管是设置当前线程状态还是上下文状态，
    	//   或是调用监听器方法的代码都只会被执行一次

        if (getStatus().equals(FutureStatus.Pending)
                || getStatus().equals(FutureStatus.Running))
        {
            // 2.回调时会拿到内部锁，所以这里不用拿了
            if (getStatus().equals(FutureStatus.Running))
            {
                cancel();
            }
            // 3.设置状态
            setStatus(FutureStatus.Timeout);

            // 4.回调监听器
            service.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    fireEvent(FutureEventType.Exception, new RequestTimeOutException());
                }
            });
        }
    }
    
    /**
     * Does nothing unless Running, without the warning that success logs; a Pending future is not
     * moved to Error.
     */
    public synchronized void exception(final ClientException clientException)
    {
        // 1.当前状态处于执行中时，不管是设置当前线程状态还是上下文状态，
        //   或是调用监听器方法的代码都只会被执行一次

        if (status.equals(FutureStatus.Running))
        {
            // 2.回调时会拿到内部锁，所以这里不用拿了

            // 3.设置状态
            setStatus(FutureStatus.Error);

            // 4.回调监听器
            service.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    fireEvent(FutureEventType.Exception, clientException);
                }
            });
        }
    }
    
    /**
     * The status becomes Success here, before the dispatch thread runs; listeners registered by
     * then receive arg through fireEvent.
     */
    public synchronized void success(final Object arg)
    {
        // 1.当前状态处于执行中时，不管是设置当前线程状态还是上下文状态，
        //   或是调用监听器方法的代码都只会被执行一次

        if (getStatus().equals(FutureStatus.Running))
        {

            // 2.回调时会拿到内部锁，所以这里不用拿了

            // 3.设置状态
            setStatus(FutureStatus.Success);

            // 4.回调监听器

            service.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    fireEvent(FutureEventType.Complete, arg);
                }
            });

        }
        else
        {
             // Reached for Pending and for every terminal status; arg is dropped and no listener
             // is called.
             LOGGER.warn("The end of the execution, but future state is wrong ");
        }
    }
    
    private static final int N_THREADS = 1;
    /**
     * One thread shared by every GenericFuture, so callbacks from all futures run one at a time in
     * submission order and a slow listener delays the rest. Daemon threads don't keep the JVM
     * alive.
     */
    private static ExecutorService service = Executors
            .newFixedThreadPool(N_THREADS, new ThreadFactory()
            {

                @Override
                public Thread newThread(Runnable r)
                {
                    Thread t = new Thread(r);
                    t.setDaemon(true);
                    return t;
                }
            });
}
