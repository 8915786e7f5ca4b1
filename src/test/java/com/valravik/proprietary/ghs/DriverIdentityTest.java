/*
 * Binds a host to the driver in-process and asks it for its name, its version and the devices it
 * handles. Each question goes through the host's binder calls, and the version call also makes the
 * driver log the version the host gave.
 */
package com.valravik.proprietary.ghs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.util.Log;

import com.valravik.manager.ProprietaryDriverPhdInfo;

import host.HostExample;

import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DriverIdentityTest {

  @Test
  public void bindAndAskForTheDriversIdentity() throws Exception {
    HostExample.Host host = new HostExample.Host();
    assertEquals(HostExample.HANDLER, host.driver.getInterfaceDescriptor());
    // queryLocalInterface gives back the driver object itself, so the binder is local.
    assertSame(host.driver, host.driver.queryLocalInterface(HostExample.HANDLER).asBinder());

    assertEquals("GHS devices", host.driverName());
    // The host's version 2.3 goes in and the driver's own 0.1 comes back.
    assertEquals("0.1", host.version("2.3"));
    assertTrue(ShadowLog.getLogsForTag(GhsDriverService.TAG).stream()
        .anyMatch(log -> log.type == Log.INFO && log.msg.endsWith("version is 2.3")));

    // One entry: the service UUID with a single code and mode 1.
    List<ProprietaryDriverPhdInfo> info = host.driverInfo();
    assertEquals(1, info.size());
    assertEquals(UUID.fromString("0000F990-0000-1000-8000-00805F9B34FB"), info.get(0).serviceUuid.getUuid());
    assertEquals(List.of(528457L), info.get(0).codes);
    assertEquals(1, info.get(0).mode);

    // Transaction code 2 leaves its reply's position at its size, so no data is left unread in it.
    Parcel cleared = host.call(2, HostExample.Host.data());
    assertEquals(cleared.dataSize(), cleared.dataPosition());
  }
}
