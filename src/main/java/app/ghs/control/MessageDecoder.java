package app.ghs.control;

import android.util.Log;

import com.valravik.intermediary.CompoundEntry;
import com.valravik.intermediary.EnumEntry;
import com.valravik.intermediary.MderFloat;
import com.valravik.intermediary.MetricIntermediary;
import com.valravik.intermediary.NumericEntry;
import com.valravik.intermediary.RtsaEntry;

import java.util.ArrayList;

/**
 * Decodes and converts between the BLE data that's received and data used within the app.
 */

public class MessageDecoder {

  public static final String TAG = MessageDecoder.class.getName();

  /**
   * Little-endian unsigned 32-bit read returned in a long so values above 0x7FFFFFFF stay
   * positive; e.g. bytes 01 00 00 80 give 0x80000001. Returns 0 when fewer than four bytes remain,
   * which a caller cannot tell from a real zero.
   */
  public static long readUint32(byte[] data, int offset) {

    if (offset + 4 > data.length) {
      Log.e(TAG, "Something is corrupted - there is less than 4 bytes in the byte array left. " +
          "Can't decode.");
      return 0;
    }
    long retval = 0;
    for (int i=0;i<4;++i) {
      retval <<=8;
      retval += (data[offset+3-i] & 0xFF);
    }
    return (retval);
  }

  /**
   * Builds an EnumEntry from three 16-bit values in the msmt and stores it in the metric.
   */

  public static int decodeEnum16(byte[] data, int offset, MetricIntermediary mLiveMetric) {
    if (offset + 6 > data.length) {
      Log.e(TAG, "Something is corrupted - there is less than 6 bytes in the byte array left. " +
          "Can't decode.");
      return offset;
    }
    // Each field is two little-endian bytes, so every value is in 0..65535.
    int theCode =   data[offset++] &0xFF;
    theCode += ((data[offset++] &0xFF) <<  8);  // cast to int -- which we will save to enum
    int unit  =   (data[offset++] &0xFF)  ;
    unit      +=  (data[offset++] &0xFF) <<  8;

    int metric  =  ((data[offset++] &0xFF) ) ;
    metric      +=  ((data[offset++] &0xFF) <<  8) ;

    mLiveMetric.withEnumEntry(new EnumEntry(theCode, false,
        unit, metric));
    return (offset) ;
  }

  /**
   * Builds an EnumEntry from three 32-bit values in the msmt and stores it in the metric.
   */

  public static int decodeEnum32(byte[] data, int offset, MetricIntermediary mLiveMetric) {
    if (offset + 12 > data.length) {
      Log.e(TAG, "Something is corrupted - there is less than 12 bytes in the byte array left. " +
          "Can't decode.");
      return offset;
    }
    // The int casts turn values above 0x7FFFFFFF negative.
    int theCode =   (int) readUint32(data,offset);
    offset+=4;
    int unit  =  (int) readUint32(data,offset);
    offset+=4;
    int metric = (int) readUint32(data,offset);
    offset += 4;
    mLiveMetric.withEnumEntry(new EnumEntry(theCode,true,
        unit, metric));
    return (offset) ;
  }

  /**
   * Converts a byte array into an int that holds the enum.
   * @param data
   * @param offset
   * @param mLiveMetric
   * @return new offset into array for location after the enum
   */

  public static int decodeSingleEnum(byte[] data, int offset, MetricIntermediary mLiveMetric) {
    if (offset < 0 || offset + 4 > data.length) {
      Log.e(TAG, "Something is corrupted - there is less than 4 bytes in the byte array left. " +
          "Can't decode.");
      return offset;
    }
    Log.d(TAG,"Code enum inputs: " + offset + " " + data[offset]+ " " +data[offset+1] + " "+ data[offset+2]
        + " "+ data[offset+3]);
    long theCode = readUint32(data,offset);
    offset += 4;
    mLiveMetric.withEnumEntry(new EnumEntry(theCode));
    Log.d(TAG,"Code enum out: " + theCode);
    return (offset);
  }

