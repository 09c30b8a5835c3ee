// Stand-in for the outside library's AbstractQingAction: the base of every web action.
package com.kingdee.bos.qing.common.framework.web;

public abstract class AbstractQingAction {
  protected abstract String getAppID();
}
