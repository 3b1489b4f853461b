/*
 * Shared protocol keys, and the result code "0" that ResultSet.success treats as success.
 */
package com.lanvelix.cloudbase.drdc.client;

public final class ClientConstants {

  public static final String RESULT = "result";

  public static final String SERVICE_ID = "service_id";

  public static final String SUCCESS = "0";

  private ClientConstants() {
    super();
  }

}
