package com.google.android.gms.common.internal.t;

import android.os.IBinder;
import android.os.Parcel;

import c.b.a.a.d.c.c_2;

import com.google.android.gms.common.internal.u;

public final class a_2 extends c.b.a.a.d.c.b_2 implements b_2 {
  a_2(IBinder binder) {
    super(binder, "com.google.android.gms.common.internal.service.IClientTelemetryService");
  }
  
  /**
   * Writes data into the parcel and sends it as transaction code 1 on the IClientTelemetryService
   * binder.
   */
  @Override
  public final void d(u data) {
    Parcel parcel = e();
    c_2.c(parcel, data);
    k(1, parcel);
  }
}
