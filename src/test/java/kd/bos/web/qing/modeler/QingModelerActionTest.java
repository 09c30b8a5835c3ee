/*
 * Starts QingWebHost on a free port and checks the action's status codes, JSON error bodies,
 * redirect Locations and stored uploads. The signed-in user and the upload folder come from system
 * properties that are read on each request, so a test sets qing.user just before the call it
 * affects, and the @After hook clears it. Each request goes through open, which keeps the
 * connection in a field for the later status, header and body checks.
 */
package kd.bos.web.qing.modeler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.QingWebHost;

/** Calls the action over HTTP through the web host stand-in, as its users do. */
public class QingModelerActionTest {
  private static Server server;

  private static File uploadDir;

  /**
   * Holds the latest request; call, upload and assertRedirect all read it, so each assertion must
   * follow the request it checks.
   */
  private HttpURLConnection connection;

  @BeforeClass
  public static void startHost() throws Exception {
    uploadDir = Files.createTempDirectory("qing-upload").toFile();
    // Set before any request; protectedUpload reads qing.upload.dir on each upload, so files land
    // in an app subfolder of uploadDir.
    System.setProperty("qing.upload.dir", uploadDir.getPath());
    // Port 0 lets Jetty pick a free port; open reads the real one back from the first connector.
    server = QingWebHost.start(0);
  }

  @AfterClass
  public static void stopHost() throws Exception {
    server.stop();
  }

  /**
   * Clears qing.user so that the next test runs as the default user, admin.
   */
  @After
  public void signInAsDefaultUser() {
    System.clearProperty("qing.user");
  }

  private void open(String method, String query) throws IOException {
    int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    connection = (HttpURLConnection) new URL("http://localhost:" + port + "/qing/" + method + "?" + query)
        .openConnection();
    // Redirects are not followed, so the 302 and its Location header stay visible to
    // assertRedirect.
    connection.setInstanceFollowRedirects(false);
  }

  private String call(String method, String query) throws IOException {
    open(method, query);
    return body();
  }

  private String body() throws IOException {
    // HttpURLConnection throws from getInputStream for codes of 400 and up, so error bodies are
    // read from getErrorStream.
    InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
        : connection.getErrorStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int b = in.read(); b >= 0; b = in.read()) {
      out.write(b);
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }

