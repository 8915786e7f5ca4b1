package com.valravik.proprietary.ghs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import com.valravik.manager.ProprietaryDriverPhdInfo;

import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DriverIdentityTest {
  static final String TOKEN = "com.valravik.proprietary.handler.IProprietaryDeviceHandler";

  static Parcel call(IBinder binder, int code, Parcel data) throws Exception {
    Parcel reply = Parcel.obtain();
    assertTrue(binder.transact(code, data, reply, 0));
    reply.setDataPosition(0);
    reply.readException();
    return reply;
  }

  static Parcel token() {
    Parcel data = Parcel.obtain();
    data.writeInterfaceToken(TOKEN);
    return data;
  }

  @Test
  public void bindAndAskForTheDriversIdentity() throws Exception {
    IBinder binder = Robolectric.buildService(GhsDriverService.class).create().get().onBind(new Intent());

    assertEquals("GHS devices", call(binder, IBinder.FIRST_CALL_TRANSACTION, token()).readString());

    Parcel version = token();
    version.writeString("2.3");
    assertEquals("0.1", call(binder, IBinder.FIRST_CALL_TRANSACTION + 8, version).readString());

    List<ProprietaryDriverPhdInfo> info =
        call(binder, IBinder.FIRST_CALL_TRANSACTION + 1, token()).createTypedArrayList(ProprietaryDriverPhdInfo.CREATOR);
    assertEquals(1, info.size());
    assertEquals(UUID.fromString("0000F990-0000-1000-8000-00805F9B34FB"), info.get(0).serviceUuid.getUuid());
    assertEquals(List.of(528457L), info.get(0).codes);
    assertEquals(1, info.get(0).mode);

    Parcel cleared = call(binder, IBinder.FIRST_CALL_TRANSACTION + 2, token());
    assertEquals(cleared.dataSize(), cleared.dataPosition());
  }
}
