/*
 * Sends a request built from a bean's non-null declared fields. The response becomes a ResultSet
 * whose query list holds instances of the client bean class mapped to the service id. queryList
 * returns only that list, which is null unless the result is "0" and the response carries dq.list.
 */
package com.lanvelix.cloudbase.drdc.client;

import com.lanvelix.cloudbase.drdc.client.impl.ClientException;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class BeanClientAPI extends ClientAPI {

  public List queryList(String serviceId, Object bean)
      throws ClientException, ClassNotFoundException, InvocationTargetException, InstantiationException, IllegalAccessException {
    return send(serviceId, bean).getQueryList();
  }

  public ResultSet send(String serviceId, Object bean)
      throws ClientException, InvocationTargetException, ClassNotFoundException,
      IllegalAccessException, InstantiationException {
    String rspJsonText = super.send(this.createJsonRequestText(serviceId, bean));

    return createResultSet(serviceId, rspJsonText);
  }

}
