/*
 * Checks TimeStruct parsing and formatting of ISO-style text with and without offsets, building
 * from epoch millis at a given offset, truncation, refusal of bad text and a Parcel round trip.
 * The text field keeps the precision of its input, so any dropped or added field shows in it.
 */
package com.valravik.intermediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.time.Instant;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeStructTest {

  @Test
  public void parseAndFormatWithOffsets() {
    // +02:00 is 120 minutes, so the epoch instant is two hours earlier in UTC.
    TimeStruct plus = TimeStruct.parse("2024-02-29T13:45:30.250+02:00");
    assertEquals("2024-02-29T13:45:30.250+02:00", plus.text);
    assertEquals(120, plus.getOffsetMinutes());
    assertEquals(Instant.parse("2024-02-29T11:45:30.250Z").toEpochMilli(), plus.getEpochMillis());

    // Seconds may be left out, and a negative offset with a half hour gives -330 minutes.
    TimeStruct minus = TimeStruct.parse("2020-01-02T03:04-05:30");
    assertEquals("2020-01-02T03:04-05:30", minus.text);
    assertEquals(-330, minus.getOffsetMinutes());

    // A -00:00 offset keeps its sign in the text rather than turning into +00:00.
    assertEquals("2020-01-02T03:04:05-00:00", TimeStruct.parse("2020-01-02T03:04:05-00:00").text);
    // One fraction digit is read as tenths and written back as three digits.
    assertEquals("2020-01-02T03:04:05.500+00:00", TimeStruct.parse("2020-01-02T03:04:05.5+00:00").text);

    // A year and month alone parse, with hasDay false.
    TimeStruct date = TimeStruct.parse("2019-07");
    assertEquals("2019-07", date.text);
    assertFalse(date.hasDay);
    // Text without an offset is taken in the local zone.
    assertTrue(TimeStruct.parse("2019-07-01T08:00").useLocalZone);
  }

  @Test
  public void fromMillisSplitsTheInstantAtItsOffset() {
    // Epoch 0 at +60 minutes reads 01:00 on the first day.
    assertEquals("1970-01-01T01:00:00.000+01:00", TimeStruct.fromMillis(0, 60).text);
    // One day after the epoch at -90 minutes is 00:00 of day two minus 1:30, so 22:30 on the first
    // day.
    assertEquals("1970-01-01T22:30:00.000-01:30", TimeStruct.fromMillis(86_400_000, -90).text);
    // An offset of less than an hour west still gets its minus sign, -00:30.
    assertEquals("1970-01-01T23:30:00.000-00:30", TimeStruct.fromMillis(86_400_000, -30).text);
    long leapDay = Instant.parse("2024-02-29T23:59:59.999Z").toEpochMilli();
    TimeStruct time = TimeStruct.fromMillis(leapDay, 0);
    assertEquals("2024-02-29T23:59:59.999+00:00", time.text);
    assertEquals(leapDay, time.getEpochMillis());
    // format of a parsed value gives text that parses to an equal value.
    assertEquals(TimeStruct.parse(time.text), TimeStruct.parse(TimeStruct.format(time)));
    // A negative instant lands on the last second of 1969.
    assertEquals("1969-12-31T23:59:59.000+00:00", TimeStruct.fromMillis(-1000, 0).text);
    assertEquals(-1000, TimeStruct.fromMillis(-1000, 0).getEpochMillis());
  }

  @Test
  public void nowIsTheLocalClock() {
    long before = System.currentTimeMillis();
    TimeStruct now = TimeStruct.now();
    assertTrue(now.getEpochMillis() >= before && now.getEpochMillis() <= System.currentTimeMillis());
    // now keeps milliseconds.
    assertTrue(now.hasMillis);
  }

  @Test
  public void truncateClearsTheSmallerFields() {
    TimeStruct time = TimeStruct.parse("2024-02-29T13:45:30.250+02:00");
    long millis = time.getEpochMillis();
    // Truncating at seconds drops the 30.250 s of seconds and millis, and the text shortens to
    // minute precision.
    time.truncate(Calendar.SECOND);
    assertEquals("2024-02-29T13:45+02:00", time.text);
    assertEquals(millis - 30250, time.getEpochMillis());
    // Truncating at hours drops the time of day and the offset, leaving a date.
    time.truncate(Calendar.HOUR_OF_DAY);
    assertEquals("2024-02-29", time.text);
    // truncate returns the value itself, so calls can chain.
    assertEquals("2024-02-29", TimeStruct.parse("2024-02-29T13:45").truncate(Calendar.HOUR_OF_DAY).getLocalText());
  }

  @Test
  public void badTextIsRefused() {
    // Each of these throws: null, too short, a non-digit, month 13, 29 February outside a leap
    // year, 31 April, hour 24, minute 60, second 61, and an offset without minutes.
    for (String bad : new String[] {null, "202", "20x4-01", "2024-13-01", "2023-02-29", "2024-04-31",
        "2024-01-01T24:00", "2024-01-01T10:60", "2024-01-01T10:00:61", "2024-01-01T10:00+5"}) {
      assertThrows(bad, IllegalArgumentException.class, () -> TimeStruct.parse(bad));
    }
    // 29 February of a leap year is accepted.
    assertEquals("2024-02-29", TimeStruct.parse("2024-02-29").text);
  }

  @Test
  public void crossesAParcelAsItsText() {
    TimeStruct time = TimeStruct.parse("2021-11-05T07:08:09.010-03:00");
    Parcel parcel = Parcel.obtain();
    // Written as a nested Parcelable; equality, hash code and instant all survive the round trip.
    parcel.writeParcelable(time, 0);
    parcel.setDataPosition(0);
    TimeStruct copy = parcel.readParcelable(TimeStruct.class.getClassLoader());
    assertEquals(time, copy);
    assertEquals(time.hashCode(), copy.hashCode());
    assertEquals(time.getEpochMillis(), copy.getEpochMillis());
  }
}
