/*
 * Serves the modeler's page entrances and its file upload over HTTP. Each page method runs some
 * mix of licence check, general modeler permission check, model-set permission lookup or
 * metric-library permission check, then builds a localized title and a safety URL to a static HTML
 * page. It copies chosen request parameters onto that URL and redirects to it. Any exception in a
 * page method is passed to handlerException. getModelSetPermissionAndPreset asks a remote service
 * about the model set and throws when access is denied, so no redirect happens after it fails;
 * several pages forward the preset flag it returns. uploadFile reports failures as a JSON error
 * body instead.
 */
package kd.bos.web.qing.modeler;

import com.kingdee.bos.qing.common.context.QingContext;
import com.kingdee.bos.qing.common.exception.QingModelerNoPermissionException;
import com.kingdee.bos.qing.common.framework.web.AbstractQingAction;
import com.kingdee.bos.qing.response.ResponseErrorWrap;
import com.kingdee.bos.qing.util.JsonUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.mservice.qingshared.common.context.QingIntegratedContext;
import kd.bos.web.qing.QingSharedAction;
import kd.bos.web.qing.exception.FileUploadFailException;
import kd.bos.web.qing.i18n.Messages;
import kd.bos.web.qing.impl.QingMServiceDispatcher;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;

public class QingModelerAction extends QingSharedAction {
  /**
   * Returned by getAppID and also passed as the application id to the service dispatcher and to
   * protectedUpload, so all three use the same value.
   */
  private static final String APP_ID = "qing_modeler";

  /**
   * Outgoing parameter name. doModelSetMainPageEntrance fills it with the value the request sent
   * under CURRENT_PAGE_CLIENT_ID, so the opened page receives its opener's client id.
   */
  private static final String FROM_PAGE_CLIENT_ID = "fromPageClientId";

  private static final String CURRENT_PAGE_CLIENT_ID = "currentPageClientId";

  private static final String HOMEPAGE_ID = "homePage";

  private static final String QING_MODELSET_MAIN_PAGE_ID = "modelSetMainPage";

  private static final String DESIGNER_ID = "designer";

  private static final String RELATION_DESIGNER_ID = "relationDesigner";

  private static final String METRIC_DESIGNER_ID = "metricDesigner";

  private static final String QING_MODELSET_ROLE_ID = "modelSetRoleManage";

  private static final String SOURCE_MANAGE_PAGE_ID = "sourceManagePage";

  private static final String QING_MODELSET_DATA_AUTH_ID = "qingModelSetDataAuth";
  
  private static final String DEPLOY_MANAGE_ID = "deployManage";
  
  private static final String METRIC_LIBRARY_ID="metricLibrary";
  
  private static final String METRIC_SYSTEM_MANAGE_ID="metricSystemManage";
  
  private static final String QING_MODELER_METRIC_CARD_CONFIG = "qingModelerMetricCardConfig";
  
  private static final String METRIC_ANALYSIS_DESIGNER_ID = "metricAnalysisDesigner";
  
  private static final String METRIC_ANALYSIS_CARD_EXHIBITION_ID = "metricAnalysisCardExhibition";
  
  /**
   * The grid container ids keep the same parameter name on the incoming request and on the
   * redirect URL.
   */
  private static final String GRID_CONTAINER_PAGE_ID = "gridContainerPageId";
  
  private static final String GRID_CONTAINER_CARD_ID = "gridContainerCardId";
  
  /**
   * Only ever read from the incoming request; its value is re-sent under BIZ_TAG.
   */
  private static final String CARD_ID = "cardId";
  // 业务标签，前端设置cardId参数过来即为业务标签
  private static final String BIZ_TAG = "bizTag";

  /**
   * Static page names that createSafetyURL turns into redirect targets, one per entrance except
   * the two deploy designer pages, which are chosen by model type.
   */
  private static final String HOMEPAGE_HTML = "qdm-modelset-manage.html";

  private static final String DESIGNER_ENTRANCE_HTML = "qing-model-designer.html";

  private static final String RELATION_DESIGNER_ENTRANCE_HTML = "qing-relation-designer.html";

