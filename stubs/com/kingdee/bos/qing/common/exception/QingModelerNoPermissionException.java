// Stand-in for the outside library's QingModelerNoPermissionException.
package com.kingdee.bos.qing.common.exception;

public class QingModelerNoPermissionException extends Exception {
  private static final long serialVersionUID = 1L;

  public static final QingModelerNoPermissionException NOPERMISSIONEXCEPTION =
      new QingModelerNoPermissionException("no Qing Modeler permission");

  public QingModelerNoPermissionException(String message) {
    super(message);
  }
}
