/*
 * Maps Java classes to built-in commonj.sdo types. The table is built once, in a static block,
 * from a single helper context. getType returns the mapped type, or the SDO String type for any
 * class not in the table. isContain reports whether a class is in the table. Lookup is by exact
 * class, so a subclass, or a wrapper class not listed such as Integer, Byte or Character, is not
 * found. SDOClientAPI uses getType when it defines the bean and root types, and isContain to
 * decide whether a response value is set as it is or as text.
 */
package com.lanvelix.cloudbase.drdc.client;

import commonj.sdo.Type;
import commonj.sdo.helper.TypeHelper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.tuscany.sdo.api.SDOUtil;

public final class SDOTypeHelperUtil {

  private static final SDOTypeHelperUtil SDO_TYPE_HELPER_UTIL = new SDOTypeHelperUtil();

  private static final String COMMONJ_SDO = "commonj.sdo";

  private static final String STRING = "String";

  private static final String SHORT = "Short";

  private static final String LONG = "Long";

  private static final String INTEGER = "Integer";

  private static final String FLOAT = "Float";

  private static final String DOUBLE = "Double";

  private static final String BOOLEAN = "Boolean";

  /**
   * Filled only during class initialization and only read after that.
   */
  private static Map<Class, Type> typeMap = new HashMap<>();

  static {
    TypeHelper typeHelper = SDOUtil.createHelperContext().getTypeHelper();

    typeMap.put(boolean.class, typeHelper.getType(COMMONJ_SDO, BOOLEAN));
    typeMap.put(Boolean.class, typeHelper.getType(COMMONJ_SDO, BOOLEAN));
    typeMap.put(byte.class, typeHelper.getType(COMMONJ_SDO, "Byte"));
    typeMap.put(byte[].class, typeHelper.getType(COMMONJ_SDO, "Bytes"));
    typeMap.put(Byte[].class, typeHelper.getType(COMMONJ_SDO, "Bytes"));
    typeMap.put(char.class, typeHelper.getType(COMMONJ_SDO, "Character"));
    typeMap.put(Date.class, typeHelper.getType(COMMONJ_SDO, "Date"));
    typeMap.put(BigDecimal.class, typeHelper.getType(COMMONJ_SDO, "Decimal"));
    typeMap.put(double.class, typeHelper.getType(COMMONJ_SDO, DOUBLE));
    typeMap.put(Double.class, typeHelper.getType(COMMONJ_SDO, DOUBLE));
    typeMap.put(float.class, typeHelper.getType(COMMONJ_SDO, FLOAT));
    typeMap.put(Float.class, typeHelper.getType(COMMONJ_SDO, FLOAT));
    typeMap.put(int.class, typeHelper.getType(COMMONJ_SDO, "Int"));
    typeMap.put(BigInteger.class, typeHelper.getType(COMMONJ_SDO, INTEGER));
    typeMap.put(long.class, typeHelper.getType(COMMONJ_SDO, LONG));
    typeMap.put(Long.class, typeHelper.getType(COMMONJ_SDO, LONG));
    typeMap.put(short.class, typeHelper.getType(COMMONJ_SDO, SHORT));
    typeMap.put(Short.class, typeHelper.getType(COMMONJ_SDO, SHORT));
    typeMap.put(String.class, typeHelper.getType(COMMONJ_SDO, STRING));
  }

  private SDOTypeHelperUtil() {



  }

  public static SDOTypeHelperUtil getInstance() {
    return SDO_TYPE_HELPER_UTIL;
  }

  public static boolean isContain(Class clz) {
    return typeMap.containsKey(clz);
  }

  public Type getType(Class javaType) {
    Type type = typeMap.get(javaType);
    if (type != null) {
      return type;
    }

    // The fallback creates a new helper context on every unmapped lookup instead of reading the
    // table.
    return SDOUtil.createHelperContext().getTypeHelper().getType(COMMONJ_SDO, STRING);
  }
}
