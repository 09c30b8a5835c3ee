// Stand-in for the licence server, which this project can't reach: it refuses every licence.
package standin;

public final class QingLicenseServer {
  private QingLicenseServer() {
  }

  public static boolean check(String appId) {
    return false;
  }
}
