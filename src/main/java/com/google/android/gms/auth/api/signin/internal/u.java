package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;
import android.os.Binder;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public final class u extends p {
  private final Context a;
  
  public u(Context context) {
    this.a = context;
  }
  
  /**
   * Throws SecurityException unless com.google.android.gms.common.util.h.a accepts the binder
   * calling UID. Both public entry points run this before doing anything else.
   */
  private final void h() {
    if (com.google.android.gms.common.util.h.a(this.a, Binder.getCallingUid()))
      return; 
    int i = Binder.getCallingUid();
    StringBuilder stringBuilder = new StringBuilder(52);
    stringBuilder.append("Calling UID ");
    stringBuilder.append(i);
    stringBuilder.append(" is not Google Play services.");
    throw new SecurityException(stringBuilder.toString());
  }
  
  @Override
  public final void Q() {
    h();
    c_2 storage = c_2.b(this.a);
    GoogleSignInAccount googleSignInAccount = storage.c();
    // GoogleSignInOptions.q is the default; the stored options are read only when an account is
    // stored.
    GoogleSignInOptions googleSignInOptions = GoogleSignInOptions.q;
    if (googleSignInAccount != null)
      googleSignInOptions = storage.d(); 
    com.google.android.gms.auth.api.signin.b_2 signInClient =
        com.google.android.gms.auth.api.signin.a_2.a(this.a, googleSignInOptions);
    // With a stored account only p() is called, otherwise only q().
    if (googleSignInAccount != null) {
      signInClient.p();
      return;
    } 
    signInClient.q();
  }
  
  @Override
  public final void z() {
    h();
    o.a(this.a).b();
  }
}
