/*
 * Keeps static lookups from service id to client bean class and from service id to per-field
 * result types. Both are filled from a client_bean_mapping request sent through BasicClientAPI
 * when the class initializes. The reply's "services" object maps ids to class names, which
 * Class.forName resolves into beanClassMap. "services_result_mapping" maps each id to
 * field-to-class-name maps, resolved into resultMapping. updateMapper repeats the request and
 * reloads only when the reply's param_mapping is "1". The type checks compare simple names of the
 * resolved classes.
 */
package com.lanvelix.cloudbase.drdc.client.impl;

import com.alibaba.fastjson.JSON;
import com.lanvelix.cloudbase.drdc.client.BasicClientAPI;

import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ServiceAndClientBeanMapping
{
    private static final InternalLogger LOGGER = InternalLoggerFactory.getInstance(ServiceAndClientBeanMapping.class);

    // updateMapper writes these on the monitor's thread while callers read them.
    private static volatile Map mapping = new HashMap();

    /**
     * Entries are only put, never removed, so a service id missing from a later reply keeps its
     * earlier class.
     */
    private static Map<String, Class> beanClassMap = Collections.synchronizedMap(new HashMap<String, Class>());

    /**
     * Only services whose reply carries a result map, and whose field classes all resolve, get a
     * key here.
     */
    private static Map<String, Map<String, Class>> resultMapping = Collections.synchronizedMap(new HashMap<String, Map<String, Class>>());

    private static final String SERVICE_ID = "service_id";

    private static final String CLIENT_BEAN_MAPPING = "client_bean_mapping";
    
    private static String MAPPER_UPDATE_PARA;//更新服务映射接口参数
    
    /**
     * The same map is reused for the initial load and for every update; it only ever holds
     * service_id.
     */
    private static  Map<String, String> request= new HashMap<String, String>();

    private static  Map<String, Map<String, String>> serviceResultMapping = null;

    static
    {
    	request.put(SERVICE_ID, CLIENT_BEAN_MAPPING);
                // If the call fails, mapping stays the initial empty HashMap and
                // serviceResultMapping stays null; the loop below then runs zero times.
                try
                {
                	 String rsp = new BasicClientAPI().send(JSON.toJSONString(request));
                    mapping = (Map)JSON.parseObject(rsp).get("services");
                    serviceResultMapping = (Map)JSON.parseObject(rsp).get("services_result_mapping");
                }
                catch (ClientException clientException)
                {
                    LOGGER.error(clientException + "");
                }

                for (Object value : mapping.keySet())
                {
                    String serviceId = String.valueOf(value);
                    try
                    {
                        // An unresolvable bean class skips that service's result types as well. An
                        // unresolvable field class drops that service's whole field map, since the
                        // put below is never reached, but keeps its bean class.
                        beanClassMap.put(serviceId, Class.forName(String.valueOf(mapping.get(serviceId))));
                        Map<String, Class> fieldTypeMap = new HashMap<String, Class>();
                        Map resultMap = serviceResultMapping.get(serviceId);
                        if(null != resultMap)
                        {
                            for(Object key : resultMap.keySet())
                            {
                                fieldTypeMap.put((String)key, Class.forName(String.valueOf(resultMap.get(key))));
                            }
                            resultMapping.put(serviceId, fieldTypeMap);
                        }
                    }
                    catch (ClassNotFoundException e)
                    {
                        LOGGER.error(e + "");
                    }
                }

                LOGGER.info("ServiceAndClientBeanMapping : " + mapping);
                LOGGER.info("ResultMapping : " + resultMapping);

    }

    private ServiceAndClientBeanMapping()
    {
    }

    /**
     * Returns the raw class name from the last loaded reply, or null for an unknown id.
     */
    public static String getClientBeanType(String serviceId)
    {
        Object beanType = mapping.get(serviceId);
        if (beanType == null)
        {
            return null;
        }

        return String.valueOf(beanType);
    }

    public static Class getClientBeanClass(String serviceId)
            throws ClassNotFoundException
    {
        return beanClassMap.get(serviceId);
    }
    
    public static Map<String, Class> getResultTypeMap(String serviceId)
            throws ClassNotFoundException
    {
        return resultMapping.get(serviceId);
    }

    /**
     * Throws NullPointerException for a service with no result map, so the type checks below test
     * resultMapping first. A field absent from the map yields null.
     */
    public static Class getResultType(String serviceId, Object field)
            throws ClassNotFoundException
    {
        return resultMapping.get(serviceId).get(field);
    }

    /**
     * Matches boxed Byte[] only: byte[] has the simple name "byte[]". Any failure, including a
     * field missing from the map, is rethrown as ClientException naming the field.
     */
    public static boolean isByteArrayType(String serviceId, Object field)
            throws ClassNotFoundException, ClientException
    {
        try
        {
            return null != resultMapping.get(serviceId)
                && "Byte[]".equals(getResultType(serviceId, field).getSimpleName());
        }
        catch(Exception e)
        {
            throw new ClientException("isByteArrayType, " + field + " : ", e);
        }
    }

    /**
     * Matches any class whose simple name is Date, such as java.util.Date or java.sql.Date. Unlike
     * isByteArrayType, a field absent from the map reaches getSimpleName on null uncaught.
     */
    public static boolean isDateType(String serviceId, Object field)
            throws ClassNotFoundException
    {
        return null != resultMapping.get(serviceId)
            && "Date".equals(getResultType(serviceId, field).getSimpleName());
    }
    
//    更新服务映射关系
    public static void updateMapper(){
    	request.put(SERVICE_ID, CLIENT_BEAN_MAPPING);
    	String rsp = null;
        try
        {
        	 // If the call fails the mapping is left as it is, and the monitor's next run tries again.
        	 rsp = new BasicClientAPI().send(JSON.toJSONString(request));
        }
        catch (ClientException clientException)
        {
            LOGGER.error(clientException + "");
            return;
        }
        // Only the value "1" triggers a reload; any other value keeps the current lookups and just
        // logs them.
        MAPPER_UPDATE_PARA = (String)JSON.parseObject(rsp).get("param_mapping");
        System.out.println("返回的参数"+MAPPER_UPDATE_PARA);
        if(MAPPER_UPDATE_PARA.equals("1")){
    	// mapping is replaced as a whole, while beanClassMap and resultMapping are only
    	// overwritten id by id.
    	mapping = (Map)JSON.parseObject(rsp).get("services");
        serviceResultMapping = (Map)JSON.parseObject(rsp).get("services_result_mapping");
    	  for (Object value : mapping.keySet())
          {
    		  String serviceId = String.valueOf(value);
              try
              {
                  beanClassMap.put(serviceId, Class.forName(String.valueOf(mapping.get(serviceId))));
                  Map<String, Class> fieldTypeMap = new HashMap<String, Class>();
                  Map resultMap = serviceResultMapping.get(serviceId);
                  if(null != resultMap)
                  {
                      for(Object key : resultMap.keySet())
                      {
                          fieldTypeMap.put((String)key, Class.forName(String.valueOf(resultMap.get(key))));
                      }
                      resultMapping.put(serviceId, fieldTypeMap);
                  }
              }
              catch (ClassNotFoundException e)
              {
                  LOGGER.error(e + "");
              }
          }
        }
          LOGGER.info("ServiceAndClientBeanMapping : " + mapping);
          LOGGER.info("ResultMapping : " + resultMapping);
    }
    /**
     * Class initialization runs the static load first, so running this sends the mapping request
     * twice.
     */
    public static void main(String[] args)
    {
    	ServiceAndClientBeanMapping.updateMapper();
    }
}
