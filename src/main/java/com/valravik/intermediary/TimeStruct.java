/*
 * Holds a date and time with flags that record which elements, from year down to milliseconds plus
 * an offset, are present, and converts between ISO-8601 style strings, epoch milliseconds and a
 * Calendar. parse strips the separators and reads digits at fixed positions, fromMillisWithOffset
 * splits a millisecond count into fields arithmetically, and now copies the current Calendar. Each
 * of these sets calendar fields and flags and stores a string in text. format rebuilds that string
 * from the calendar and the flags. Only text crosses a Parcel, and the Parcel constructor
 * re-parses it. equals and hashCode compare text, the calendar and every flag.
 */
package com.valravik.intermediary;

import android.os.Parcel;
import android.os.Parcelable;

import app.text.StringUtils;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds an ISO-8601 style date string together with the date elements it contains.
 * Input strings are only validated when they are parsed; the flags record which elements are present.
 */
public class TimeStruct implements Parcelable {
    /**
     * Stores the date elements. The private constructor clears it, so only the fields that get set
     * carry values. It keeps the device default zone unless setOffset installs a fixed GMT zone.
     */
    public Calendar calendar;
    /**
     * String form of the value. parse, now, truncate and fromMillisWithOffset fill it, and
     * writeToParcel sends only this field.
     */
    public String text = null;
    /**
     * hasOffset means setOffset installed a fixed zone, and useLocalZone means the device zone
     * applies; setOffset clears useLocalZone. negativeZeroOffset records a "-0000" input, so
     * format writes "-00:00" rather than "+00:00".
     */
    public boolean hasYear = false, hasMonth = false, hasDay = false, hasHour = false, hasMinute = false, hasSecond = false, hasMillis = false, hasOffset = false, useLocalZone = false, negativeZeroOffset = false;

    // Days in each month of a common year; February's leap day is handled where the day is validated
    public static final int daysInMonth[] = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    /**
     * @param time the date object to format
     * @return the equivalent string representation of the date object, or null when no year is set
     */
    public static String format(TimeStruct time) {
        // Elements nest, so output stops at the first missing one. With no year the result stays
        // null.
        String dateString = null;
        if (time.hasYear) {
            dateString = String.format(Locale.US, "%04d", time.calendar.get(Calendar.YEAR));
            if (time.hasMonth) {
                dateString += "-" + String.format(Locale.US, "%02d", time.calendar.get(Calendar.MONTH) + 1);
                if (time.hasDay) {
                    dateString += "-" + String.format(Locale.US, "%02d", time.calendar.get(Calendar.DATE));
                    if (time.hasHour) {
                        dateString += "T" + String.format(Locale.US, "%02d", time.calendar.get(Calendar.HOUR_OF_DAY));
                        if (time.hasMinute) {
                            dateString += ":" + String.format(Locale.US, "%02d", time.calendar.get(Calendar.MINUTE));
                            if (time.hasSecond) {
                                dateString += ":" + String.format(Locale.US, "%02d", time.calendar.get(Calendar.SECOND));
                                if (time.hasMillis) {
                                    dateString += "." + String.format(Locale.US, "%03d", time.getMillisecond());
                                }
                            }
                        }
                        // The offset is written once the hour is present, even without minutes, as
                        // in "2020-01-02T05+02:00".
                        if (time.hasOffset || time.useLocalZone) {
                            int offsetHours = 0, offsetMins = 0;
                            if (time.useLocalZone) {
                                // The local zone uses getOffset at the calendar's instant, so
                                // daylight saving time counts, while a fixed offset uses the raw
                                // offset. Java division truncates, so -330 minutes gives hours -5
                                // and minutes -30.
                                offsetHours = time.getOffsetMinutes() / 60;
                                offsetMins = time.getOffsetMinutes() % 60;
                            } else if (time.hasOffset) {
                                offsetHours = time.calendar.getTimeZone().getRawOffset() / 60 / 1000 / 60;
                                offsetMins = time.calendar.getTimeZone().getRawOffset() / 60 / 1000 % 60;
                            }

                            StringBuilder builder = StringUtils.newBuilder(dateString);
                            // "%03d" of -5 gives "-05", and negating the minutes gives "-05:30".
                            if (offsetHours < 0) {
                                builder.append(String.format(Locale.US, "%03d", offsetHours));
                                builder.append(":").append(String.format(Locale.US, "%02d", -offsetMins));
                            } else {
                                // Offsets under one hour have zero hours, so only the minutes
                                // carry the sign: -30 gives "-00:30".
                                if (offsetMins < 0) {
                                    builder.append(String.format(Locale.US, "-%02d", offsetHours));
                                    builder.append(":").append(String.format(Locale.US, "%02d", -offsetMins));
                                } else {
                                    builder.append("+").append(String.format(Locale.US, "%02d", offsetHours));
                                    builder.append(":").append(String.format(Locale.US, "%02d", offsetMins));
                                }
                            }
                            dateString = builder.toString();
                            // The date part is all digits and dashes, so the only plus sign in the
                            // string is the offset's.
                            if (time.negativeZeroOffset) {
                                dateString = dateString.replace("+", "-");
                            }
                        }
                    }
                }
            }
        }
        return dateString;
    }