  private static final String METRIC_DESIGNER_ENTRANCE_HTML = "qing-metric-designer.html";
  
  private static final String DEPLOY_DESIGNER_ENTRANCE_HTML = "qing-deploy-model-designer.html";

  private static final String DEPLOY_METRIC_DESIGNER_ENTRANCE_HTML = "qing-deploy-metric-designer.html";

  private static final String MODELSET_ROLE_MANAGE = "qdm-modelset-role.html";

  private static final String MODELSET_MAIN_PAGE = "qdm-modelset-main-page.html";

  private static final String MODELSET_SOURCE_MANAGE_PAGE = "qing-model-source-manage.html";

  private static final String MODELSET_DATA_AUTH_PAGE = "qdm-modelset-auth.html";

  private static final String DEPLOY_MANAGE = "qdm-deploy-manage.html";
  
  private static final String METRIC_LIBRARY_MAINPAGE_HTML = "qing-metric-system-mainpage.html";
  
  private static final String METRIC_SYSTEM_MANAGE_HTML = "qing-metric-system-manage.html";
  
  private static final String METRIC_SELECT_HTML = "qing-metric-card-config.html";
  
  private static final String METRIC_ANALYSIS_DESIGNER_HTML = "qing-metric-analysis-designer.html";
  
  private static final String METRIC_ANALYSIS_CARD_EXHIBITION_HTML = "qing-metric-analysis-exhibition.html";

  /**
   * Parameter names used both to read the request and to append to the redirect URL, so a value
   * passes through under the same name.
   */
  private static final String MODELSET_ID = "modelSetId";

  private static final String MODELSET_NAME = "modelSetName";

  private static final String IS_PRESET = "isPreset";

  private static final String MODEL_ID = "modelId";

  private static final String MODEL_NAME = "modelName";

  private static final String MODEL_DEPLOY_ID = "modelDeployId";

  private static final String MODEL_TYPE = "modelType";
  
  private static final String METRIC_LIB_ITEM_ID = "metricLibId";
  
  private static final String METRIC_SYSTEM_ID = "systemId";
  
  private static final String METRIC_SYSTEM_NAME = "systemName";
  
  private static final String NAME = "name";

  @Override
  protected String getAppID() {
    return APP_ID;
  }

  public void doHomepage(HttpServletRequest request, HttpServletResponse response) {

    try {
      // The licence is checked before permission, so an unlicensed call fails with an exception
      // that reaches handlerException without the permission check running.
      checkQingModelerLicense();
      // A false result ends the method without redirecting; this method writes nothing further to
      // the response in that case.
      boolean hasPermission = this.checkQingModelerPermission(request, response);
      if (!hasPermission) {
        return;
      }
      String title = Messages.getMLS(HOMEPAGE_ID, "轻建模首页",
          Messages.ProjectName.QING_MODELER_WEBACTIONS);
      ISafetyURL safetyURL = createSafetyURL(request, title, HOMEPAGE_HTML);
      safetyURL.sendRedirect(response);
    } catch (Exception e) {
      handlerException(request, response, e);
    }

  }

  /**
   * Runs the model-set permission lookup before building the URL, so a denied or failed lookup
   * throws out of the try and no redirect is sent. The returned preset flag travels as isPreset
   * together with the set and model ids and names.
   */
  public void doDesignerEntrance(HttpServletRequest request, HttpServletResponse response) {
    try {
      checkQingModelerLicense();
      boolean hasPermission = this.checkQingModelerPermission(request, response);
      if (!hasPermission) {
        return;
      }
      // A throw here skips all remaining steps; the returned value is "true", "false" or whatever
      // text the service put in isPreset.
      String isPreset = this.getModelSetPermissionAndPreset(request, response);

      String title = Messages.getMLS(DESIGNER_ID, "轻建模设计器",
          Messages.ProjectName.QING_MODELER_WEBACTIONS);
      ISafetyURL safetyURL = createSafetyURL(request, title, DESIGNER_ENTRANCE_HTML);
      String modelSetId = request.getParameter(MODELSET_ID);
      String modelId = request.getParameter(MODEL_ID);
      String modelName = request.getParameter(MODEL_NAME);
      String modelSetName = request.getParameter(MODELSET_NAME);
      safetyURL.appendParamToUrl(MODELSET_ID, modelSetId);
      safetyURL.appendParamToUrl(MODEL_ID, modelId);
      safetyURL.appendParamToUrl(MODEL_NAME, modelName);
      safetyURL.appendParamToUrl(MODELSET_NAME, modelSetName);
      safetyURL.appendParamToUrl(IS_PRESET, isPreset);
      safetyURL.sendRedirect(response);
    } catch (Exception e) {
      handlerException(request, response, e);
    }

  }

