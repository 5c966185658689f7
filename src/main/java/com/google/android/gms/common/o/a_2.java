package com.google.android.gms.common.o;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.internal.p;
import com.google.android.gms.common.internal.v0;
import com.google.android.gms.common.util.b_2;

import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * Process-wide singleton that records bound ServiceConnections, so unbinding uses the same
 * instance that was bound.
 */
public class a_2 {
  private static final Object b = new Object();
  
  @Nullable
  private static volatile a_2 c = null;
  
  private ConcurrentHashMap<ServiceConnection, ServiceConnection> a = new ConcurrentHashMap<>();
  
  private a_2() {}
  
  @RecentlyNonNull
  public static a_2 a() {
    // Double-checked locking. c is volatile, so no thread sees a half-built instance.
    if (c == null)
      synchronized (b) {
        if (c == null)
          c = new a_2(); 
      }  
    p.h(c);
    return c;
  }
  
  @SuppressLint({"UntrackedBindService"})
  private final boolean d(Context context, String callerName, Intent intent, ServiceConnection connection, int flags, boolean flag) {
    ComponentName componentName = intent.getComponent();
    boolean stopped;
    // An intent without an explicit component skips the stopped-package check.
    if (componentName == null) {
      stopped = false;
    } else {
      stopped = b_2.a(context, componentName.getPackageName());
    } 
    if (stopped) {
      Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
      return false;
    } 
    // v0 connections are bound directly and never recorded in the map.
    if (!e(connection))
      return context.bindService(intent, connection, flags); 
    // The map keys by equals(). The warning fires only when an equal but distinct connection is
    // already registered; the first registration is kept.
    ServiceConnection serviceConnection = this.a.putIfAbsent(connection, connection);
    if (serviceConnection != null && connection != serviceConnection) {
      String message = String.format("Duplicate binding with the same ServiceConnection: %s, %s, %s.", new Object[] { connection, callerName, intent.getAction() });
      Log.w("ConnectionTracker", message);
    } 
    boolean bound;
    // The entry is removed if bindService throws or returns false, so the map holds only
    // connections that were bound.
    try {
      bound = context.bindService(intent, connection, flags);
    } catch (Throwable throwable) {
      this.a.remove(connection, connection);
      throw throwable;
    } 
    if (!bound)
      this.a.remove(connection, connection); 
    return bound;
  }
  
  private static boolean e(ServiceConnection connection) {
    return !(connection instanceof v0);
  }
  
  @SuppressLint({"UntrackedBindService"})
  public void b(@RecentlyNonNull Context context, @RecentlyNonNull ServiceConnection connection) {
    // Unbind the stored instance. The finally block drops the entry even if unbinding fails.
    if (e(connection) && this.a.containsKey(connection)) {
      try {
        ServiceConnection serviceConnection = this.a.get(connection);
        try {
          context.unbindService(serviceConnection);
        } catch (IllegalArgumentException | IllegalStateException | NoSuchElementException exception) {
          // already unbound
        } 
      } finally {
        this.a.remove(connection);
      } 
      return;
    } 
    // Untracked connections are unbound directly. Exceptions from an already unbound connection
    // are ignored.
    try {
      context.unbindService(connection);
    } catch (IllegalArgumentException | IllegalStateException | NoSuchElementException exception) {
      // already unbound
    } 
  }
  
  public final boolean c(@RecentlyNonNull Context context, @RecentlyNonNull String callerName, @RecentlyNonNull Intent intent, @RecentlyNonNull ServiceConnection connection, int flags) {
    return d(context, callerName, intent, connection, flags, true);
  }
}
