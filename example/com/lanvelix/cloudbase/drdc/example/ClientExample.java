/*
 * Runs one department query through several client APIs in turn and prints what each returns, then
 * shows a callback future and a failing service. A Spring context that scans the client package
 * supplies the API beans. The same params map, JSON request text and Staff query bean feed all the
 * calls. The facade works in two steps: sendRequest first, then its getters read the reply it
 * kept. The run ends by closing the context and exiting the JVM explicitly.
 */
package com.lanvelix.cloudbase.drdc.example;

import com.alibaba.fastjson.JSON;
import com.lanvelix.cloudbase.drdc.client.BasicClientAPI;
import com.lanvelix.cloudbase.drdc.client.BeanClientAPI;
import com.lanvelix.cloudbase.drdc.client.ResultSet;
import com.lanvelix.cloudbase.drdc.client.SDOClientAPI;
import com.lanvelix.cloudbase.drdc.client.UnitedFacadeClientAPI;
import com.lanvelix.cloudbase.drdc.client.impl.ClientCoreImpl;
import com.lanvelix.cloudbase.drdc.client.impl.ClientException;
import com.lanvelix.cloudbase.drdc.client.message.MessageFuture;
import com.lanvelix.cloudbase.drdc.client.message.future.FutureListener;

import commonj.sdo.DataObject;
import commonj.sdo.Property;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Queries the staff of the department given on the command line through each of the client's
 * APIs, against the DRDC server of the settings file, and prints what comes back.
 */
public final class ClientExample {

  /**
   * Every call in main queries this service except the last, which sends an unknown id to show a
   * failed reply.
   */
  private static final String SERVICE_ID = "staff_query";

  private ClientExample() {
  }

  public static void main(String[] args) throws Exception {
    // Defaults to IT when no argument is given.
    String dept = args.length > 0 ? args[0] : "IT";
    // Scanning this package registers the API beans fetched below by type or by name.
    AnnotationConfigApplicationContext context =
        new AnnotationConfigApplicationContext("com.lanvelix.cloudbase.drdc.client");

    Map<String, Object> params = new HashMap<String, Object>();
    params.put("dept", dept);
    // The full request text carries service_id and params keys, for example
    // {"service_id":"staff_query","params":{"dept":"IT"}}, so it describes the same query as the
    // separate id and params.
    Map<String, Object> request = new HashMap<String, Object>();
    request.put("service_id", SERVICE_ID);
    request.put("params", params);
    String jsonRequestText = JSON.toJSONString(request);
    // Only dept is set on the bean passed to the bean-based calls.
    Staff query = new Staff();
    query.setDept(dept);

    BasicClientAPI basic = context.getBean(BasicClientAPI.class);
    System.out.println("BasicClientAPI.send: " + basic.send(SERVICE_ID, params));
    // The byte columns of this Map reply arrive as byte[], as ClientApiTest asserts, and printMap
    // turns them back into text.
    printMap("BasicClientAPI.sendAndGetBytes(serviceId, params)", basic.sendAndGetBytes(SERVICE_ID, params));
    printMap("BasicClientAPI.sendAndGetBytes(jsonRequestText)", basic.sendAndGetBytes(jsonRequestText));

    BeanClientAPI bean = context.getBean(BeanClientAPI.class);
    printResultSet("BeanClientAPI.send", bean.send(SERVICE_ID, query));
    System.out.println("BeanClientAPI.queryList: " + bean.queryList(SERVICE_ID, query));

    // SDOClientAPI is fetched by bean name rather than by type.
    printDataObject("SDOClientAPI.send", context.getBean("SDOClientAPI", SDOClientAPI.class).send(SERVICE_ID, query));

    UnitedFacadeClientAPI facade = context.getBean(UnitedFacadeClientAPI.class);
    // The getters below read the reply kept by this sendRequest for the calling thread, so they
    // must come after it. ClientApiTest shows that a request on another thread does not replace
    // it.
    facade.sendRequest(SERVICE_ID, params);
    System.out.println("UnitedFacadeClientAPI.getJsonText: " + facade.getJsonText());
    printMap("UnitedFacadeClientAPI.getMap", facade.getMap());
    printResultSet("UnitedFacadeClientAPI.getResultSet", facade.getResultSet());
    System.out.println("UnitedFacadeClientAPI.getQueryBeanList: " + facade.getQueryBeanList());
    printDataObject("UnitedFacadeClientAPI.getDataObject", facade.getDataObject());

    // The listener counts the latch down once, whether it completes or fails, so main can wait for
    // its output before System.exit ends the JVM.
    final CountDownLatch listened = new CountDownLatch(1);
    // Skips the Spring beans and uses the ClientCoreImpl singleton directly with the JSON text.
    MessageFuture future = ClientCoreImpl.getInstance().sendAndGetFuture(jsonRequestText);
    future.addListener(new FutureListener() {
      @Override
      public void complete(Object obj) {
        System.out.println("FutureListener.complete: " + obj);
        listened.countDown();
      }

      @Override
      public void exception(ClientException clientException) {
        System.out.println("FutureListener.exception: " + clientException);
        listened.countDown();
      }
    });
    // sync blocks until the reply arrives. The listener may print before or after this line, which
    // is why the latch is awaited next.
    System.out.println("MessageFuture.sync: " + future.sync());
    listened.await();

    // An unknown id shows the failed case: the reply has a nonzero result, a description naming
    // the id and a null query list.
    printResultSet("BeanClientAPI.send(unknown service)", bean.send("no_such_service", query));

    context.close();
    // The connection pool's threads are not daemons.
    System.exit(0);
  }

