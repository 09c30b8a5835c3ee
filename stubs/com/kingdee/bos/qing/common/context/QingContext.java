// Stand-in for the outside library's QingContext: only the signed-in user that the stand-ins read.
package com.kingdee.bos.qing.common.context;

public class QingContext {
  private String userId;

  public String getUserId() {
    return userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }
}
