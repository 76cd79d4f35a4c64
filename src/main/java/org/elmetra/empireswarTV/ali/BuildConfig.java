package org.elmetra.empireswarTV.ali;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