    /**
     * @param millis the total milliseconds since 1970
     * @param offset the offset from UTC in minutes
     * @param useLocalZone whether the local time zone is used instead of the fixed offset
     * @return the TimeStruct representation of the milliseconds
     */
    public static TimeStruct fromMillisWithOffset(long millis, int offset, boolean useLocalZone) {
        TimeStruct output = new TimeStruct();

        // Shifts the instant to wall-clock time at the offset before splitting it into fields. For
        // example, millis 0 with offset 120 becomes 7,200,000, which is 02:00 on 1970-01-01.
        millis += offset * 60000L;
        // Floor division and remainder, so instants before 1970 split into the right fields too.
        int milli = (int) Math.floorMod(millis, 1000);
        if (milli >= 0 && milli < 1000) {
            output.calendar.set(Calendar.MILLISECOND, milli);
            output.hasMillis = true;
        }
        millis = Math.floorDiv(millis, 1000);

        int second = (int) Math.floorMod(millis, 60);
        if (second >= 0 && second < 60) {
            output.calendar.set(Calendar.SECOND, second);
            output.hasSecond = true;
        }
        millis = Math.floorDiv(millis, 60);

        int minute = (int) Math.floorMod(millis, 60);
        if (minute >= 0 && minute < 60) {
            output.calendar.set(Calendar.MINUTE, minute);
            output.hasMinute = true;
        }
        millis = Math.floorDiv(millis, 60);

        int hour = (int) Math.floorMod(millis, 24);
        if (hour >= 0 && hour < 24) {
            output.calendar.set(Calendar.HOUR_OF_DAY, hour);
            output.hasHour = true;
        }
        millis = Math.floorDiv(millis, 24);

        // Convert the day count to a calendar date via the Julian day number
        long centuryCorrection = Math.floorDiv(millis * 4 + 102032, 146097) + 15;
        // Worked for day 0: the correction is 15, i = 2442125, j = 6685, k = 429, ell = 14, m = 1,
        // y = 1970 and z = 1, which gives 1970-01-01.
        long i = millis + 2442113 + centuryCorrection - centuryCorrection / 4;
        long j = (20 * i - 2442) / 7305;
        long k = i - (365 * j) - j / 4;
        long ell = k * 1000 / 30601;
        long m = k - 30 * ell - 601 * ell / 1000;
        long y = j - 4715;
        long z = ell - 13;

        // The counted year starts in March. ell values 4 to 13 map to March through December of
        // year j-4716, and ell values 14 and 15 map to January and February of the next year.
        if (ell <= 13) {
            y = j - 4716;
            z = ell - 1;
        }

        output.setYear((int) y);
        if (z > 0 && z < 13) {
            output.calendar.set(Calendar.MONTH, (int) z - 1);
            output.hasMonth = true;
        }

        if (m > 0 && m < 32) {
            output.calendar.set(Calendar.DATE, (int) m);
            output.hasDay = true;
        }

        // With the local zone, the calendar keeps the device zone even though the fields were
        // computed with the given offset.
        output.useLocalZone = useLocalZone;
        if (useLocalZone == false) {
            output.setOffset(offset);
        }

        // Builds the offset text separately from setOffset. For example, -90 gives hours -1 and
        // minutes -30, so the text is "-01:30", and -30 gives "-00:30".
        int offsetHours = offset / 60;
        int offsetMins = offset % 60;
        String finalOffset = "";
        if (offset < 0) {
            if (offsetHours < 0) {
                finalOffset += String.format(Locale.US, "%03d", offsetHours);
            } else {
                finalOffset += String.format(Locale.US, "-%02d", offsetHours);
            }
            offsetMins = -offsetMins;
        } else {
            finalOffset = StringUtils.newBuilder("+").append(String.format(Locale.US, "%02d", offsetHours)).toString();
        }

        // Year and month come straight from y and z. The remaining fields are read back from the
        // calendar.
        output.text = String.format(Locale.US, "%04d", y) + "-" + String.format(Locale.US, "%02d", z) + "-"
                + String.format(Locale.US, "%02d", output.calendar.get(Calendar.DATE)) + "T"
                + String.format(Locale.US, "%02d", output.calendar.get(Calendar.HOUR_OF_DAY)) + ":"
                + String.format(Locale.US, "%02d", output.calendar.get(Calendar.MINUTE)) + ":"
                + String.format(Locale.US, "%02d", output.calendar.get(Calendar.SECOND)) + "."
                + String.format(Locale.US, "%03d", output.getMillisecond());
        // The offset suffix is added only when an hour is present, which matches the rule in
        // format.
        if (output.hasHour) {
            output.text = output.text + finalOffset + ":" + String.format(Locale.US, "%02d", offsetMins);
        }
        return output;
    }

