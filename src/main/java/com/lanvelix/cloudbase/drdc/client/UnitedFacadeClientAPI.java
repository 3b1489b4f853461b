/*
 * A two-step facade: sendRequest stores the service id and raw response text in thread locals. The
 * getters then read that same response as text, map, ResultSet, bean list or DataObject without
 * sending again. Each getter parses the stored text anew, so calling several costs repeated
 * parsing, and changes to one result do not affect the next. The values stay until the next
 * sendRequest on the same thread, since nothing removes them.
 */
package com.lanvelix.cloudbase.drdc.client;

import com.lanvelix.cloudbase.drdc.client.impl.ClientException;

import commonj.sdo.DataObject;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 完成SOA服务请求并返回服务响应, 统一客户端处理
 *
 */
@Component
public class UnitedFacadeClientAPI extends SDOClientAPI {

  /**
   * Holds state between sendRequest and the getters, one request for each thread, since the
   * component is shared; getters before sendRequest work on null text.
   */
  private final ThreadLocal<String> rspJsonText = new ThreadLocal<String>();

  private final ThreadLocal<String> srvId = new ThreadLocal<String>();

  public void sendRequest(String serviceId, Object params)
      throws ClientException {

    this.srvId.set(serviceId);

    this.rspJsonText.set(super.send(this.createJsonRequestText(serviceId, params)));
  }

  public String getJsonText() {
    return this.rspJsonText.get();
  }

  public Map getMap() throws ClientException, ClassNotFoundException {
    // A fresh parse on each call, so in-place Base64 decoding never alters the stored text.
    return decodeResponse(this.srvId.get(), this.rspJsonText.get());
  }

  public ResultSet getResultSet()
      throws InvocationTargetException, ClassNotFoundException, ClientException,
      IllegalAccessException, InstantiationException {

    return createResultSet(this.srvId.get(), this.rspJsonText.get());
  }

  public List getQueryBeanList()
      throws InvocationTargetException, ClassNotFoundException, ClientException,
      IllegalAccessException, InstantiationException {

    // Returns null unless the result code is "0" and the response has dq.list.
    return createResultSet(this.srvId.get(), this.rspJsonText.get()).getQueryList();
  }

  public DataObject getDataObject()
      throws ClientException, InvocationTargetException, ClassNotFoundException,
      IllegalAccessException, InstantiationException, NoSuchMethodException {

    Map rspMap = decodeResponse(this.srvId.get(), this.rspJsonText.get());

    // Decodes first so byte-array fields reach createRsp as bytes rather than Base64 text.
    return createDynamicDataObject(this.srvId.get(), rspMap);
  }

}
