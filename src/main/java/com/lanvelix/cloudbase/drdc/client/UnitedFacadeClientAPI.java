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
   * Holds state between sendRequest and the getters, so a single instance serves one request at a
   * time; getters before sendRequest work on null text.
   */
  private String rspJsonText;

  private String srvId;

  public void sendRequest(String serviceId, Object params)
      throws ClientException {

    this.srvId = serviceId;

    this.rspJsonText = super.send(this.createJsonRequestText(serviceId, params));
  }

  public String getJsonText() {
    return this.rspJsonText;
  }

  /**
   * Each getter parses the stored text again, so repeated calls return new objects.
   */
  public Map getMap() throws ClientException, ClassNotFoundException {
    return decodeResponse(this.srvId, this.rspJsonText);
  }

  public ResultSet getResultSet()
      throws InvocationTargetException, ClassNotFoundException, ClientException,
      IllegalAccessException, InstantiationException {

    return createResultSet(this.srvId, this.rspJsonText);
  }

  public List getQueryBeanList()
      throws InvocationTargetException, ClassNotFoundException, ClientException,
      IllegalAccessException, InstantiationException {

    return createResultSet(this.srvId, this.rspJsonText).getQueryList();
  }

  public DataObject getDataObject()
      throws ClientException, InvocationTargetException, ClassNotFoundException,
      IllegalAccessException, InstantiationException, NoSuchMethodException {

    Map rspMap = decodeResponse(this.srvId, this.rspJsonText);

    return createDynamicDataObject(this.srvId, rspMap);
  }

}
