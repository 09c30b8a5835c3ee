/*
 * Gives web actions shared entry checks, error and result writing, redirect building and upload
 * storage. The licence check throws, while function checks ask the app's back-end service through
 * QingMServiceDispatcher and, when refused, write a 403 JSON error themselves and return false.
 * Every error and result goes through writeJson, which writes UTF-8 JSON and flushes, committing
 * the response; handlerException relies on that to avoid writing twice. Uploads are parsed by
 * getFileItem and checked one part at a time by checkUploadFile, a check protectedUpload does not
 * repeat. protectedUpload then stores the part under a random name and answers with JSON naming
 * it.
 */
package kd.bos.web.qing;

import com.kingdee.bos.qing.common.context.QingContext;
import com.kingdee.bos.qing.common.exception.QingModelerNoPermissionException;
import com.kingdee.bos.qing.common.framework.web.AbstractQingAction;
import com.kingdee.bos.qing.util.JsonUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.web.qing.exception.FileUploadFailException;
import kd.bos.web.qing.i18n.Messages;
import kd.bos.web.qing.impl.QingMServiceDispatcher;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;

import standin.QingLicenseServer;

public abstract class QingSharedAction extends AbstractQingAction {
  private static final String MODELER_FUNCTION = "modeler";

  private static final String METRIC_LIBRARY_FUNCTION = "metricLibrary";

  /**
   * Builds a redirect URL one parameter at a time and then sends it; each name and value is
   * URL-encoded as UTF-8 before it is appended.
   */
  public interface ISafetyURL {
    void appendParamToUrl(String name, String value) throws UnsupportedEncodingException;

    void sendRedirect(HttpServletResponse response) throws IOException;
  }

  private static class SafetyURL implements ISafetyURL {
    private final StringBuilder url;

    SafetyURL(String page, String title) throws UnsupportedEncodingException {
      // The title is always the first query parameter, and URLEncoder writes a space as + and & as
      // %26, so a title of "a b&c" gives page?title=a+b%26c.
      url = new StringBuilder(page).append("?title=").append(URLEncoder.encode(title, "UTF-8"));
    }

    @Override
    public void appendParamToUrl(String name, String value) throws UnsupportedEncodingException {
      // A null value adds nothing, so optional request parameters can be passed straight through;
      // an empty string still adds name=.
      if (value == null) {
        return;
      }
      url.append('&').append(URLEncoder.encode(name, "UTF-8")).append('=')
          .append(URLEncoder.encode(value, "UTF-8"));
    }

    @Override
    public void sendRedirect(HttpServletResponse response) throws IOException {
      response.sendRedirect(url.toString());
    }
  }

  protected ISafetyURL createSafetyURL(HttpServletRequest request, String title, String html)
      throws UnsupportedEncodingException {
    // html is resolved under the web app's context path, e.g. context /qing and html x.html give
    // /qing/x.html.
    return new SafetyURL(request.getContextPath() + "/" + html, title);
  }

  /**
   * Throws when the licence server refuses this app's ID; the message falls back to the built-in
   * text when no language resource has the key.
   */
  protected void checkQingModelerLicense() throws QingModelerNoPermissionException {
    if (!QingLicenseServer.check(getAppID())) {
      throw new QingModelerNoPermissionException(Messages.getMLS("noModelerLicense", "没有轻建模许可",
          Messages.ProjectName.QING_MODELER_WEBACTIONS));
    }
  }

  protected boolean checkQingModelerPermission(HttpServletRequest request, HttpServletResponse response) {
    return checkFunctionPermission(request, response, MODELER_FUNCTION);
  }

  protected boolean checkQingMetricLibraryPermission(HttpServletRequest request,
      HttpServletResponse response) {
    return checkFunctionPermission(request, response, METRIC_LIBRARY_FUNCTION);
  }

