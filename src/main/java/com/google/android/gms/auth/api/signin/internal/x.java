package com.google.android.gms.auth.api.signin.internal;

import android.os.Bundle;

final class x implements b.i.a.a_2.a_3 {
  final SignInHubActivity a;
  
  x(SignInHubActivity activity, w accessMarker) {
    this.a = activity;
  }
  
  /**
   * When the loader finishes, return the activity's s and t as its result, then close the
   * activity.
   */
  @Override
  public final void a(b.i.b.b_2 loader, Object result) {
    this.a.setResult(this.a.s, this.a.t);
    this.a.finish();
  }
  
  @Override
  public final b.i.b.b_2<Void> b(int id, Bundle args) {
    return new g(this.a, com.google.android.gms.common.api.f.b());
  }
  
  @Override
  public final void c(b.i.b.b_2 loader) {}
}