    /**
     * @param millis the total milliseconds since 1970
     * @param offset the offset from UTC in minutes
     * @return the TimeStruct representation of the milliseconds
     */
    public static TimeStruct fromMillis(long millis, int offset) {
        // Uses a fixed offset, never the device zone.
        return TimeStruct.fromMillisWithOffset(millis, offset, false);
    }

    /**
     * @param input ISO-8601 style date string
     * @return the parsed TimeStruct
     */
    public static TimeStruct parse(String input) {
        // -1 means no fractional seconds were read.
        int milli = -1;

        if (input == null || input.length() < 4) {
            throw new IllegalArgumentException("The input string was null or of insufficient length");
        }

        // In longer strings, a dash at index 13 or later is taken as a negative offset sign and
        // marked X so that the dash removal below keeps it. For example, "2020-01-02T03:04-05:00"
        // becomes "202001020304-0500".
        if (input.length() > 15) {
            int lastDash = input.lastIndexOf("-");
            if (lastDash >= 13) {
                input = input.substring(0, lastDash) + "X" + input.substring(lastDash + 1);
            }
        }
        // After stripping, the elements sit at fixed positions: YYYY, MM, DD, HH, mm and ss at
        // index 0 to 13, a '.' at 14, and then the fraction.
        input = input.replace("-", "");
        input = input.replace("T", "");
        input = input.replace(":", "");
        input = input.replace("X", "-");

        if (input == null || input.length() < 4) {
            throw new IllegalArgumentException("The input string was null or of insufficient length");
        }

        try {
            TimeStruct output = new TimeStruct();

            int year = Integer.parseInt(input.substring(0, 4));
            int monthIndex;
            String zoneText = null;
            // A minus sign is looked for first, then a plus sign. zoneText is everything from the
            // sign to the end.
            int tzIndex = input.indexOf("-");
            if (tzIndex == -1) {
                tzIndex = input.indexOf("+");
                if (tzIndex != -1) {
                    zoneText = input.substring(tzIndex);
                }
            } else {
                zoneText = input.substring(tzIndex);
            }
            if (input.contains("-0000")) {
                output.negativeZeroOffset = true;
            }

            output.setYear(year);

            // A year-only input (four or five characters) returns at this point, before any month
            // or zone handling.
            if (input.length() < 6) {
                output.setYear(year);
                output.text = format(output);
                return output;
            }

            // The month must be two digits, 01 to 12, and it is stored zero-based in the calendar.
            monthIndex = Integer.parseInt(input.substring(4, 6));
            if (monthIndex < 1 || monthIndex > 12) {
                throw new IllegalArgumentException("Month ranges from 1 to 12");
            } else if (monthIndex > 0 && monthIndex < 13) {
                output.calendar.set(Calendar.MONTH, monthIndex - 1);
                output.hasMonth = true;
            }

            // Leaving this block early still applies the time zone and milliseconds below
            elements:
            {
                if (input.length() < 8) {
                    break elements;
                }

                int date = Integer.parseInt(input.substring(6, 8));
                // monthIndex is already known to be 1 to 12, so the table index is in range.
                int maxValue = daysInMonth[monthIndex - 1];
                if (monthIndex == 2 && (year & 3) == 0) {
                    // February has 29 days in years divisible by four
                    maxValue = 29;
                }
                if (date < 1 || date > maxValue) {
                    throw new IllegalArgumentException("Day must range from 1 to maximum number of days in that month");
                } else if (date > 0 && date < 32) {
                    output.calendar.set(Calendar.DATE, date);
                    output.hasDay = true;
                }

                // A date-only input returns here, skipping the zone handling, so useLocalZone and
                // hasOffset both stay false.
                if (input.length() < 10) {
                    output.text = format(output);
                    return output;
                }

                int hour = Integer.parseInt(input.substring(8, 10));
                if (hour < 0 || hour > 23) {
                    throw new IllegalArgumentException("Hours must range from 1 to 23");
                } else if (hour >= 0 && hour < 24) {
                    output.calendar.set(Calendar.HOUR_OF_DAY, hour);
                    output.hasHour = true;
                }

                if (input.length() < 12) {
                    break elements;
                }
                // A sign in the minute position means an offset follows the hour directly, as in
                // "2020010203+0100".
                if (input.substring(10, 12).contains("+") || input.substring(10, 12).contains("-")) {
                    break elements;
                }

                int minute = Integer.parseInt(input.substring(10, 12));
                if (minute < 0 || minute > 59) {
                    throw new IllegalArgumentException("Minutes must range from 0 to 59");
                } else if (minute >= 0 && minute < 60) {
                    output.calendar.set(Calendar.MINUTE, minute);
                    output.hasMinute = true;
                }

                if (input.length() < 14) {
                    break elements;
                }
                if (input.substring(12, 14).contains("+") || input.substring(12, 14).contains("-")) {
                    break elements;
                }

                int second = Integer.parseInt(input.substring(12, 14));
                if (second < 0 || second > 59) {
                    throw new IllegalArgumentException("Seconds must range from 0 to 59");
                } else if (second >= 0 && second < 60) {
                    output.calendar.set(Calendar.SECOND, second);
                    output.hasSecond = true;
                }

                // endIndex becomes the number of fraction digits. For "20200102030405.5+0100" the
                // sign is at 16, so there is one digit.
                if (input.length() > 15 && input.charAt(14) == '.') {
                    int endIndex = tzIndex;
                    if (tzIndex == -1) {
                        endIndex = input.length() - 15;
                    } else {
                        endIndex -= 15;
                    }

                    milli = Integer.parseInt(input.substring(15, 15 + endIndex));
                    // Scales the fraction to milliseconds: ".5" becomes 500 and ".25" becomes 250.
                    while (endIndex < 3) {
                        milli *= 10;
                        ++endIndex;
                    }
                }
            }

            // After the colon is removed, a usable offset is exactly five characters, a sign and
            // then HHMM. The sign comes from parsing the whole value, because hoursText alone cannot
            // show it for offsets under one hour.
            if (zoneText != null && zoneText.length() == 5) {
                // For "-0530", rawOffset is -530, hoursText "05" and minutesText "30" give 330,
                // and the negative sign then sets the offset to -330.
                int rawOffset = Integer.parseInt(zoneText);
                String hoursText = zoneText.substring(1, 3);
                String minutesText = zoneText.substring(3);
                int offsetMinutes = Integer.parseInt(hoursText) * 60;
                if (offsetMinutes < 0) {
                    offsetMinutes = offsetMinutes - Integer.parseInt(minutesText);
                } else {
                    offsetMinutes = offsetMinutes + Integer.parseInt(minutesText);
                }
                if (rawOffset >= 0) {
                    output.setOffset(offsetMinutes);
                } else {
                    output.setOffset(-offsetMinutes);
                }
            } else if (zoneText == null && output.hasHour) {
                output.useLocalZone = true;
            } else if (zoneText != null) {
                throw new IllegalArgumentException("Time zone " + zoneText + " badly formatted");
            }

            // Milliseconds are set last, after the zone has been applied.
            if (milli != -1) {
                if (milli >= 0 && milli < 1000) {
                    output.calendar.set(Calendar.MILLISECOND, milli);
                    output.hasMillis = true;
                }
            }

            output.text = format(output);
            return output;
        } catch (NumberFormatException f) {
            throw new IllegalArgumentException("The input calendar digits were not numbers");
        }
    }

