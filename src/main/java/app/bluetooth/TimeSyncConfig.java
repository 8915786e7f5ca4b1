/*
 * Mutable holder for a device's time settings: clock capabilities, resolution, relative time, a
 * start and end time, and whether time is synchronized. Callers set the public fields directly.
 */
package app.bluetooth;

import com.valravik.intermediary.TimeStruct;
import com.valravik.manager.PhdInformation;

import java.util.ArrayList;

public final class TimeSyncConfig {

  public enum TimeCapability {
    ABS_CLOCK,
    BO_CLOCK,
    RELATIVE_TIME_CLOCK,
    SET_TIME,
    UTC_BASED,
    KNOWS_DST
  }

  public PhdInformation phdInformation = null;
  public long timeResolution = 0, relativeTime = 0;
  public boolean relativeTimeSupported = false;

  public final ArrayList<TimeCapability> capabilities = new ArrayList<>();
  public TimeStruct startTime = null, endTime = null;
  public boolean timeSynchronized = false;
  public long nomenclatureCode = 532224L;

  /**
   * Returns this so calls can be chained, and duplicate capabilities are kept.
   */
  public TimeSyncConfig addCapability(TimeCapability capability) {
    capabilities.add(capability);
    return this;
  }
}
