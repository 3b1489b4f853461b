/*
 * Bean of one staff row: id, name, dept, salary and photo. It serves both as the query sent to
 * staff_query and as each row the bean APIs return. toString decodes the photo bytes as UTF-8 so
 * printed rows stay readable.
 */
package com.lanvelix.cloudbase.drdc.example;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

/**
 * Client bean of the service staff_query; photo is its byte column.
 */
public class Staff {

  private Integer id;

  private String name;

  private String dept;

  private BigDecimal salary;

  /**
   * Raw bytes of the column. It stays null when the row's photo is null, as ClientApiTest asserts.
   */
  private byte[] photo;

  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDept() {
    return dept;
  }

  public void setDept(String dept) {
    this.dept = dept;
  }

  public BigDecimal getSalary() {
    return salary;
  }

  public void setSalary(BigDecimal salary) {
    this.salary = salary;
  }

  public byte[] getPhoto() {
    return photo;
  }

  public void setPhoto(byte[] photo) {
    this.photo = photo;
  }

  @Override
  public String toString() {
    return "Staff{id=" + id + ", name=" + name + ", dept=" + dept + ", salary=" + salary + ", photo="
        + (photo == null ? null : new String(photo, StandardCharsets.UTF_8)) + "}";
  }
}
