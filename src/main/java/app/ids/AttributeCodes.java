/*
 * Combines a partition and a code into one 32-bit nomenclature value held in a long. It also keeps
 * a static table of names for partition 8 codes, filled once when the class is loaded.
 */
package app.ids;

import java.util.HashMap;
import java.util.Map;

/**
 * 32-bit nomenclature codes (partition in the upper 16 bits) and the names of the device
 * specializations of partition 8.
 */
public class AttributeCodes {
  /**
   * Keyed by the combined Long, so lookups must pass nomenclatureCode(8, code); the bare code, or
   * any Integer key, never matches.
   */
  public static final Map<Long, String> names = new HashMap<>();

  static {
    names.put(nomenclatureCode(8, 4100), "Pulse oximeter");
    names.put(nomenclatureCode(8, 4102), "ECG");
    names.put(nomenclatureCode(8, 4103), "Blood pressure monitor");
    names.put(nomenclatureCode(8, 4104), "Thermometer");
    names.put(nomenclatureCode(8, 4109), "Respiration rate monitor");
    names.put(nomenclatureCode(8, 4111), "Weighing scale");
    names.put(nomenclatureCode(8, 4113), "Glucose meter");
    names.put(nomenclatureCode(8, 4114), "INR monitor");
    names.put(nomenclatureCode(8, 4115), "Insulin pump");
    names.put(nomenclatureCode(8, 4116), "Body composition analyzer");
    names.put(nomenclatureCode(8, 4117), "Peak flow meter");
    names.put(nomenclatureCode(8, 4120), "Sleep apnoea breathing therapy equipment");
    names.put(nomenclatureCode(8, 4125), "Spirometer");
    names.put(nomenclatureCode(8, 4137), "Cardiovascular fitness and activity monitor");
    names.put(nomenclatureCode(8, 4138), "Strength fitness equipment");
    names.put(nomenclatureCode(8, 4168), "Medication monitor");
    names.put(nomenclatureCode(8, 4169), "Generic health sensor");
    names.put(nomenclatureCode(8, 4200), "Cardiovascular step counter");
  }

  public static long nomenclatureCode(int partition, int code) {
    // The cast to long comes before the shift, so the sum is computed in 64 bits:
    // nomenclatureCode(8, 4103) is 8 × 65536 + 4103 = 528391. code is added, not masked, so it is
    // expected to stay below 65536.
    return ((long) partition << 16) + code;
  }
}
