/*
 * Pairs each action outcome with the number and text sent to the client; SUCCESS, with code 0, is
 * the only outcome that is not a failure.
 */
package fr.m2m.bart.actions;

/** Outcome of an action; a failure goes on the wire as "[KO <code> <description>]". */
public enum EnumActionErrCode {
  SUCCESS(0, "Success"),
  BAD_REQUEST(1, "Bad request"),
  UNSUPPORTED(2, "Unsupported"),
  BAD_DATA_FORMAT(3, "Bad data format");

  /**
   * Sent as the number after KO, so BAD_DATA_FORMAT shows as 3.
   */
  private final int errCode;
  private final String description;

  EnumActionErrCode(int errCode, String description) {
    this.errCode = errCode;
    this.description = description;
  }

  public int getErrCode() {
    return errCode;
  }

  public String getDescription() {
    return description;
  }
}
