package com.pritevo.neteye;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