    /**
     * @return the current date and time in the device's default time zone
     */
    public static TimeStruct now() {
        Calendar input = Calendar.getInstance();
        if (input == null) {
            throw new IllegalArgumentException("Input Calendar object is null");
        }

        // Accepts only a GMT-based ID or the default zone's ID.
        if (input.getTimeZone().getID().contains("GMT") == false && input.getTimeZone().getID().equals(TimeZone.getDefault().getID()) == false) {
            throw new IllegalArgumentException("Calendar object can only support the System defaultTimeZone or a fixed time zone indicated by a GMT ID");
        }
        TimeStruct output = new TimeStruct();
        // The clone gives the result its own Calendar, separate from the one obtained above.
        output.calendar = (Calendar) input.clone();
        output.calendar.setTimeZone(input.getTimeZone());

        output.hasYear = input.isSet(Calendar.YEAR);
        output.hasMonth = input.isSet(Calendar.MONTH);
        output.hasDay = input.isSet(Calendar.DATE);
        output.hasHour = input.isSet(Calendar.HOUR_OF_DAY);
        output.hasMinute = input.isSet(Calendar.MINUTE);
        output.hasSecond = input.isSet(Calendar.SECOND);
        output.hasMillis = input.isSet(Calendar.MILLISECOND);
        // A GMT ID becomes a fixed offset. Any other zone is treated as local, but only when an
        // hour is present.
        if (input.getTimeZone().getID().contains("GMT")) {
            output.setOffset(input.getTimeZone().getRawOffset() / 60 / 1000);
        } else {
            output.useLocalZone = output.hasHour;
        }

        output.text = format(output);
        return output;
    }

