// Stand-in for the back-end QingModelerService, which this project can't reach. It answers from
// the data file (setting qing.data, default stubs/qing-data.properties) and the signed-in user.
package kd.bos.mservice.qing_modeler;

import com.kingdee.bos.qing.util.JsonUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.mservice.qingshared.common.context.QingIntegratedContext;

public class QingModelerService {
  private final Properties data = new Properties();

  private final String userId = new QingIntegratedContext().getUserId();

  public QingModelerService() throws IOException {
    try (InputStream in = new FileInputStream(System.getProperty("qing.data", "stubs/qing-data.properties"))) {
      data.load(in);
    }
  }

  public byte[] getModelSetPermissionAndPreset(String modelSetId, String modelId) {
    if (modelSetId == null || modelSetId.isEmpty()) {
      modelSetId = data.getProperty("model." + modelId + ".modelSet");
    }
    String users = data.getProperty("modelSet." + modelSetId + ".users");
    Map<String, Object> answer = new LinkedHashMap<String, Object>();
    if (users == null) {
      answer.put("errorCode", 404);
      answer.put("errorMessage", "no model set " + modelSetId);
    } else {
      Map<String, Object> result = new LinkedHashMap<String, Object>();
      result.put("permission", Arrays.asList(users.split(",")).contains(userId));
      result.put("isPreset", Boolean.valueOf(data.getProperty("modelSet." + modelSetId + ".preset")));
      answer.put("data", result);
    }
    return JsonUtil.encodeToString(answer).getBytes(StandardCharsets.UTF_8);
  }

  public boolean hasFunctionPermission(String function) {
    String functions = data.getProperty("user." + userId + ".functions", "");
    return Arrays.asList(functions.split(",")).contains(function);
  }
}
