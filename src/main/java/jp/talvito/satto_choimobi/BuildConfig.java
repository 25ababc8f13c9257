package jp.talvito.satto_choimobi;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