  /**
   * Uses only the licence check and the model-set lookup, not checkQingModelerPermission. The
   * lookup's return value is dropped: it is called only so that a denied model set throws before
   * the redirect.
   */
  public void doRelationDesignerEntrance(HttpServletRequest request, HttpServletResponse response) {
    try {
      // 判断轻建模许可
      checkQingModelerLicense();
      this.getModelSetPermissionAndPreset(request, response);
      String title = Messages.getMLS(RELATION_DESIGNER_ID, "关系模型设计器",
          Messages.ProjectName.QING_MODELER_WEBACTIONS);
      ISafetyURL safetyURL = createSafetyURL(request, title, RELATION_DESIGNER_ENTRANCE_HTML);
      String modelSetId = request.getParameter(MODELSET_ID);
      String modelId = request.getParameter(MODEL_ID);
      safetyURL.appendParamToUrl(MODELSET_ID, modelSetId);
      safetyURL.appendParamToUrl(MODEL_ID, modelId);
      safetyURL.sendRedirect(response);
    } catch (Exception e) {
      handlerException(request, response, e);
    }

  }

  public void doMetricDesignerEntrance(HttpServletRequest request, HttpServletResponse response) {
    try {
      // 判断轻建模许可
      checkQingModelerLicense();
      // Forwarded below as isPreset, beside the model set id, model id and model set name.
      String isPreset = this.getModelSetPermissionAndPreset(request, response);
      String title = Messages.getMLS(METRIC_DESIGNER_ID, "指标模型设计器",
          Messages.ProjectName.QING_MODELER_WEBACTIONS);
      ISafetyURL safetyURL = createSafetyURL(request, title, METRIC_DESIGNER_ENTRANCE_HTML);
      String modelSetId = request.getParameter(MODELSET_ID);
      String modelId = request.getParameter(MODEL_ID);
      String modelSetName = request.getParameter(MODELSET_NAME);
      safetyURL.appendParamToUrl(MODELSET_ID, modelSetId);
      safetyURL.appendParamToUrl(MODEL_ID, modelId);
      safetyURL.appendParamToUrl(MODELSET_NAME, modelSetName);
      safetyURL.appendParamToUrl(IS_PRESET, isPreset);
      safetyURL.sendRedirect(response);
    } catch (Exception e) {
      handlerException(request, response, e);
    }
  }

  /**
   * Picks one of two deploy designer pages from modelType and forwards the deploy id along with
   * the model ids and name. The model-set lookup runs only for its denial exception.
   */
  public void doDeployDesignerEntrance(HttpServletRequest request, HttpServletResponse response) {
    try {
      checkQingModelerLicense();
      boolean hasPermission = this.checkQingModelerPermission(request, response);
      if (!hasPermission) {
        return;
      }
      this.getModelSetPermissionAndPreset(request, response);
      String modelType = request.getParameter(MODEL_TYPE);
      // type == 4时，为指标新发布模型设计器
      String html = DEPLOY_DESIGNER_ENTRANCE_HTML;
      // "4".equals(modelType) is false for null, so a missing modelType falls back to the model
      // deploy page. modelType=4 opens qing-deploy-metric-designer.html; modelType=1 or no value
      // opens qing-deploy-model-designer.html.
      if ("4".equals(modelType)) {
        html = DEPLOY_METRIC_DESIGNER_ENTRANCE_HTML;
      }
      // Shares the DESIGNER_ID title key with doDesignerEntrance, so both deploy pages show the
      // plain designer title.
      String title = Messages.getMLS(DESIGNER_ID, "轻建模设计器",
          Messages.ProjectName.QING_MODELER_WEBACTIONS);

      ISafetyURL safetyURL = createSafetyURL(request, title, html);
      String modelSetId = request.getParameter(MODELSET_ID);
      String modelId = request.getParameter(MODEL_ID);
      String modelName = request.getParameter(MODEL_NAME);
      String modelDeployId = request.getParameter(MODEL_DEPLOY_ID);
      safetyURL.appendParamToUrl(MODELSET_ID, modelSetId);
      safetyURL.appendParamToUrl(MODEL_ID, modelId);
      safetyURL.appendParamToUrl(MODEL_NAME, modelName);
      safetyURL.appendParamToUrl(MODEL_DEPLOY_ID, modelDeployId);
      safetyURL.sendRedirect(response);
    } catch (Exception e) {
      handlerException(request, response, e);
    }
  }