    /**
     * @return the string representation, without the trailing offset when the local time zone is used
     */
    public String getLocalText() {
        // With the local zone, text ends in a six-character "+HH:MM", which is dropped. For
        // example, "2020-01-02T03:04+01:00" becomes "2020-01-02T03:04".
        return (useLocalZone == false) ? text : text.substring(0, text.length() - 6);
    }

    /**
     * @return total milliseconds from 1970
     */
    public long getEpochMillis() {
        // Calendar computes the instant from the set fields in its current zone.
        return calendar.getTimeInMillis();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @return the millisecond element of the TimeStruct
     */
    public int getMillisecond() {
        return calendar.get(Calendar.MILLISECOND);
    }

    /**
     * @return the offset from UTC in minutes
     */
    public int getOffsetMinutes() {
        // Converts milliseconds to minutes: 3,600,000 gives 60. Daylight saving time at the
        // current instant is included.
        return calendar.getTimeZone().getOffset(calendar.getTimeInMillis()) / 60 / 1000;
    }

    /**
     * @param offset the time zone offset from UTC in minutes
     */
    public TimeStruct setOffset(int offset) {
        // Builds a GMT ID such as "GMT+0130" for 90 or "GMT-0530" for -330.
        int offsetHours = offset / 60;
        int offsetMins = offset % 60;
        StringBuilder finalOffset = new StringBuilder();

        if (offsetHours < 0) {
            finalOffset.append(String.format(Locale.US, "%03d", offsetHours));
            finalOffset.append(String.format(Locale.US, "%02d", -offsetMins));
        } else {
            finalOffset.append("+");
            finalOffset.append(String.format(Locale.US, "%02d", offsetHours));
            finalOffset.append(String.format(Locale.US, "%02d", offsetMins));
        }

        TimeZone timeZone = TimeZone.getTimeZone("GMT" + finalOffset.toString());
        // The raw offset is then set in exact milliseconds, so the zone carries the given minutes
        // whatever offset the ID text yields.
        timeZone.setRawOffset(offset * 60 * 1000);
        this.calendar.setTimeZone(timeZone);
        this.calendar.getTimeZone().useDaylightTime();

        // The two flags are kept exclusive: a fixed offset replaces the local zone.
        hasOffset = true;
        useLocalZone = false;
        return this;
    }

    /**
     * @param year the year to be set
     * @return this TimeStruct
     */
    public TimeStruct setYear(int year) {
        // Sets only the calendar field and flag; text is left unchanged.
        calendar.set(Calendar.YEAR, year);
        hasYear = true;
        return this;
    }

    /**
     * @param field the Calendar element from which on the smaller elements are cleared
     * @return the TimeStruct equivalent of the Calendar date up to the field date
     */
    public TimeStruct truncate(int field) {
        // The cases fall through, so a larger unit also clears every smaller one. The summed field
        // values are subtracted from the instant, which moves the clock to the start of that unit.
        // For example, 03:04:05.006 truncated at MINUTE subtracts 245,006 ms and gives
        // 03:00:00.000. Any other field value leaves the object unchanged.
        long millisDiff = 0;
        switch (field) {
            case Calendar.HOUR_OF_DAY:
                millisDiff += calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000;
                hasHour = false;
                // Removing the hour also removes the offset and local-zone flags, so format writes
                // no offset afterwards and getLocalText cuts none.
                hasOffset = false;
                useLocalZone = false;
            case Calendar.MINUTE:
                millisDiff += calendar.get(Calendar.MINUTE) * 60 * 1000;
                hasMinute = false;
            case Calendar.SECOND:
                millisDiff += calendar.get(Calendar.SECOND) * 1000;
                hasSecond = false;
            case Calendar.MILLISECOND:
                millisDiff += calendar.get(Calendar.MILLISECOND);
                hasMillis = false;
                calendar.setTimeInMillis(calendar.getTimeInMillis() - millisDiff);

                // Rebuilds text so the string matches the cleared flags.
                text = format(this);
                break;
        }
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TimeStruct)) {
            return false;
        }

