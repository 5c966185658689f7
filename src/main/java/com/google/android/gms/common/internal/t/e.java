package com.google.android.gms.common.internal.t;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.c_2;

public final class e extends com.google.android.gms.common.internal.g {
  public e(Context context, Looper looper, com.google.android.gms.common.internal.d settings,
      com.google.android.gms.common.api.internal.e callbacks, com.google.android.gms.common.api.internal.k listener) {
    super(context, looper, 270, settings, callbacks, listener);
  }
  
  @Override
  protected final IInterface r(IBinder binder) {
    // A null binder yields a null interface.
    if (binder == null)
      return null; 
    // Same process: use the local implementation directly. Otherwise wrap the binder in the a_2
    // proxy.
    IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
    return (iInterface instanceof com.google.android.gms.common.internal.t.b_2)
        ? (com.google.android.gms.common.internal.t.b_2)iInterface
        : new com.google.android.gms.common.internal.t.a_2(binder);
  }
  
  @Override
  public final c_2[] u() {
    return c.b.a.a.d.c.d.b;
  }
  
  @Override
  protected final String B() {
    // Must equal the descriptor used in r() and by the a_2 proxy. Otherwise queryLocalInterface
    // never finds the local implementation.
    return "com.google.android.gms.common.internal.service.IClientTelemetryService";
  }
  
  @Override
  protected final String C() {
    return "com.google.android.gms.common.telemetry.service.START";
  }
  
  @Override
  protected final boolean F() {
    return true;
  }
  
  @Override
  public final int p() {
    return 203390000;
  }
}
