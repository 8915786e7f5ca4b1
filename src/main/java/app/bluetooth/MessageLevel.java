/*
 * Lists message levels with codes 0 to 7, and BY_CODE, filled once when the enum loads, maps each
 * code back to its constant.
 */
package app.bluetooth;

import java.util.HashMap;
import java.util.Map;

public enum MessageLevel {
  VERBOSE(0),
  DEBUG(1),
  INFO(2),
  ERROR(3),
  TOAST_SHORT(4),
  TOAST_LONG(5),
  DIALOG(6),
  UNSPECIFIED(7),

  ;
  public final int code;
  public static final Map<Integer, MessageLevel> BY_CODE = new HashMap<>();

  MessageLevel(int code) {
    this.code = code;
  }
  static {
    for (MessageLevel d : values()) BY_CODE.put(d.code, d);
  }
}
