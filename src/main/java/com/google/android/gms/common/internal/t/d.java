package com.google.android.gms.common.internal.t;

import android.content.Context;

import com.google.android.gms.common.api.internal.m;
import com.google.android.gms.common.api.internal.q;
import com.google.android.gms.common.internal.u;
import com.google.android.gms.common.internal.v;

/**
 * Client for "ClientTelemetry.API", built from the static key k and builder l.
 */
public final class d extends com.google.android.gms.common.api.e<com.google.android.gms.common.api.a_2.d.c_2>
    implements v {
  private static final com.google.android.gms.common.api.a_2.g<e> k =
      new com.google.android.gms.common.api.a_2.g<>();
  
  private static final com.google.android.gms.common.api.a_2<com.google.android.gms.common.api.a_2.d.c_2> m;
  
  private static final com.google.android.gms.common.api.a_2.a_3<e, com.google.android.gms.common.api.a_2.d.c_2> l =
      new f();
  
  static {
    // m must be built after k and l; static initialisers run in textual order, so moving this
    // above them would pass nulls.
    m = new com.google.android.gms.common.api.a_2<>("ClientTelemetry.API", l, k);
  }
  
  public d(Context context) {
    super(context, m, com.google.android.gms.common.api.a_2.d.b, com.google.android.gms.common.api.e.a_2.c);
  }
  
  @Override
  public final c.b.a.a.g.d<Void> d(u data) {
    q.a_2 builder = q.a();
    builder.d(c.b.a.a.d.c.d.a);
    builder.c(false);
    // Sends data over the service interface, then completes the task with null, because the result
    // type is Void.
    builder.b((m<e, c.b.a.a.g.e>) (client, taskSource) -> {
      client.A().d(data);
      taskSource.c(null);
    });
    return c(builder.a());
  }
}
