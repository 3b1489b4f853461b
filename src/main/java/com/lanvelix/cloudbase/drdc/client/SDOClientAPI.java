/*
 * Turns a service response into a dynamic SDO DataObject shaped like the XML in defineRootType's
 * comment. send builds and sends the request, then decodeResponse Base64-decodes the byte-array
 * fields. createDynamicDataObject then defines three types in a fixed order and fills an instance
 * from the map. The bean type comes first, with fields from the service's result type map. The dq
 * type follows, holding many contained beans, and then the root "result" type that contains dq.
 * Every call creates fresh helper contexts, so no type definitions are shared between calls.
 */
package com.lanvelix.cloudbase.drdc.client;

import com.lanvelix.cloudbase.drdc.client.impl.ClientException;
import com.lanvelix.cloudbase.drdc.client.impl.ServiceAndClientBeanMapping;

import commonj.sdo.DataObject;
import commonj.sdo.Type;
import commonj.sdo.helper.HelperContext;
import commonj.sdo.helper.TypeHelper;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.tuscany.sdo.api.SDOUtil;
import org.springframework.stereotype.Component;

/**
 * Java<->XML 动态SDO
 */
@Component
public class SDOClientAPI extends ClientAPI {

  private static final String COMMONJ_SDO = "commonj.sdo";

  private static final String NS_URI = "http://www.bank.example/cloudcomputing-drdc/service";

  private static final String URI = "uri";

  private static final String NAME = "name";

  private static final String RESULT = "result";

  private static final String TYPE = "Type";

  private static final String PROPERTY = "property";

  private static final String DQ = "dq";

  private static final String CONTAINMENT = "containment";

  private static final String BEAN = "bean";

  private static final String MANY = "many";

  private static final String SMALL_TYPE = "type";


  public DataObject send(String serviceId, Object bean)
      throws ClientException, InvocationTargetException, ClassNotFoundException,
      IllegalAccessException, InstantiationException, NoSuchMethodException {
    String rspJsonText = super.send(this.createJsonRequestText(serviceId, bean));

    Map rspMap = decodeResponse(serviceId, rspJsonText);

    return createDynamicDataObject(serviceId, rspMap);
  }

  protected DataObject createDynamicDataObject(String serviceId, Map rspMap)
      throws ClientException, InvocationTargetException, ClassNotFoundException,
      IllegalAccessException, InstantiationException, NoSuchMethodException {

    // The root type and the response instance both live in this context. createRsp finds the root
    // type by URI and name here, so defineRootType must run on the same context before it.
    HelperContext scope = SDOUtil.createHelperContext();

    Type beanType = defineBeanType(serviceId);
    Type dqType = defineDqType(beanType);

    defineRootType(scope, dqType);

    return createRsp(serviceId, rspMap, scope, beanType, dqType);
  }

  /**
   * xml格式 <result xmlns="NS_URI">
   * <result>0</result> <description>dddd</description> <dq> <bean>
   * <fieldName>value</fieldName> </bean> </dq> </result>
   * 
   */
  private void defineRootType(HelperContext scope, Type dqType) {
    // This object describes a type rather than holding data: a commonj.sdo Type instance whose
    // uri, name and property list become a real type when passed to define.
    DataObject rsp = scope.getDataFactory().create(COMMONJ_SDO, TYPE);
    rsp.set(URI, NS_URI);
    rsp.set(NAME, RESULT);

    DataObject resultProperty = rsp.createDataObject(PROPERTY);
    resultProperty.set(NAME, RESULT);
    resultProperty.set(SMALL_TYPE, SDOTypeHelperUtil.getInstance().getType(String.class));

    DataObject descProperty = rsp.createDataObject(PROPERTY);
    descProperty.set(NAME, DESCRIPTION);
    descProperty.set(SMALL_TYPE, SDOTypeHelperUtil.getInstance().getType(String.class));

    DataObject dqProperty = rsp.createDataObject(PROPERTY);
    dqProperty.set(NAME, DQ);
    dqProperty.set(SMALL_TYPE, dqType);
    // Containment makes the dq object a nested child of result, which is what places the dq
    // element inside result in the XML shape.
    dqProperty.set(CONTAINMENT, Boolean.TRUE);
    scope.getTypeHelper().define(rsp);
  }