  public void doModelSetMainPageEntrance(HttpServletRequest request, HttpServletResponse response) {
    try {
      checkQingModelerLicense();
      boolean hasPermission = this.checkQingModelerPermission(request, response);
      if (!hasPermission) {
        return;
      }
      // The ids are read before the lookup, but the lookup reads the request itself, so the order
      // here does not change what it checks.
      String modelSetId = request.getParameter(MODELSET_ID);
      String isPreset = this.getModelSetPermissionAndPreset(request, response);
      String modelSetName = request.getParameter(MODELSET_NAME);

      String title = Messages.getMLS(QING_MODELSET_MAIN_PAGE_ID, "模型集主界面",
          Messages.ProjectName.QING_MODELER_WEBACTIONS);
      ISafetyURL safetyURL = createSafetyURL(request, title, MODELSET_MAIN_PAGE);
      safetyURL.appendParamToUrl(MODELSET_ID, modelSetId);
      safetyURL.appendParamToUrl(MODELSET_NAME, modelSetName);
      safetyURL.appendParamToUrl(IS_PRESET, isPreset);
      // Copies the caller's current page client id onto the new page under the from-page name.
      safetyURL.appendParamToUrl(FROM_PAGE_CLIENT_ID,
          request.getParameter(CURRENT_PAGE_CLIENT_ID));
      safetyURL.sendRedirect(response);
    } catch (Exception e) {
      handlerException(request, response, e);
    }
  }

  /**
   * Opens the model set role page with the set id and the preset flag from the model-set lookup.
   */
  public void doModelSetRoleManageEntrance(HttpServletRequest request,
      HttpServletResponse response) {
    try {
      checkQingModelerLicense();
      boolean hasPermission = this.checkQingModelerPermission(request, response);
      if (!hasPermission) {
        return;
      }
      String isPreset = this.getModelSetPermissionAndPreset(request, response);
      String title = Messages.getMLS(QING_MODELSET_ROLE_ID, "模型集角色管理",
          Messages.ProjectName.QING_MODELER_WEBACTIONS);
      String modelSetId = request.getParameter(MODELSET_ID);
      ISafetyURL safetyURL = createSafetyURL(request, title, MODELSET_ROLE_MANAGE);
      safetyURL.appendParamToUrl(MODELSET_ID, modelSetId);
      safetyURL.appendParamToUrl(IS_PRESET, isPreset);
      safetyURL.sendRedirect(response);

    } catch (Exception e) {
      handlerException(request, response, e);
    }
  }

