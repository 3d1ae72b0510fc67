package cn.fensadex.woodcloud;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