  /**
   * Converts a byte array into array of compound entries
   * @param data
   * @param offset
   * @param mLiveMetric
   * @param msglen - length of msg
   * @param shortform - true for 16bit data values, false for 32bit data values
   * @return new offset into array for end of data
   */

  public static int decodeCompound(byte[] data, int offset, MetricIntermediary mLiveMetric,
                                   int msglen, boolean shortform) {

    // Exponent handed to MderFloat: 3 for the 16-bit short form, 2 for the 32-bit form.
    int expmult = 2;
    if (shortform) {
      expmult = 3;
    }

    if (offset < 0 || offset + 3 > data.length) {
      Log.e(TAG, "Something is corrupted - there is less than 3 bytes in the byte array left. " +
          "Can't decode.");
      return offset;
    }

    int unitCode   = (data[offset++] &0xFF);
    unitCode      += (data[offset++] &0xFF) <<  8;

    // A single byte used as the count of entries that follow, 0..255.
    int entryCount = (data[offset++] &0xFF);
    // Adds 0x40000 to the 16-bit code; decodeNumeric and decodeRtsa apply the same offset to their
    // unit codes.
    unitCode      += 1L << 18;

    /* Check msg len, log if the entries go beyond the end of the msglen */

    // each entry is a 4-byte code plus a 2- or 4-byte value
    int mlen = 6;
    if (!shortform) {
      mlen = 8;
    }
    // Only logs the shortfall and keeps decoding; the per-entry bounds check below is what stops
    // reads past the array. E.g. entryCount=2 in short form needs msglen of at least 19.
    if ((msglen - 1) < (entryCount * mlen) + 6 ) {
      Log.e(TAG,"Incorrect message formatting; measurement length to small. Measurement " +
          "length is " +  msglen + " needed is " + (7 + (entryCount * mlen)));
    }

    for (int i=0; i< entryCount; i++) {
      // Entries decoded before this point stay in the metric; decoding stops at the first one that
      // does not fit.
      if (offset + mlen > data.length) {
        Log.e(TAG, "Compound entries go beyond the end of the data. Decoded " + i + " of " + entryCount);
        break;
      }
      long   entryCode = readUint32(data,offset);
      offset+=4;


      long numer      = 0;
      if (shortform) {
        numer   =   ((data[offset++] & 0xFF));
        numer += (((data[offset++] & 0xFF)) << 8);
      }
      else {
        numer = readUint32(data,offset);
        offset+= 4;
      }

      try {
        mLiveMetric.addCompoundEntry(new CompoundEntry(
            new MderFloat(numer, expmult),
            entryCode,
            unitCode));
      } catch (IllegalArgumentException e) {
        Log.e(TAG,"Bad data. Message: " + e.getMessage());
      }
    }
    return(offset);
  }

  /**
   * Converts a byte array into an RTSA entry
   * @param data
   * @param offset
   * @param mLiveMetric
   * @return new offset into array for end of data
   */

