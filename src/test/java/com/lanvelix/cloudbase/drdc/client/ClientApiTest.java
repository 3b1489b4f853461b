/*
 * Checks each client API, taken as a Spring bean, against a DRDCStubServer on the configured local
 * port: returned rows, byte columns, failed services and the service-to-bean mapping. One server
 * and one context are shared by every test of the class; the server starts before the context is
 * built and stops after it closes. The assertions rely on the server's staff_query data: dept IT
 * matches ids 1 and 3, Sales matches only Bob (id 2) with a photo, and Dave's photo is null.
 */
package com.lanvelix.cloudbase.drdc.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lanvelix.cloudbase.drdc.client.cfg.XmlCfg;
import com.lanvelix.cloudbase.drdc.client.impl.ServiceAndClientBeanMapping;
import com.lanvelix.cloudbase.drdc.example.Account;
import com.lanvelix.cloudbase.drdc.example.Staff;
import com.lanvelix.cloudbase.drdc.stub.DRDCStubServer;

import commonj.sdo.DataObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The client APIs as callers get them from Spring, against the stand-in server.
 */
public class ClientApiTest {

  private static DRDCStubServer server;

  private static AnnotationConfigApplicationContext context;

  @BeforeClass
  public static void start() throws Exception {
    // Bound to the local server's port from the settings, which is the address the client's local
    // pool uses.
    server = new DRDCStubServer(XmlCfg.getLocalDRDCServer().getPort()).start();
    context = new AnnotationConfigApplicationContext("com.lanvelix.cloudbase.drdc.client");
  }

  @AfterClass
  public static void stop() {
    context.close();
    server.stop();
  }

  /**
   * Only dept is set, so the rows come back filtered by department.
   */
  private static Staff staffOf(String dept) {
    Staff staff = new Staff();
    staff.setDept(dept);
    return staff;
  }

  @Test
  public void basicSendReturnsOnlyTheRowsMatchingTheParams() throws Exception {
    // The server keeps only rows whose every param equals the row's column, so dept IT yields two
    // rows in data order, ids 1 then 3.
    String rsp = context.getBean(BasicClientAPI.class)
        .send("staff_query", Collections.singletonMap("dept", "IT"));

    JSONObject reply = JSON.parseObject(rsp);
    assertEquals("0", reply.getString("result"));
    JSONArray rows = reply.getJSONObject("dq").getJSONArray("list");
    assertEquals(2, rows.size());
    assertEquals(1, rows.getJSONObject(0).getIntValue("id"));
    assertEquals(3, rows.getJSONObject(1).getIntValue("id"));
  }

  @Test
  public void sendAndGetBytesDecodesByteColumnsInBothForms() throws Exception {
    BasicClientAPI api = context.getBean(BasicClientAPI.class);
    Map byParams = api.sendAndGetBytes("staff_query", Collections.singletonMap("name", "Bob"));
    // The same query goes out as a params map and as a full JSON request. Both forms must decode
    // the photo column to the same byte[].
    Map byText = api.sendAndGetBytes("{\"service_id\":\"staff_query\",\"params\":{\"name\":\"Bob\"}}");

    for (Map rsp : new Map[] {byParams, byText}) {
      List rows = (List) ((Map) rsp.get("dq")).get("list");
      assertEquals(1, rows.size());
      // The column must come back as bytes equal to the UTF-8 bytes of bob.jpg.
      assertArrayEquals("bob.jpg".getBytes(StandardCharsets.UTF_8), (byte[]) ((Map) rows.get(0)).get("photo"));
    }
  }

  @Test
  public void nullByteColumnStaysNullInMapsAndBeans() throws Exception {
    Map rsp = context.getBean(BasicClientAPI.class)
        .sendAndGetBytes("staff_query", Collections.singletonMap("name", "Dave"));
    Map dave = (Map) ((List) ((Map) rsp.get("dq")).get("list")).get(0);
    // containsKey separates a null column from an absent one. The server writes null values rather
    // than leaving them out.
    assertTrue(dave.containsKey("photo"));
    assertNull(dave.get("photo"));

    List beans = context.getBean(BeanClientAPI.class).queryList("staff_query", staffOf("Support"));
    // The bean form must also leave a null photo as null.
    assertNull(((Staff) beans.get(0)).getPhoto());
  }