  /**
   * many=true lets the single "bean" property hold a list, which createRsp fills with one bean
   * object per response row.
   */
  private Type defineDqType(Type beanType) throws ClassNotFoundException {
    HelperContext scope = SDOUtil.createHelperContext();
    TypeHelper typeHelper = scope.getTypeHelper();
    Type typeType = typeHelper.getType(COMMONJ_SDO, TYPE);

    DataObject dq = scope.getDataFactory().create(typeType);
    dq.set(URI, NS_URI);
    dq.set(NAME, DQ);

    DataObject beanProperty = dq.createDataObject(PROPERTY);

    beanProperty.set(NAME, BEAN);
    beanProperty.set(SMALL_TYPE, beanType);
    beanProperty.set(CONTAINMENT, Boolean.TRUE);
    beanProperty.set(MANY, Boolean.TRUE);

    return typeHelper.define(dq);
  }

  private Type defineBeanType(String serviceId) throws ClassNotFoundException {
    HelperContext scope = SDOUtil.createHelperContext();
    TypeHelper typeHelper = scope.getTypeHelper();
    Type typeType = typeHelper.getType(COMMONJ_SDO, TYPE);

    DataObject bean = scope.getDataFactory().create(typeType);

    bean.set(URI, NS_URI);
    bean.set(NAME, BEAN);

    // A null map defines a bean type with no properties.
    Map resultMap = ServiceAndClientBeanMapping.getResultTypeMap(serviceId);

    if (resultMap != null) {
      for (Object key : resultMap.keySet()) {
        DataObject fieldProperty = bean.createDataObject(PROPERTY);

        fieldProperty.set(NAME, key);
        // A Java class that SDOTypeHelperUtil does not map falls back to the SDO String type.
        fieldProperty.set(SMALL_TYPE,
            SDOTypeHelperUtil.getInstance().getType((Class) resultMap.get(key)));
      }
    }

    return typeHelper.define(bean);
  }

  private DataObject createRsp(String serviceId, Map rspMap, HelperContext scope, Type beanType,
      Type dqType) throws ClassNotFoundException, IllegalAccessException, ClientException {
    DataObject rspXml = scope.getDataFactory().create(NS_URI, RESULT);
    // String.valueOf writes the text "null" when the response lacks the key.
    rspXml.setString(RESULT, String.valueOf(rspMap.get(RESULT)));
    rspXml.setString(DESCRIPTION, String.valueOf(rspMap.get(DESCRIPTION)));

    // The dq element is only set when dq.list exists. Otherwise the returned object carries only
    // result and description.
    if (rspMap.containsKey(DQ)) {
      Map dq = (Map) rspMap.get(DQ);
      if (dq.containsKey(LIST)) {
        List dqList = (List) dq.get(LIST);
        DataObject dqXml = scope.getDataFactory().create(dqType);
        List beanList = new ArrayList();

        for (Object line : dqList) {
          Map lineMap = (Map) line;
          DataObject beanXml = scope.getDataFactory().create(beanType);

          for (Object key : lineMap.keySet()) {
            Object value = lineMap.get(key);

            if (null != value) {
              // Values whose exact class is not in the SDOTypeHelperUtil map are stored as their
              // toString text. For example, a JSON number parsed as Integer is stored as text,
              // since only int.class and BigInteger are mapped.
              if (!SDOTypeHelperUtil.isContain(value.getClass())) {
                beanXml.set((String) key, value.toString());
                continue;
              }

              // byte[] is a mapped class, and these values were already decoded from Base64 by
              // decodeResponse, so they are stored as raw bytes.
              if (ServiceAndClientBeanMapping.isByteArrayType(serviceId, key)) {
                beanXml.set((String) key, (byte[]) value);
                continue;
              }

              // Class.cast throws ClassCastException when the value is not an instance of the
              // result type declared for this key.
              beanXml.set((String) key,
                  ServiceAndClientBeanMapping.getResultType(serviceId, key).cast(value));
            }
          }

          beanList.add(beanXml);
        }

        // Setting the whole list on the many-valued property makes every row a contained child of
        // dq.
        dqXml.set(BEAN, beanList);
        rspXml.set(DQ, dqXml);
      }
    }

    return rspXml;
  }

}