  /**
   * getQueryList is null for a failed service and prints as null.
   */
  private static void printResultSet(String label, ResultSet resultSet) {
    System.out.println(label + ": result=" + resultSet.getResult() + ", description="
        + resultSet.getDescription() + ", queryList=" + resultSet.getQueryList());
  }

  /**
   * Takes a raw Map because column values differ in type. It prints result and description, then
   * one line per row of dq.list, passing each column through text so byte[] columns read as text.
   */
  private static void printMap(String label, Map rsp) {
    System.out.println(label + ": result=" + rsp.get("result") + ", description=" + rsp.get("description"));
    Map dq = (Map) rsp.get("dq");
    // A reply without dq, such as the unknown-service one, prints no rows instead of failing on a
    // null map.
    for (Object row : dq == null ? Collections.emptyList() : (List) dq.get("list")) {
      StringBuilder line = new StringBuilder("  row:");
      for (Object entry : ((Map) row).entrySet()) {
        Map.Entry field = (Map.Entry) entry;
        line.append(' ').append(field.getKey()).append('=').append(text(field.getValue()));
      }
      System.out.println(line);
    }
  }

  /**
   * Uses the same layout as printMap for an SDO reply: rows sit in the dq object's bean list, and
   * each row's columns are read through its instance properties.
   */
  private static void printDataObject(String label, DataObject rsp) {
    System.out.println(label + ": result=" + rsp.getString("result") + ", description=" + rsp.getString("description"));
    DataObject dq = rsp.getDataObject("dq");
    for (Object bean : dq == null ? Collections.emptyList() : dq.getList("bean")) {
      StringBuilder line = new StringBuilder("  bean:");
      for (Object property : ((DataObject) bean).getInstanceProperties()) {
        line.append(' ').append(((Property) property).getName()).append('=')
            .append(text(((DataObject) bean).get((Property) property)));
      }
      System.out.println(line);
    }
  }

  /** Byte columns are shown as the text they hold. */
  private static Object text(Object value) {
    // Decodes the bytes as UTF-8, so a photo holding bob.jpg prints as bob.jpg rather than the
    // array's default toString. Other values pass through unchanged.
    return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : value;
  }
}
