/*
 * Tests the core's futures, timeouts and cancelling, and the limit on callers waiting for a pooled
 * client, against one DRDCStubServer on the local port shared by the class. Every test begins from
 * a pool whose clients are all connected and idle. The waiting-limit tests hold the pool monitor's
 * lock so it makes no calls of its own meanwhile. Slow and quick requests let a test keep clients
 * busy on purpose and still get answers.
 */
package com.lanvelix.cloudbase.drdc.client.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.lanvelix.cloudbase.drdc.client.BasicClientAPI;
import com.lanvelix.cloudbase.drdc.client.cfg.XmlCfg;
import com.lanvelix.cloudbase.drdc.client.message.MessageFuture;
import com.lanvelix.cloudbase.drdc.client.message.RequestFutureCanceledException;
import com.lanvelix.cloudbase.drdc.client.message.RequestTimeOutException;
import com.lanvelix.cloudbase.drdc.client.message.future.FutureListener;
import com.lanvelix.cloudbase.drdc.client.pool.NettyClientPoolMonitor;
import com.lanvelix.cloudbase.drdc.client.pool.NettyClientPoolQueue;
import com.lanvelix.cloudbase.drdc.stub.DRDCStubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Futures, timeouts and the waiting-caller limit, against the stand-in server; account_query is
 * its delayed service (1000 ms).
 */
public class ClientCoreImplTest {

  /**
   * Slow request used to keep a client busy.
   */
  private static final String DELAYED = "{\"service_id\":\"account_query\"}";

  /**
   * Request the server answers at once.
   */
  private static final String FAST = "{\"service_id\":\"staff_query\"}";

  private static DRDCStubServer server;

  @BeforeClass
  public static void start() throws Exception {
    server = new DRDCStubServer(XmlCfg.getLocalDRDCServer().getPort()).start();
  }

  @AfterClass
  public static void stop() {
    server.stop();
  }

  /** Each test starts with every client of the pool connected and idle. */
  @Before
  public void awaitIdlePool() throws Exception {
    // Sends once, then polls until the idle count reaches the pool size, so clients still busy or
    // reconnecting after the previous test have settled.
    new BasicClientAPI().send(FAST);
    while (NettyClientPoolQueue.getInstance().peek().getIdleNum() < XmlCfg.CONNECTION_POOL_SIZE) {
      Thread.sleep(20);
    }
  }

  @Test(timeout = 10000)
  public void futureListenerCompletesWithTheReply() throws Exception {
    final CompletableFuture<Object> completed = new CompletableFuture<Object>();
    MessageFuture future = ClientCoreImpl.getInstance().sendAndGetFuture(FAST);
    future.addListener(new FutureListener() {
      @Override
      public void complete(Object obj) {
        completed.complete(obj);
      }

      @Override
      public void exception(ClientException clientException) {
        completed.completeExceptionally(clientException);
      }
    });

    // sync blocks for the reply, and the listener must receive the very same text.
    String reply = future.sync();
    assertEquals("0", JSON.parseObject(reply).getString("result"));
    // The bounded wait makes a listener that never fires fail the test instead of hanging it.
    assertEquals(reply, completed.get(5, TimeUnit.SECONDS));
  }

  @Test(timeout = 10000, expected = RequestTimeOutException.class)
  public void delayedServiceTimesOut() throws Exception {
    // 300 ms is shorter than the service's delay, so the wait runs out first.
    ClientCoreImpl.getInstance().send(DELAYED, 300);
  }

