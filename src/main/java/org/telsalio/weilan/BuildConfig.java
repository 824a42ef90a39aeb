package org.telsalio.weilan;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
