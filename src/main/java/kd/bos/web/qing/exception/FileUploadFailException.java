/*
 * Checked exception whose message tells why an upload was refused.
 */
package kd.bos.web.qing.exception;

public class FileUploadFailException extends Exception {
  private static final long serialVersionUID = 1L;

  public FileUploadFailException(String message) {
    super(message);
  }
}
