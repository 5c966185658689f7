package com.google.android.gms.common.p;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.util.g;

public class a_2 {
  private final Context a;
  
  public a_2(@RecentlyNonNull Context context) {
    this.a = context;
  }
  
  @RecentlyNonNull
  public ApplicationInfo a(@RecentlyNonNull String packageName, int flags) throws PackageManager.NameNotFoundException {
    return this.a.getPackageManager().getApplicationInfo(packageName, flags);
  }
  
  @RecentlyNonNull
  public CharSequence b(@RecentlyNonNull String packageName) throws PackageManager.NameNotFoundException {
    // Looks up the application info with flags 0. An unknown package throws NameNotFoundException.
    return this.a.getPackageManager().getApplicationLabel(this.a.getPackageManager().getApplicationInfo(packageName, 0));
  }
  
  @RecentlyNonNull
  public PackageInfo c(@RecentlyNonNull String packageName, int flags) throws PackageManager.NameNotFoundException {
    return this.a.getPackageManager().getPackageInfo(packageName, flags);
  }
  
  /**
   * True only if packageName belongs to uid.
   */
  @TargetApi(19)
  public final boolean d(int uid, @RecentlyNonNull String packageName) {
    // When g.c() holds, AppOpsManager.checkPackage decides. Its SecurityException on mismatch
    // becomes false. A null manager throws NullPointerException, which is not caught.
    if (g.c()) {
      try {
        AppOpsManager appOpsManager = (AppOpsManager)this.a.getSystemService("appops");
        if (appOpsManager != null) {
          appOpsManager.checkPackage(uid, packageName);
          return true;
        } 
        throw new NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE) is null");
      } catch (SecurityException securityException) {
        return false;
      } 
    } 
    // Otherwise compare against the packages PackageManager lists for uid. A null name or an
    // unknown uid gives false.
    String[] arrayOfString = this.a.getPackageManager().getPackagesForUid(uid);
    if (packageName != null && arrayOfString != null)
      for (int i = 0; i < arrayOfString.length; i++) {
        if (packageName.equals(arrayOfString[i]))
          return true; 
      }  
    return false;
  }
}
