package com.google.android.play.corecommon;

/** Wrapper for generated class. */
public final class R {
  private R() {}

  /** Wrapper for generated class. */
  public static final class style {
    public static int Theme_PlayCore_Transparent = 2131820933;

    private style() {}
  }
}
