/*
 * Plain bean holding one account's number, owner and balance, filled through its setters and shown
 * by toString. The mapping test expects it as the client bean class of account_query.
 */
package com.lanvelix.cloudbase.drdc.example;

import java.math.BigDecimal;

/**
 * Client bean of the service account_query.
 */
public class Account {

  private String accountNo;

  private String owner;

  private BigDecimal balance;

  public String getAccountNo() {
    return accountNo;
  }

  public void setAccountNo(String accountNo) {
    this.accountNo = accountNo;
  }

  public String getOwner() {
    return owner;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  public BigDecimal getBalance() {
    return balance;
  }

  public void setBalance(BigDecimal balance) {
    this.balance = balance;
  }

  @Override
  public String toString() {
    return "Account{accountNo=" + accountNo + ", owner=" + owner + ", balance=" + balance + "}";
  }
}
