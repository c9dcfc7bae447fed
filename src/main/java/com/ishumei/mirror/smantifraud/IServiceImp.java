/*
 * Bound service that recomputes magiskMount from SMSDK.ma() on each bind and returns one shared
 * stub that reads it.
 */
package com.ishumei.mirror.smantifraud;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ishumei.mirror.dfp.SMSDK;

public class IServiceImp
  extends Service
{
  private final IService.Stub binder = new IServiceImp$1(this);
  boolean magiskMount;
  
  public IBinder onBind(Intent paramIntent)
  {
    magiskMount = SMSDK.ma();
    return binder;
  }
}
