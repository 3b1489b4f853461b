/*
 * Exercises the pool monitor's switch between the local and remote server, its refilling of an
 * emptied pool queue, and the test handler that probes a server. Each case runs DRDCStubServer
 * instances on the configured ports. The pool state sits in the NettyClientPoolQueue singleton,
 * shared across cases, and is read through isLocalPool from FailoverTest.
 */
package com.lanvelix.cloudbase.drdc.client.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static com.lanvelix.cloudbase.drdc.client.pool.FailoverTest.isLocalPool;

import com.alibaba.fastjson.JSON;
import com.lanvelix.cloudbase.drdc.client.cfg.DRDCServerAddress;
import com.lanvelix.cloudbase.drdc.client.cfg.XmlCfg;
import com.lanvelix.cloudbase.drdc.client.impl.ClientCoreImpl;
import com.lanvelix.cloudbase.drdc.client.remote.RemoteCommException;
import com.lanvelix.cloudbase.drdc.client.remote.TestNettyClientHandler;
import com.lanvelix.cloudbase.drdc.client.remote.TestNettyClientInitializer;
import com.lanvelix.cloudbase.drdc.stub.DRDCStubServer;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import org.junit.Test;

/**
 * The monitor's failover and the availability probe, against stand-in servers that each case
 * starts and stops itself.
 */
public class NettyClientPoolMonitorTest {

  private static final DRDCServerAddress LOCAL = XmlCfg.getLocalDRDCServer();

  @Test(timeout = 30000)
  public void failsOverWhenTheLocalServerGoesDownDuringARequest() throws Exception {
    DRDCStubServer local = new DRDCStubServer(LOCAL.getPort()).start();
    // Waits until the local pool is in the queue with every client idle, so the request below goes
    // to the local server.
    while (!isLocalPool() || NettyClientPoolQueue.getInstance().peek().getIdleNum() < XmlCfg.CONNECTION_POOL_SIZE) {
      Thread.sleep(100);
    }
    // Leaves a delayed request in flight on the local server when it stops.
    ClientCoreImpl.getInstance().sendAndGetFuture("{\"service_id\":\"account_query\"}");

    // The remote server starts before the local one stops, so the monitor has a server to fail
    // over to. The loop ends once the queue no longer holds the local pool; otherwise the test
    // timeout fails it.
    DRDCStubServer remote = new DRDCStubServer(XmlCfg.getRemoteDRDCServers().get(0).getPort()).start();
    local.stop();
    while (isLocalPool()) {
      Thread.sleep(100);
    }
    remote.stop();
  }

  @Test(timeout = 30000)
  public void monitorRefillsAnEmptyQueueWithTheLocalPool() throws Exception {
    DRDCStubServer local = new DRDCStubServer(LOCAL.getPort()).start();
    final NettyClientPoolQueue queue = NettyClientPoolQueue.getInstance();
    // One-client pool used only as the argument to replace.
    NettyClientPool unused = new NettyClientPool(1, LOCAL);
    NettyClientPoolMonitor monitor = NettyClientPoolMonitor.getInstance();
    // Holding the monitor's lock keeps it from refilling the queue on its own during the test, so
    // the empty queue can be observed.
    synchronized (monitor) {
      // A replace whose put is interrupted leaves the queue empty.
      Thread.currentThread().interrupt();
      queue.replace(unused);
      // peek on the empty queue throws RemoteCommException.
      assertThrows(RemoteCommException.class, () -> queue.peek());

      // Switching to remote and back must put a local pool into the emptied queue.
      monitor.change2RemoteDRDCServer();
      monitor.change2LocalDRDCServer();
      assertTrue(queue.peek().isLocalPool());
    }
    local.stop();
  }

  @Test(timeout = 10000)
  public void probeAnswersEachRequestWithItsOwnReply() throws Exception {
    DRDCStubServer local = new DRDCStubServer(LOCAL.getPort()).start();
    NioEventLoopGroup group = new NioEventLoopGroup(1);
    try {
      // A bare Netty channel with the probe's own initializer, apart from the client pool.
      Channel channel = new Bootstrap().group(group).channel(NioSocketChannel.class)
          .handler(new TestNettyClientInitializer()).connect(LOCAL.getHost(), LOCAL.getPort()).sync().channel();
      TestNettyClientHandler probe = channel.pipeline().get(TestNettyClientHandler.class);

      // drdc_test is answered as the availability check with the fixed description available.
      assertEquals("available", JSON.parseObject(probe.request("{\"service_id\":\"drdc_test\"}")).getString("description"));
      // A second request on the same channel must get its own reply, the Sales row count, not the
      // earlier one.
      String reply = probe.request("{\"service_id\":\"staff_query\",\"params\":{\"dept\":\"Sales\"}}");
      assertEquals("1 row(s) of staff_query", JSON.parseObject(reply).getString("description"));
    } finally {
      // Shuts the client loop down and stops the server even when an assertion fails.
      group.shutdownGracefully();
      local.stop();
    }
  }
}
