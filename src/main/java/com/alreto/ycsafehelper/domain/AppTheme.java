/*
 * Text size choice for the app theme, stored as one of three int constants.
 */
package com.alreto.ycsafehelper.domain;

import java.io.Serializable;

/**
 * App皮肤
 */
public class AppTheme implements Serializable {

    public static final int textSizeType_normal = 0x00;
    public static final int textSizeType_small = 0x01;
    public static final int textSizeType_large = 0x02;

    /**
     * Starts at textSizeType_normal, value 0.
     */
    public int textSizeType = textSizeType_normal;

}