  public static int decodeRtsa(byte[] data, int offset, MetricIntermediary mLiveMetric) {
    final int SMALLSAMPLE = 1;
    final int MEDIUMSAMPLE = 2;
    final int LARGESAMPLE = 4;

    // 2 bytes unit code, 3 x 4 bytes period/scale/offset, 1 byte sample size, 2 bytes count
    if (offset < 0 || offset + 17 > data.length) {
      Log.e(TAG, "Something is corrupted - there is less than 17 bytes in the byte array left. " +
          "Can't decode.");
      return offset;
    }

    // same as compound: first 2 bytes are the unit code
    int   unitCode  =  data[offset++] &0xFF;
    // Shift first, then mask, so a negative byte cannot sign-extend into the upper bits.
    unitCode       +=  (data[offset++] << 8 & 0xFF00 ) ;
    unitCode       +=  1L << 18;

    long  period      = readUint32(data,offset);
    offset += 4;
    long scalefactor =  readUint32(data,offset);
    offset += 4;
    long offsetfactor = readUint32(data,offset);
    offset += 4;

    int sampleSize    = data[offset++] &0xFF;
    int noofsamples;
    noofsamples = data[offset] &0xFF;
    offset += 1;
    noofsamples += (0xFF00 &  (data[offset] << 8) );
    offset += 1;
    Log.d(TAG, "Parameters: "+ "scalefactor " + scalefactor + " offset "+ offsetfactor+ " period " +
        period + " sampleSize " +
        sampleSize+ " number of samples " + noofsamples + " unitCode " + unitCode);

    // Any other sample size skips this check and reads no samples, so the entry is built with an
    // empty list.
    if ((sampleSize == SMALLSAMPLE || sampleSize == MEDIUMSAMPLE || sampleSize == LARGESAMPLE)
        && offset + noofsamples * sampleSize > data.length) {
      Log.e(TAG, "RTSA samples go beyond the end of the data. Can't decode.");
      return offset;
    }

    ArrayList<Integer> rtsaData = new ArrayList<>();
    if (sampleSize == SMALLSAMPLE) {
      for (int i = 0; i < noofsamples; i++) {
        rtsaData.add(data[offset++] & 0xFF);
      }
    }
    if (sampleSize == MEDIUMSAMPLE) {
      for (int i = 0; i < noofsamples; i++) {
        int value = data[offset++] & 0xFF;
        // The high byte is not masked, so it sign-extends and medium samples come out signed
        // (-32768..32767), unlike the unsigned small and large cases.
        value += (data[offset] << 8) ;
        offset += 1;
        rtsaData.add(value);
      }
    }
    if (sampleSize == LARGESAMPLE) {
      for (int i = 0; i < noofsamples; i++) {
        // The cast makes 32-bit samples above 0x7FFFFFFF negative.
        int transf =   (int) readUint32(data,offset);
        offset += 4;
        rtsaData.add(transf);
      }
    }


    try {
      MderFloat scale = new MderFloat(scalefactor, 2);
      MderFloat offsetvalue = new MderFloat(offsetfactor, 2);
      MderFloat timeperiod = new MderFloat(period, 2);
      mLiveMetric.withRtsaEntry(new RtsaEntry(scale, offsetvalue,
          timeperiod, rtsaData, unitCode));

    } catch (IllegalArgumentException e) {
      Log.e(TAG,"IllegalArgumentException creating RTSA entry. Message: " + e.getMessage());
      Log.e(TAG,"Arguments: "+ "scalefactor " + scalefactor + " offset "+ offsetfactor+ " period " +
          period);
    }
    return(offset);
  }

  /**
   * Converts a byte array into a numeric entry
   * @param data
   * @param offset
   * @param mLiveMetric
   * @param shortformat - true denotes short format dataset
   * @return new offset into array for end of data
   */

  public static int decodeNumeric(byte[] data, int offset, MetricIntermediary mLiveMetric,
                                  boolean shortformat) {
    // Needs two bytes of unit code plus a 2-byte short or 4-byte long value.
    int needed = shortformat ? 4 : 6;
    if (offset < 0 || offset + needed > data.length) {
      Log.e(TAG, "Something is corrupted - there is less than " + needed +
          " bytes in the byte array left. Can't decode.");
      return offset;
    }
    // first 2 bytes are the unit code
    long unitCode   = (data[offset++] & 0xFF);
    unitCode      += ((long) (data[offset++] & 0xFF)) <<  8;
    unitCode      += 1L << 18;

    long  val = 0;
    int exponent = 2;
    if (shortformat) {
      exponent = 3;
      val  = (data[offset++] & 0xFF);
      val += ((data[offset++] & 0xFF) << 8);
    }
    else {
      val = readUint32(data,offset);
      offset+=4;
    }
    mLiveMetric.withNumericEntry(new NumericEntry(new MderFloat(val, exponent), unitCode));
    return(offset);
  }
}