        TimeStruct other = (TimeStruct) obj;
        String str1 = text;
        String str2 = other.text;
        // Null-tolerant: two null texts count as equal, while one null and one non-null do not.
        boolean textEqual = (str1 != null && str2 != null) ? str1.equals(str2) : str1 == str2;
        Calendar cal1 = calendar;
        Calendar cal2 = other.calendar;
        boolean calendarEqual = (cal1 != null && cal2 != null) ? cal1.equals(cal2) : cal1 == cal2;

        if (hasYear != other.hasYear || hasMonth != other.hasMonth || hasDay != other.hasDay ||
                hasHour != other.hasHour || hasMinute != other.hasMinute || hasSecond != other.hasSecond ||
                hasMillis != other.hasMillis || hasOffset != other.hasOffset || useLocalZone != other.useLocalZone ||
                negativeZeroOffset != other.negativeZeroOffset || !textEqual || !calendarEqual
                ) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the same fields equals compares, each step multiplying by 37. Flags map true to 0
        // and false to 1, which keeps equal objects hashing alike.
        int hash = 37;
        String str;
        Calendar cal;
        int[] parts = new int[12];

        str = text;
        parts[0] = (str != null ? str.hashCode() : 0);
        cal = calendar;
        parts[1] = (cal != null ? cal.hashCode() : 0);
        parts[2] = (hasYear != false ? 0 : 1);
        parts[3] = (hasMonth != false ? 0 : 1);
        parts[4] = (hasDay != false ? 0 : 1);
        parts[5] = (hasHour != false ? 0 : 1);
        parts[6] = (hasMinute != false ? 0 : 1);
        parts[7] = (hasSecond != false ? 0 : 1);
        parts[8] = (hasMillis != false ? 0 : 1);
        parts[9] = (hasOffset != false ? 0 : 1);
        parts[10] = (useLocalZone != false ? 0 : 1);
        parts[11] = (negativeZeroOffset != false ? 0 : 1);