  @Test
  public void beanClientMapsRowsOntoTheServicesBeanClass() throws Exception {
    BeanClientAPI api = context.getBean(BeanClientAPI.class);
    // Sales matches only Bob, so the first row is his. The salary check against 6100.00 also
    // checks the scale, because BigDecimal.equals compares it.
    ResultSet resultSet = api.send("staff_query", staffOf("Sales"));

    assertTrue(resultSet.success());
    Staff bob = (Staff) resultSet.getQueryList().get(0);
    assertEquals(Integer.valueOf(2), bob.getId());
    assertEquals("Bob", bob.getName());
    assertEquals(new BigDecimal("6100.00"), bob.getSalary());
    assertArrayEquals("bob.jpg".getBytes(StandardCharsets.UTF_8), bob.getPhoto());
    // queryList returns only the row list, here the two IT rows.
    assertEquals(2, api.queryList("staff_query", staffOf("IT")).size());
  }

  @Test
  public void unknownServiceGivesAFailedResultSetWithoutList() throws Exception {
    ResultSet resultSet = context.getBean(BeanClientAPI.class).send("no_such_service", staffOf("IT"));

    assertFalse(resultSet.success());
    assertTrue(resultSet.getDescription().contains("no_such_service"));
    // The failed reply has no dq, so no query list is built.
    assertNull(resultSet.getQueryList());
  }

  @Test
  public void sdoSendBuildsTheReplyAsDataObject() throws Exception {
    DataObject rsp = context.getBean("SDOClientAPI", SDOClientAPI.class).send("staff_query", staffOf("Sales"));

    assertEquals("0", rsp.getString("result"));
    // The description comes from the server as the row count followed by the service id.
    assertEquals("1 row(s) of staff_query", rsp.getString("description"));
    DataObject bob = (DataObject) rsp.getDataObject("dq").getList("bean").get(0);
    assertEquals("Bob", bob.getString("name"));
    // The numeric id is read through getString and compares as the text 2.
    assertEquals("2", bob.getString("id"));
    assertEquals(new BigDecimal("6100.00"), bob.getBigDecimal("salary"));
    assertArrayEquals("bob.jpg".getBytes(StandardCharsets.UTF_8), bob.getBytes("photo"));
  }

  @Test
  public void unitedFacadeGettersAgreeWithTheReply() throws Exception {
    UnitedFacadeClientAPI api = context.getBean(UnitedFacadeClientAPI.class);
    // One sendRequest; every getter below must present this same reply in its own form.
    api.sendRequest("staff_query", staffOf("IT"));

    assertEquals("0", JSON.parseObject(api.getJsonText()).getString("result"));
    assertEquals(2, ((List) ((Map) api.getMap().get("dq")).get("list")).size());
    // Index 1 is Carol, the second IT row (id 3).
    assertEquals("Carol", ((Staff) api.getResultSet().getQueryList().get(1)).getName());
    assertEquals(2, api.getQueryBeanList().size());
    assertEquals(2, api.getDataObject().getDataObject("dq").getList("bean").size());
  }

  @Test
  public void unitedFacadeKeepsTheReplyOfEachThread() throws Exception {
    final UnitedFacadeClientAPI api = context.getBean(UnitedFacadeClientAPI.class);
    // This thread's reply holds Bob's row.
    api.sendRequest("staff_query", staffOf("Sales"));
    ExecutorService other = Executors.newSingleThreadExecutor();
    // A failed request on another thread, awaited through get() before the assertion, must not
    // replace this thread's reply, so Bob is still found.
    other.submit(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        api.sendRequest("no_such_service", staffOf("IT"));
        return null;
      }
    }).get();
    other.shutdown();

    assertEquals("Bob", ((Staff) api.getQueryBeanList().get(0)).getName());
  }

  @Test
  public void updateMapperLoadsTheServicesAndResultTypes() throws Exception {
    // Reloads from the server's client_bean_mapping reply which bean class each service maps to
    // and which columns are byte columns.
    ServiceAndClientBeanMapping.updateMapper();

    assertEquals(Account.class, ServiceAndClientBeanMapping.getClientBeanClass("account_query"));
    assertTrue(ServiceAndClientBeanMapping.isByteArrayType("staff_query", "photo"));
    assertFalse(ServiceAndClientBeanMapping.isByteArrayType("staff_query", "name"));
  }
}
