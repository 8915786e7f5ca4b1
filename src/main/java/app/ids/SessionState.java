package app.ids;

import java.util.ArrayList;

public final class SessionState {
  public SessionState(long startOffset) {
    new ArrayList<>();
    new ArrayList<>();
    new ArrayList<>();
    // Only the nomenclatureCode call has an effect; the lists are dropped.
    AttributeCodes.nomenclatureCode(8, 0x1F00);
  }
}