        for (int i = 0; i < 12; ++i) {
            hash = hash * 37 + parts[i];
        }
        return hash;
    }

    private TimeStruct() {
        // The calendar is cleared so that no element carries a value until it is set. The device
        // default zone stays in place.
        calendar = Calendar.getInstance();
        calendar.clear();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the string travels, so the receiving side rebuilds the whole state by parsing it.
        dest.writeString(text);
    }

    public static final Parcelable.Creator<TimeStruct> CREATOR = new Parcelable.Creator<TimeStruct>() {
        @Override
        public TimeStruct createFromParcel(Parcel in) {
            return new TimeStruct(in);
        }

        @Override
        public TimeStruct[] newArray(int size) {
            return new TimeStruct[size];
        }
    };

    public TimeStruct(Parcel in) {
        // The read string is stored in text and then parsed. A null or unparseable string makes
        // parse throw an IllegalArgumentException.
        TimeStruct output = TimeStruct.parse(text = in.readString());
        // Cloning keeps this object from sharing a Calendar with the temporary parse result.
        calendar = (Calendar) output.calendar.clone();
        hasYear = output.hasYear;
        hasMonth = output.hasMonth;
        hasDay = output.hasDay;
        hasHour = output.hasHour;
        hasMinute = output.hasMinute;
        hasSecond = output.hasSecond;
        hasMillis = output.hasMillis;
        useLocalZone = output.useLocalZone;
        hasOffset = output.hasOffset;
        negativeZeroOffset = output.negativeZeroOffset;
    }

    public TimeStruct(TimeStruct input) {
        text = input.text;
        // Cloning lets the copy change its calendar without touching the input's.
        calendar = (Calendar) input.calendar.clone();
        hasYear = input.hasYear;
        hasMonth = input.hasMonth;
        hasDay = input.hasDay;
        hasHour = input.hasHour;
        hasMinute = input.hasMinute;
        hasSecond = input.hasSecond;
        hasMillis = input.hasMillis;
        useLocalZone = input.useLocalZone;
        hasOffset = input.hasOffset;
        negativeZeroOffset = input.negativeZeroOffset;
    }
}