  private String upload(byte[] content) throws IOException {
    open("uploadFile", "");
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
    try (OutputStream out = connection.getOutputStream()) {
      // A hand-built multipart body with boundary XyZ and one file part named file, filename
      // data.csv; the closing --XyZ-- ends it.
      out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"data.csv\"\r\n"
          + "Content-Type: text/csv\r\n\r\n").getBytes(StandardCharsets.UTF_8));
      out.write(content);
      out.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
    }
    return body();
  }

  private void assertRedirect(String page, String title, String params) throws IOException {
    assertEquals(302, connection.getResponseCode());
    // Only the tail is compared, so scheme, host and port before /qing/ go unchecked; params is
    // the expected extra query, starting with & or empty.
    assertTrue(connection.getHeaderField("Location"), connection.getHeaderField("Location")
        .endsWith("/qing/" + page + "?title=" + URLEncoder.encode(title, "UTF-8") + params));
  }

  @Test
  public void licenceGatedEntrancesAreRefused() throws IOException {
    String[] entrances = {"doHomepage", "doDesignerEntrance", "doRelationDesignerEntrance",
        "doMetricDesignerEntrance", "doDeployDesignerEntrance", "doModelSetMainPageEntrance",
        "doModelSetRoleManageEntrance", "doModelSetSourceManageEntrance", "doDeployManageEntrance",
        "doDataAuthEntrance", "doMetricSelectEntrance"};
    for (String entrance : entrances) {
      // QingLicenseServer.check answers false for every app, so each entrance is expected to stop
      // there with 500 and the no-licence text.
      String body = call(entrance, "modelSetId=ms1&modelType=4");
      assertEquals(entrance, 500, connection.getResponseCode());
      assertTrue(entrance, body.contains("没有轻建模许可"));
    }
  }

  @Test
  public void metricLibraryHomePage() throws IOException {
    call("doMetricLibraryHomePage", "systemId=s1&systemName=%E4%BD%93+1");
    // The parameters are expected to follow the title in the Location, re-encoded to the same text
    // as sent.
    assertRedirect("qing-metric-system-mainpage.html", "指标库首页", "&systemId=s1&systemName=%E4%BD%93+1");
  }

  @Test
  public void metricSystemManage() throws IOException {
    call("doMetricSystemManage", "");
    assertRedirect("qing-metric-system-manage.html", "指标体系管理", "");
  }

  @Test
  public void metricAnalysisDesigner() throws IOException {
    call("doMetricAnalysisDesignerEntrance", "metricLibId=l1&cardId=c1&gridContainerPageId=p1");
    // cardId is expected to be passed on under the name bizTag.
    assertRedirect("qing-metric-analysis-designer.html", "指标分析设计器",
        "&metricLibId=l1&bizTag=c1&gridContainerPageId=p1");
  }

  @Test
  public void metricAnalysisCardExhibition() throws IOException {
    call("doMetricAnalysisCardExhibitionEntrance", "metricLibId=l1&cardId=c1&name=a%2526b");
    // name arrives encoded twice in the query and is expected in the Location encoded once.
    assertRedirect("qing-metric-analysis-exhibition.html", "指标分析", "&metricLibId=l1&bizTag=c1&name=a%26b");

    // Without cardId the entrance is expected to fail with 500 and a JSON error body.
    String body = call("doMetricAnalysisCardExhibitionEntrance", "metricLibId=l1");
    assertEquals(500, connection.getResponseCode());
    assertTrue(body, body.contains("errorCode"));
  }

  @Test
  public void modelSetPresetByModelSetOrModel() throws IOException {
    // With no modelSetId, QingModelerService finds the set through the model's modelSet entry in
    // its data file.
    assertEquals("true", call("getModelSetPermissionAndPreset", "modelId=m1"));
    // This takes effect on the next call, because each dispatch builds a new QingModelerService
    // whose user is read from qing.user.
    System.setProperty("qing.user", "analyst");
    assertEquals("false", call("getModelSetPermissionAndPreset", "modelSetId=ms2&modelId=m1"));
  }

  @Test
  public void modelSetUnknownOrNotPermitted() throws IOException {
    // The service reports an unknown set as a numeric errorCode 404; the action is expected to
    // answer HTTP 403 with that code as a string.
    assertEquals("{\"errorCode\":\"404\",\"errorMessage\":\"no model set zz\"}",
        call("getModelSetPermissionAndPreset", "modelSetId=zz"));
    assertEquals(403, connection.getResponseCode());
    // For ms2 as the default user, the action is expected to answer 500 with the message of
    // QingModelerNoPermissionException.
    assertTrue(call("getModelSetPermissionAndPreset", "modelSetId=ms2").contains("no Qing Modeler permission"));
    assertEquals(500, connection.getResponseCode());
  }

  @Test
  public void usersWithoutTheFunctionAreRefused() throws IOException {
    System.setProperty("qing.user", "designer");
    // A user without the function gets the 403 body that checkFunctionPermission writes through
    // handlerError.
    assertTrue(call("doMetricLibraryHomePage", "").contains("没有权限"));
    assertEquals(403, connection.getResponseCode());
    System.setProperty("qing.user", "analyst");
    assertTrue(call("doMetricAnalysisDesignerEntrance", "").contains("没有权限"));
    // Uploads are gated by a function permission as well, which analyst is expected to lack.
    assertTrue(upload("a".getBytes(StandardCharsets.UTF_8)).contains("没有权限"));
  }

  @Test
  public void uploadStoresTheFile() throws IOException {
    byte[] content = "a,b\n1,2\n".getBytes(StandardCharsets.UTF_8);
    String body = upload(content);
    // Pulls the stored UUID name out of the JSON answer that protectedUpload writes.
    String storedName = body.replaceAll(".*\"fileName\":\"([^\"]+)\".*", "$1");
    assertTrue(body, body.contains("\"originalFileName\":\"data.csv\""));
    // The bytes must be stored unchanged under that name in the qing_modeler app folder.
    assertArrayEquals(content, Files.readAllBytes(new File(uploadDir, "qing_modeler/" + storedName).toPath()));
    // Deleting the file leaves the folder empty but still there, so list() below is not null and a
    // count of zero shows the empty upload stored nothing.
    new File(uploadDir, "qing_modeler/" + storedName).delete();

    body = upload(new byte[0]);
    // An empty part fails the size test in checkUploadFile and is expected to give 400 with the
    // empty-file message.
    assertEquals(400, connection.getResponseCode());
    assertTrue(body, body.contains("上传文件为空"));
    assertEquals(0, new File(uploadDir, "qing_modeler").list().length);
  }
}
