/*
 * Shared mutable limits, read and written as plain static fields with no synchronisation; the
 * private constructor keeps the class static-only.
 */
package com.mivorio.dev599241.app626400;

/**
 * The largest bitmap a hardware canvas can draw. MaxTextureSizeLinearLayout fills these on its
 * first hardware draw; until then they hold 2048, the minimum every GL device supports.
 */
public final class TextureLimits {
    public static int maximumWidth = 2048;
    public static int maximumHeight = 2048;

    private TextureLimits() {
    }
}
