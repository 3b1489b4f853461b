package com.lanvelix.cloudbase.drdc.client.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.lanvelix.cloudbase.drdc.client.BasicClientAPI;
import com.lanvelix.cloudbase.drdc.client.cfg.XmlCfg;
import com.lanvelix.cloudbase.drdc.client.impl.ClientException;
import com.lanvelix.cloudbase.drdc.stub.DRDCStubServer;

import org.junit.Test;

/**
 * With the local server down at start the client fails over to the remote one, and it comes back
 * to the local server once that is up. Runs in a JVM of its own, as every test class does.
 */
public class FailoverTest {

  private static final String REQUEST = "{\"service_id\":\"staff_query\"}";

  private final BasicClientAPI api = new BasicClientAPI();

  @Test(timeout = 30000)
  public void failsOverToTheRemoteServerAndComesBackToTheLocalOne() throws Exception {
    // Only the remote server is up, so sends fail with ClientException until the client has failed
    // over; sendUntilAnswered retries every 100 ms.
    DRDCStubServer remote = new DRDCStubServer(XmlCfg.getRemoteDRDCServers().get(0).getPort()).start();
    assertEquals("0", JSON.parseObject(sendUntilAnswered()).getString("result"));
    assertTrue(!NettyClientPoolQueue.getInstance().peek().isLocalPool());

    DRDCStubServer local = new DRDCStubServer(XmlCfg.getLocalDRDCServer().getPort()).start();
    while (!isLocalPool()) {
      Thread.sleep(100);
    }
    // Stopped only once the pool is local again, so the send below must be answered by the local
    // server.
    remote.stop();

    assertEquals("0", JSON.parseObject(api.send(REQUEST)).getString("result"));
    local.stop();
  }

  private String sendUntilAnswered() throws InterruptedException {
    while (true) {
      try {
        return api.send(REQUEST);
      } catch (ClientException e) {
        Thread.sleep(100);
      }
    }
  }

  /** The queue is empty for a moment while the pool is replaced. */
  static boolean isLocalPool() {
    try {
      return NettyClientPoolQueue.getInstance().peek().isLocalPool();
    } catch (ClientException e) {
      return false;
    }
  }
}