  /**
   * Opens the data source page with the set id, set name and preset flag, after the licence,
   * permission and model-set checks.
   */
  public void doModelSetSourceManageEntrance(HttpServletRequest request,
      HttpServletResponse response) {
    try {
      checkQingModelerLicense();
      boolean hasPermission = this.checkQingModelerPermission(request, response);
      if (!hasPermission) {
        return;
      }
      String isPreset = this.getModelSetPermissionAndPreset(request, response);
      String modelSetId = request.getParameter(MODELSET_ID);
      String modelSetName = request.getParameter(MODELSET_NAME);
      String title = Messages.getMLS(SOURCE_MANAGE_PAGE_ID, "模型集数据源管理",
          Messages.ProjectName.QING_MODELER_WEBACTIONS);
      ISafetyURL safetyURL = createSafetyURL(request, title, MODELSET_SOURCE_MANAGE_PAGE);
      safetyURL.appendParamToUrl(MODELSET_ID, modelSetId);
      safetyURL.appendParamToUrl(MODELSET_NAME, modelSetName);
      safetyURL.appendParamToUrl(IS_PRESET, isPreset);
      safetyURL.sendRedirect(response);
    } catch (Exception e) {
      handlerException(request, response, e);
    }
  }

  public void doDeployManageEntrance(HttpServletRequest request, HttpServletResponse response) {
    try {
      checkQingModelerLicense();
      boolean hasPermission = this.checkQingModelerPermission(request, response);
      if (!hasPermission) {
        return;
      }
      // The returned preset flag is not needed for the deploy page; the call is kept so that a
      // denied model set throws before the redirect.
      this.getModelSetPermissionAndPreset(request, response);
      String modelSetId = request.getParameter(MODELSET_ID);
      String title = Messages.getMLS(DEPLOY_MANAGE_ID, "部署管理",
          Messages.ProjectName.QING_MODELER_WEBACTIONS);
      ISafetyURL safetyURL = createSafetyURL(request, title, DEPLOY_MANAGE);
      safetyURL.appendParamToUrl(MODELSET_ID, modelSetId);
      safetyURL.sendRedirect(response);
    } catch (Exception e) {
      handlerException(request, response, e);
    }
  }

  /**
   * Same check sequence as the other model-set pages. The data permission page receives the set
   * id, set name and preset flag.
   */
  public void doDataAuthEntrance(HttpServletRequest request, HttpServletResponse response) {
    try {
      checkQingModelerLicense();

      boolean hasPermission = this.checkQingModelerPermission(request, response);
      if (!hasPermission) {
        return;
      }
      String isPreset = this.getModelSetPermissionAndPreset(request, response);

      String title = Messages.getMLS(QING_MODELSET_DATA_AUTH_ID, "数据权限",
          Messages.ProjectName.QING_MODELER_WEBACTIONS);
      String modelSetId = request.getParameter(MODELSET_ID);
      String modelSetName = request.getParameter(MODELSET_NAME);
      ISafetyURL safetyURL = createSafetyURL(request, title, MODELSET_DATA_AUTH_PAGE);
      safetyURL.appendParamToUrl(MODELSET_ID, modelSetId);
      safetyURL.appendParamToUrl(MODELSET_NAME, modelSetName);
      safetyURL.appendParamToUrl(IS_PRESET, isPreset);
      safetyURL.sendRedirect(response);
    } catch (Exception e) {
      handlerException(request, response, e);
    }
  }

  /**
   * Checks general permission but not the licence. When the upload parses to no items, the method
   * returns without writing a response.
   */
  public void uploadFile(HttpServletRequest request, HttpServletResponse response)
      throws IOException {
    try {
      boolean hasPermission = this.checkQingModelerPermission(request, response);
      if (!hasPermission) {
        return;
      }
      QingContext qingContext = new QingIntegratedContext();
      // Only the first item is validated and uploaded; any further items in the same request are
      // ignored.
      List<FileItem> fileItems = getFileItem(request);
      if (!fileItems.isEmpty()) {
        FileItem fileItem = fileItems.get(0);
        // Validation comes before protectedUpload, so a rejected file never reaches the upload.
        checkUploadFile(fileItem);
        QingSharedAction.protectedUpload(qingContext, APP_ID, fileItem, request, response);
      }
    } catch (IOException e) {
      // Only these three exception types are caught, each written back as a JSON error; any other
      // exception leaves the method.
      this.writeErrorJsonResponse(e, response);
    } catch (FileUploadException e) {
      this.writeErrorJsonResponse(e, response);
    } catch (FileUploadFailException e) {
      this.writeErrorJsonResponse(e, response);
    }
  }
  
