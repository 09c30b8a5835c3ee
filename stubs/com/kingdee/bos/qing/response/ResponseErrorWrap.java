// Stand-in for the outside library's ResponseErrorWrap: an error answer, {"errorCode","errorMessage"}.
package com.kingdee.bos.qing.response;

public class ResponseErrorWrap {
  private int errorCode;

  private String errorMessage;

  public int getErrorCode() {
    return errorCode;
  }

  public String getErrorMessage() {
    return errorMessage;
  }
}