  /**
   * Asks the app's QingModelerService whether the current user holds the function; a failure of
   * the dispatch itself propagates as an unchecked exception.
   */
  private boolean checkFunctionPermission(HttpServletRequest request, HttpServletResponse response,
      String function) {
    Object hasPermission = QingMServiceDispatcher.dispatch(getAppID(), "QingModelerService",
        "hasFunctionPermission", new Object[] {function});
    // Only a Boolean TRUE grants access; null, false or any other answer counts as a refusal.
    if (Boolean.TRUE.equals(hasPermission)) {
      return true;
    }
    // On refusal the 403 JSON body is already written and flushed, so a caller that gets false
    // must return without writing more.
    handlerError(request, response, "403", Messages.getMLS("noPermission", "没有权限",
        Messages.ProjectName.QING_MODELER_WEBACTIONS));
    return false;
  }

  protected void handlerError(HttpServletRequest request, HttpServletResponse response,
      String errorCode, String errorMessage) {
    // The HTTP status is always 403 here, whatever errorCode goes into the body.
    writeError(response, HttpServletResponse.SC_FORBIDDEN, errorCode, errorMessage);
  }

  protected void handlerException(HttpServletRequest request, HttpServletResponse response,
      Exception e) {
    // Once a body has been flushed the response is committed, and writing would append a second
    // JSON object, so the exception is then dropped.
    if (!response.isCommitted()) {
      writeError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "500", e.getMessage());
    }
  }

  protected void writeErrorJsonResponse(Exception e, HttpServletResponse response) {
    writeError(response, HttpServletResponse.SC_BAD_REQUEST, "400", e.getMessage());
  }

  private static void writeError(HttpServletResponse response, int status, String errorCode,
      String errorMessage) {
    // LinkedHashMap keeps errorCode ahead of errorMessage in the encoded JSON, e.g.
    // {"errorCode":"400","errorMessage":"..."}.
    Map<String, Object> error = new LinkedHashMap<String, Object>();
    error.put("errorCode", errorCode);
    error.put("errorMessage", errorMessage);
    response.setStatus(status);
    writeJson(response, error);
  }

  private static void writeJson(HttpServletResponse response, Object value) {
    try {
      response.setContentType("application/json;charset=UTF-8");
      response.getWriter().write(JsonUtil.encodeToString(value));
      // Flushing commits the status, headers and body, which is what handlerException checks
      // through isCommitted.
      response.flushBuffer();
    } catch (IOException e) {
      // The IOException becomes unchecked, so callers of the error writers need not declare it.
      throw new IllegalStateException(e);
    }
  }

  protected List<FileItem> getFileItem(HttpServletRequest request) throws FileUploadException {
    // Parses the whole multipart body into one FileItem per part, form fields included; a body
    // that is not multipart raises FileUploadException.
    return new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request);
  }

  protected void checkUploadFile(FileItem fileItem) throws FileUploadFailException {
    // Rejects a part with no file name, as an empty file input sends, and a file of zero bytes.
    if (fileItem.getName() == null || fileItem.getName().isEmpty() || fileItem.getSize() == 0) {
      throw new FileUploadFailException(Messages.getMLS("emptyUploadFile", "上传文件为空",
          Messages.ProjectName.QING_MODELER_WEBACTIONS));
    }
  }

  protected static void protectedUpload(QingContext qingContext, String appId, FileItem fileItem,
      HttpServletRequest request, HttpServletResponse response) throws IOException {
    // The base folder is the qing.upload.dir setting, read on each call, or else qing-upload under
    // the JVM temp folder; each app gets its own subfolder.
    File folder = new File(System.getProperty("qing.upload.dir",
        new File(System.getProperty("java.io.tmpdir"), "qing-upload").getPath()), appId);
    // A random UUID is the stored name, so the client's file name never shapes the path and two
    // uploads with one name don't collide; Files.copy fails rather than replace an existing
    // target.
    String storedName = UUID.randomUUID().toString();
    Files.createDirectories(folder.toPath());
    Files.copy(fileItem.getInputStream(), new File(folder, storedName).toPath());
    Map<String, Object> result = new LinkedHashMap<String, Object>();
    result.put("fileName", storedName);
    // FilenameUtils.getName drops any directory part the client sent, e.g. C:\docs\data.csv gives
    // data.csv.
    result.put("originalFileName", FilenameUtils.getName(fileItem.getName()));
    writeJson(response, result);
  }
}
