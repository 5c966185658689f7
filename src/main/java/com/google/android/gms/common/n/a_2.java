package com.google.android.gms.common.n;

import android.util.Log;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.internal.i;

import java.util.Locale;

public class a_2 {
  private final String b;
  
  private final String a;
  
  private final int c;
  
  public a_2(@RecentlyNonNull String tag, @RecentlyNonNull String... categories) {
    // With no categories the prefix is empty, so messages are logged unchanged.
    this(tag, categories.length == 0 ? "" : buildPrefix(categories));
  }
  
  // Builds "[first,second] " from the given categories
  private static String buildPrefix(String... categories) {
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append('[');
    for (String category : categories) {
      // A length above 1 means a category follows '[', so commas fall only between categories. For
      // example ("a", "b") gives "[a,b] ". An empty first category adds no comma.
      if (stringBuilder.length() > 1)
        stringBuilder.append(","); 
      stringBuilder.append(category);
    } 
    stringBuilder.append(']');
    stringBuilder.append(' ');
    return stringBuilder.toString();
  }
  
  public void a(@RecentlyNonNull String format, Object... args) {
    // Formatting happens only when DEBUG (3) is loggable, so disabled debug calls cost no
    // String.format.
    if (!d(3))
      return; 
    Log.d(this.a, c(format, args));
  }
  
  public void b(@RecentlyNonNull String format, Object... args) {
    // Errors are always logged, with no level check.
    Log.e(this.a, c(format, args));
  }
  
  @RecentlyNonNull
  protected String c(@RecentlyNonNull String format, Object... args) {
    // Without args the format string is logged literally, so a '%' in it does not throw.
    if (args != null && args.length > 0)
      format = String.format(Locale.US, format, args); 
    return this.b.concat(format);
  }
  
  public boolean d(int level) {
    return (this.c <= level);
  }
  
  private a_2(String tag, String prefix) {
    this.b = prefix;
    this.a = tag;
    new i(tag);
    // lowest priority from VERBOSE (2) to ASSERT (7) that is loggable for this tag
    int level;
    // If no level is loggable, the loop ends at 8, so d() is false for every standard level.
    for (level = 2; 7 >= level && 
      !Log.isLoggable(this.a, level); level++);
    this.c = level;
  }
}