  /**
   * Guarded only by the metric-library permission check, with no licence check. The system id and
   * name are forwarded unchanged.
   */
  public void doMetricLibraryHomePage(HttpServletRequest request, HttpServletResponse response) {

    try {
      boolean hasPermission = this.checkQingMetricLibraryPermission(request, response);
      if (!hasPermission) {
        return;
      }
      String systemId = request.getParameter(METRIC_SYSTEM_ID);
      String systemName = request.getParameter(METRIC_SYSTEM_NAME);
      
      String title = Messages.getMLS(METRIC_LIBRARY_ID, "指标库首页",
          Messages.ProjectName.QING_MODELER_WEBACTIONS);
      ISafetyURL safetyURL = createSafetyURL(request, title, METRIC_LIBRARY_MAINPAGE_HTML);
      safetyURL.appendParamToUrl(METRIC_SYSTEM_ID, systemId); 
      safetyURL.appendParamToUrl(METRIC_SYSTEM_NAME, systemName);
      safetyURL.sendRedirect(response);
    } catch (Exception e) {
      handlerException(request, response, e);
    }

  }
  /**
   * Same metric-library permission guard; the management page gets no parameters beyond what
   * createSafetyURL adds.
   */
  public void doMetricSystemManage(HttpServletRequest request, HttpServletResponse response) {

    try {
      boolean hasPermission = this.checkQingMetricLibraryPermission(request, response);
      if (!hasPermission) {
        return;
      }
      String title = Messages.getMLS(METRIC_SYSTEM_MANAGE_ID, "指标体系管理",
          Messages.ProjectName.QING_MODELER_WEBACTIONS);
      ISafetyURL safetyURL = createSafetyURL(request, title, METRIC_SYSTEM_MANAGE_HTML);
      safetyURL.sendRedirect(response);
    } catch (Exception e) {
      handlerException(request, response, e);
    }

  }
  

  /**
   * Licence and general permission checks, then a redirect to the metric card configuration page
   * with no extra parameters.
   */
  public void doMetricSelectEntrance(HttpServletRequest request, HttpServletResponse response) {
    try {
      this.checkQingModelerLicense();
      boolean hasPermission = this.checkQingModelerPermission(request, response);
      if (!hasPermission) {
        return;
      }
      String title = Messages.getMLS(QING_MODELER_METRIC_CARD_CONFIG, "轻建模指标卡片配置",
          Messages.ProjectName.QING_MODELER_WEBACTIONS);
      ISafetyURL safetyURL = createSafetyURL(request, title, METRIC_SELECT_HTML);

      safetyURL.sendRedirect(response);
    } catch (Exception e) {
      handlerException(request, response, e);
    }
  }
  
  /**
   * Checks general permission only. It forwards the metric library item id, the cardId value as
   * bizTag, and both grid container ids under their own names.
   */
  public void doMetricAnalysisDesignerEntrance(HttpServletRequest request, HttpServletResponse response) {
    try {
      boolean hasPermission = this.checkQingModelerPermission(request, response);
      if (!hasPermission) {
        return;
      }
      String metricLibId = request.getParameter(METRIC_LIB_ITEM_ID);
      String title = Messages.getMLS(METRIC_ANALYSIS_DESIGNER_ID, "指标分析设计器",
          Messages.ProjectName.QING_MODELER_WEBACTIONS);
      ISafetyURL safetyURL = createSafetyURL(request, title, METRIC_ANALYSIS_DESIGNER_HTML);
      safetyURL.appendParamToUrl(METRIC_LIB_ITEM_ID, metricLibId);
      safetyURL.appendParamToUrl(BIZ_TAG, request.getParameter(CARD_ID));
      safetyURL.appendParamToUrl(GRID_CONTAINER_PAGE_ID, request.getParameter(GRID_CONTAINER_PAGE_ID));
      safetyURL.appendParamToUrl(GRID_CONTAINER_CARD_ID, request.getParameter(GRID_CONTAINER_CARD_ID));
      safetyURL.sendRedirect(response);
    } catch (Exception e) {
      handlerException(request, response, e);
    }
  }

