// Stand-in for the outside library's QingIntegratedContext and for the sign-in behind it:
// the current user is the setting qing.user (default admin), read each time one is created.
package kd.bos.mservice.qingshared.common.context;

import com.kingdee.bos.qing.common.context.QingContext;

public class QingIntegratedContext extends QingContext {
  public QingIntegratedContext() {
    setUserId(System.getProperty("qing.user", "admin"));
  }
}
