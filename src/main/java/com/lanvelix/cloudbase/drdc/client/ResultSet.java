/*
 * Holds a response's result code and description, plus a query list that is set after
 * construction. success compares the code with ClientConstants.SUCCESS, so a null code or any
 * other code counts as failure.
 */
package com.lanvelix.cloudbase.drdc.client;

import java.util.List;

public class ResultSet {

  private String result;

  private String description;

  private List queryList;

  public String getResult() {
    return result;
  }

  public String getDescription() {
    return description;
  }

  public List getQueryList() {
    return queryList;
  }

  public void addQueryList(List qList) {
    queryList = qList;
  }

  public ResultSet(String result, String description) {
    super();

    this.result = result;
    this.description = description;
  }

  public boolean success() {
    return ClientConstants.SUCCESS.equals(result);
  }

}
