/*
 * Sends service requests through the inherited ClientAPI transport. It returns either the raw
 * response JSON or a parsed map in which the byte-array fields of each "dq.list" row are
 * Base64-decoded. The service id used for decoding is either passed in or read from the request
 * text itself.
 */
package com.lanvelix.cloudbase.drdc.client;

import com.alibaba.fastjson.JSON;
import com.lanvelix.cloudbase.drdc.client.impl.ClientException;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class BasicClientAPI extends ClientAPI {

  public String send(String serviceId, Map params) throws ClientException {
    return super.send(this.createJsonRequestText(serviceId, params));
  }

  public Map sendAndGetBytes(String jsonRequestText)
      throws ClientException, ClassNotFoundException {

    Map request = JSON.parseObject(jsonRequestText);
    // If the request has no service_id key, String.valueOf turns the null into the text "null",
    // and that text becomes the service id used for decoding.
    String serviceId = String.valueOf(request.get(SERVICE_ID));

    // The request text is parsed before it is sent, so text that is not valid JSON fails here and
    // nothing goes out.
    return decodeResponse(serviceId, super.send(jsonRequestText));
  }

  public Map sendAndGetBytes(String serviceId, Map params)
      throws ClientException, ClassNotFoundException {

    return decodeResponse(serviceId, super.send(this.createJsonRequestText(serviceId, params)));
  }

}
