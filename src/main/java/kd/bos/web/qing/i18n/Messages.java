package kd.bos.web.qing.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class Messages {
  public enum ProjectName {
    QING_MODELER_WEBACTIONS
  }

  private Messages() {
  }

  /** The text for the key from the project's language resources, else the default. */
  public static String getMLS(String key, String defaultValue, ProjectName projectName) {
    try {
      return ResourceBundle.getBundle("i18n." + projectName.name().toLowerCase()).getString(key);
    } catch (MissingResourceException e) {
      return defaultValue;
    }
  }
}
