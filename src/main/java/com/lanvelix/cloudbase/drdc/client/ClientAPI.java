/*
 * Base transport and conversion layer: send logs the request and response at debug level and
 * passes the JSON text to the client core with the configured timeout. Requests are a map of
 * service_id and params, serialized with WriteClassName. A response is read one of two ways. It
 * can become a ResultSet of beans, through createResultSet, createBeanList and
 * newJavaBeanInstance. It can also become the parsed map itself, with byte-array fields
 * Base64-decoded in place, through decodeResponse and decodeField. Both paths look up per-service
 * type information in ServiceAndClientBeanMapping.
 */
package com.lanvelix.cloudbase.drdc.client;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lanvelix.cloudbase.drdc.client.cfg.XmlCfg;
import com.lanvelix.cloudbase.drdc.client.impl.ClientCoreImpl;
import com.lanvelix.cloudbase.drdc.client.impl.ClientException;
import com.lanvelix.cloudbase.drdc.client.impl.ServiceAndClientBeanMapping;

import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections.map.HashedMap;
import org.springframework.stereotype.Component;

@Component
public class ClientAPI {

  private static final InternalLogger LOGGER = InternalLoggerFactory.getInstance(ClientAPI.class);

  protected static final String UTF8 = "UTF-8";

  protected static final String RESULT = "result";

  protected static final String DESCRIPTION = "description";

  protected static final String LIST = "list";

  protected static final String DQ = "dq";

  protected static final String SERVICE_ID = "service_id";

  protected static final String PARAMS = "params";


  public String send(String jsonRequestText) throws ClientException {
    LOGGER.debug(jsonRequestText);

    String rsp = ClientCoreImpl.getInstance().send(jsonRequestText, XmlCfg.REQUEST_TIMEOUT_MILLIS);

    LOGGER.debug(rsp);
    return rsp;
  }

  /**
   * A null params adds no "params" key at all, and a Map is used as given. Any other object is
   * flattened to its non-null fields. Example: service "S1" and a bean with a=1, b=null give
   * service_id "S1" and params {a:1}, plus the type tags that WriteClassName adds.
   */
  protected String createJsonRequestText(String serviceId, Object params) {
    Map requestMap = new HashedMap();

    requestMap.put(SERVICE_ID, serviceId);

    if (null != params) {
      if (!(params instanceof Map)) {
        requestMap.put(PARAMS, beanParams2HashedMapParam(params));
      } else {
        requestMap.put(PARAMS, params);
      }
    }

    return JSON.toJSONString(requestMap, SerializerFeature.WriteClassName);
  }

  /**
   * Only fields declared on the object's own class are read, not inherited ones. If one read
   * throws IllegalAccessException, the error is logged and the fields collected so far are
   * returned.
   */
  private Map beanParams2HashedMapParam(Object params) {
    Map hashedMapParam = new HashedMap();

    Field[] fields = params.getClass().getDeclaredFields();
    try {
      for (Field field : fields) {
        field.setAccessible(true);

        Object value = field.get(params);
        if (null != value) {
          hashedMapParam.put(field.getName(), value);
        }
      }
    } catch (IllegalAccessException e) {
      LOGGER.error(e + "");
    }

    return hashedMapParam;
  }

  /**
   * Beans are built only when the result code equals "0" and the dq object has a "list" key.
   * Otherwise the ResultSet keeps a null query list and carries just the result and description.
   */
  protected ResultSet createResultSet(String serviceId, String rspJsonText)
      throws ClientException, ClassNotFoundException, InvocationTargetException,
      InstantiationException, IllegalAccessException {
    JSONObject jsonObject = JSON.parseObject(rspJsonText);
    String result = jsonObject.getString(RESULT);
    String description = jsonObject.getString(DESCRIPTION);

    ResultSet resultSet = new ResultSet(result, description);
    if (resultSet.success()) {
      Map dq = (Map) jsonObject.get(DQ);
      if (dq != null && dq.containsKey(LIST)) {
        List dqList = (List) dq.get(LIST);

        resultSet.addQueryList(createBeanList(serviceId, dqList));
      }
    }

    return resultSet;
  }

  /**
   * The bean class is looked up once for the whole list. Each element must be a Map, which holds
   * for parsed JSON objects, and the output keeps the input order.
   */
  private List createBeanList(String serviceId, List list)
      throws ClassNotFoundException, InvocationTargetException, InstantiationException,
      IllegalAccessException {
    Class beanClass = ServiceAndClientBeanMapping.getClientBeanClass(serviceId);

    List javaBeanList = new ArrayList();
    for (int i = 0; i < list.size(); i++) {
      javaBeanList.add(newJavaBeanInstance(beanClass, (Map) list.get(i)));
    }

    return javaBeanList;
  }

  /**
   * The bean class needs a no-argument constructor. Only JSON keys matching a declared field name
   * are copied; other keys are ignored, and a null value leaves the field as it is.
   */
  private Object newJavaBeanInstance(Class beanClass, Map jsonObject)
      throws IllegalAccessException, InstantiationException, InvocationTargetException {
    Field[] fields = beanClass.getDeclaredFields();
    Object beanInstance = beanClass.newInstance();

    for (Field field : fields) {
      if (null != jsonObject.get(field.getName())) {
        String fieldName = field.getName();

        // Goes through BeanUtils, so the value is set via the bean property named like the field
        // and converted to that property's type, not written to the field directly.
        BeanUtils.setProperty(beanInstance, fieldName, getFieldFactValue(jsonObject, field));
      }
    }

    return beanInstance;
  }

  /**
   * For a byte[] field, the JSON value is taken as Base64 text and returned decoded. Every other
   * field gets the parsed JSON value unchanged, and BeanUtils converts it afterwards.
   */
  private Object getFieldFactValue(Map jsonObject, Field field) {
    String fieldName = field.getName();

    if ("byte[]".equals(field.getType().getSimpleName())) {
      String decodeBASE64Str = String.valueOf(jsonObject.get(fieldName));

      return com.alibaba.fastjson.util.Base64.decodeFast(decodeBASE64Str);
    }

    return jsonObject.get(fieldName);
  }

  /**
   * Unlike createResultSet, this does not check the result code. It decodes whenever dq.list
   * exists, changes the parsed map in place and returns that same map.
   */
  protected Map decodeResponse(String serviceId, String jsonRspText)
      throws ClassNotFoundException, ClientException {
    Map rsp = JSON.parseObject(jsonRspText);

    if (rsp.containsKey(DQ)) {
      Map dq = (Map) rsp.get(DQ);
      if (dq.containsKey(LIST)) {
        decodeField(serviceId, dq);
      }
    }

    return rsp;
  }

  private void decodeField(String serviceId, Map dq) throws ClassNotFoundException, ClientException {
    List dqList = (List) dq.get(LIST);

    for (Object line : dqList) {
      Map lineMap = (Map) line;

      for (Object key : lineMap.keySet()) {
        // The null check stops String.valueOf from turning a null value into the text "null" and
        // decoding it. Replacing the value of an existing key is not a structural change, so the
        // keySet iteration can continue.
        if (ServiceAndClientBeanMapping.isByteArrayType(serviceId, key) && null != lineMap.get(key)) {
          String decodeBASE64Str = String.valueOf(lineMap.get(key));

          lineMap.put(key, com.alibaba.fastjson.util.Base64.decodeFast(decodeBASE64Str));
        }
      }
    }
  }

}