  /**
   * Performs no licence or permission check before redirecting to the exhibition page with the
   * library item id, bizTag and decoded name.
   */
  public void doMetricAnalysisCardExhibitionEntrance(HttpServletRequest request, HttpServletResponse response) {
    try {
      String metricLibId = request.getParameter(METRIC_LIB_ITEM_ID);
      String name = request.getParameter(NAME);
      // Decodes the name as UTF-8 once more on top of the container's parameter decoding, so
      // "%E6%8C%87" becomes its character and "+" becomes a space. A missing name makes decode
      // throw, and the catch below sends that to handlerException.
      name = URLDecoder.decode(name, "UTF-8");
      String title = Messages.getMLS(METRIC_ANALYSIS_CARD_EXHIBITION_ID, "指标分析",
          Messages.ProjectName.QING_MODELER_WEBACTIONS);
      ISafetyURL safetyURL = createSafetyURL(request, title, METRIC_ANALYSIS_CARD_EXHIBITION_HTML);
      safetyURL.appendParamToUrl(METRIC_LIB_ITEM_ID, metricLibId);
      safetyURL.appendParamToUrl(BIZ_TAG, request.getParameter(CARD_ID));
      safetyURL.appendParamToUrl(NAME, name);
      safetyURL.sendRedirect(response);
    } catch (Exception e) {
      handlerException(request, response, e);
    }
  }

  /**
   * Sends modelSetId and modelId, either possibly null, to QingModelerService through the
   * dispatcher and reads UTF-8 JSON back. An error reply is reported through handlerError and then
   * thrown as a no-permission exception. A granted reply returns its isPreset as text, and a
   * denial throws the shared NOPERMISSIONEXCEPTION instance. Being final, subclasses cannot change
   * this check.
   */
  public final String getModelSetPermissionAndPreset(HttpServletRequest request,
      HttpServletResponse response) throws QingModelerNoPermissionException {
    String modelSetId = request.getParameter(MODELSET_ID);
    String modelId = request.getParameter(MODEL_ID);
    byte[] result = (byte[]) QingMServiceDispatcher.dispatch(APP_ID, "QingModelerService",
        "getModelSetPermissionAndPreset", new Object[] {modelSetId, modelId});
    // The dispatcher result is cast to byte[] and decoded as UTF-8 before the JSON is parsed.
    String res = new String(result, Charset.forName("utf-8"));
    Map<String, Object> resultMap = JsonUtil.decodeFromString(res, Map.class);
    // Any errorCode key marks a failed call: the text is decoded again as ResponseErrorWrap, so
    // its code and message go to handlerError before the exception below is thrown. The caller's
    // catch then receives that exception too.
    if (resultMap.containsKey("errorCode")) {
      ResponseErrorWrap responseErrorWrap = JsonUtil.decodeFromString(res, ResponseErrorWrap.class);
      handlerError(request, response, String.valueOf(responseErrorWrap.getErrorCode()),
          responseErrorWrap.getErrorMessage());
      resultMap = null;
    }
    // Reached with null both when the error branch cleared the map and when the JSON decoded to no
    // map.
    if (resultMap == null) {
      throw new QingModelerNoPermissionException("check Qing Modeler Permission failed");
    }
    // Expects a data object with a permission entry; if either is absent, the toString call throws
    // a NullPointerException instead of a no-permission exception.
    Map<String, Object> data = (Map<String, Object>) resultMap.get("data");
    // Boolean.parseBoolean is true only for the text "true" in any letter case, so
    // {"permission":true} or "TRUE" grants access, while "yes" or 1 denies it.
    boolean isHavePermission = Boolean.parseBoolean(data.get("permission").toString());
    if (!isHavePermission) {
      throw QingModelerNoPermissionException.NOPERMISSIONEXCEPTION;
    }
    Object isPreset = data.get("isPreset");
    // An absent isPreset counts as not preset; otherwise its text is returned, so
    // {"isPreset":true} yields "true" and {"isPreset":"1"} yields "1".
    if (null == isPreset) {
      return "false";
    }
    return isPreset.toString();
  }



}