  @Test(timeout = 10000)
  public void cancelledRequestFailsItsWaiterAndItsClientReconnectsOnce() throws Exception {
    // Cancels right after sending, before the delayed reply can arrive.
    MessageFuture future = ClientCoreImpl.getInstance().sendAndGetFuture(DELAYED);
    future.cancel();
    try {
      future.sync();
      fail("the waiter of a cancelled request was answered");
    } catch (RequestFutureCanceledException expected) {
      // failed at once
    }

    // Then checks that the cancelled request's client recovers. Ten sends are answered, and the
    // pool still holds exactly CONNECTION_POOL_SIZE clients, so it reconnected once without adding
    // connections.
    awaitIdlePool();
    for (int i = 0; i < 10; i++) {
      assertEquals("0", JSON.parseObject(new BasicClientAPI().send(FAST)).getString("result"));
      Thread.sleep(100);
    }
    assertEquals(XmlCfg.CONNECTION_POOL_SIZE, NettyClientPoolQueue.getInstance().peek().getCurrentSize());
  }

  @Test(timeout = 10000)
  public void interruptedWaitingCallersGiveTheirPlacesBack() throws Exception {
    ExecutorService callers = Executors.newCachedThreadPool();
    // As in the next test, the monitor is held off while every client is busy.
    synchronized (NettyClientPoolMonitor.getInstance()) {
      occupyEveryClient(callers);
      for (int i = 0; i < XmlCfg.WAIT_CONNECTION_MAXIMUM_NUMBER; i++) {
        // Each caller enters already interrupted, so its wait for a client ends at once with a
        // RuntimeException; it must release its waiting place.
        Thread.currentThread().interrupt();
        try {
          ClientCoreImpl.getInstance().sendAndGetFuture(FAST);
        } catch (RuntimeException gaveUp) {
          // the interrupted caller gets no client
        }
        // Clears the flag so the next round and the final send run uninterrupted.
        Thread.interrupted();
      }

      // After as many interrupted callers as the waiting limit, a normal caller must still be let
      // in and answered. That holds only if each interrupted caller gave its place back.
      assertEquals("0", JSON.parseObject(new BasicClientAPI().send(FAST)).getString("result"));
    }
    callers.shutdown();
  }

  @Test(timeout = 10000)
  public void callersPastTheWaitingLimitAreRefusedAndTheOthersAnswered() throws Exception {
    ExecutorService callers = Executors.newCachedThreadPool();
    // The monitor's own calls would count as waiting callers too: it is held off meanwhile.
    synchronized (NettyClientPoolMonitor.getInstance()) {
      List<Future<String>> answers = occupyEveryClient(callers);
      for (int i = 0; i < XmlCfg.WAIT_CONNECTION_MAXIMUM_NUMBER; i++) {
        // Fills every waiting place with a quick request queued behind the busy clients.
        answers.add(callers.submit(call(FAST)));
      }
      // Gives those callers time to start waiting before one more is tried.
      Thread.sleep(200);

      try {
        // One caller past the limit must be refused at once rather than queued.
        new BasicClientAPI().send(FAST);
        fail("a caller past the waiting limit was let in");
      } catch (ExceedConnectWaitNumberException expected) {
        // refused at once
      }
      for (Future<String> answer : answers) {
        // Busy and waiting callers alike are answered once the delayed replies free their clients.
        assertEquals("0", JSON.parseObject(answer.get()).getString("result"));
      }
    }
    callers.shutdown();
  }

  /** Gives every client of the pool a delayed request, and returns once none is idle. */
  private static List<Future<String>> occupyEveryClient(ExecutorService callers) throws Exception {
    // Submits one slow request per client, then polls until none is idle, so later callers have to
    // wait.
    List<Future<String>> answers = new ArrayList<Future<String>>();
    for (int i = 0; i < XmlCfg.CONNECTION_POOL_SIZE; i++) {
      answers.add(callers.submit(call(DELAYED)));
    }
    while (NettyClientPoolQueue.getInstance().peek().getIdleNum() > 0) {
      Thread.sleep(20);
    }
    return answers;
  }

  private static Callable<String> call(final String request) {
    return new Callable<String>() {
      @Override
      public String call() throws Exception {
        // Builds a BasicClientAPI outside Spring for each call.
        return new BasicClientAPI().send(request);
      }
    };
  }
}
