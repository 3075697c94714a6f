/*
 * Maps integer ad-size codes to the width and height named in each constant, and picks a code for
 * the current screen from Device.device_width. Each getFix method starts from the smallest size in
 * its group and moves up to each larger size whose width still fits. It returns the widest fitting
 * size, or the smallest one when none fits.
 */
package com.tormevex.video;

public final class AdSize {

    /**
     * Neither getter handles this code, so it yields a width and height of 0.
     */
    static final int Size_NA = -1;

    static public final int Size_320X50 = 1;

    static public final int Size_480X75 = 2;

    static public final int Size_640X100 = 3;

    static public final int Size_728X90 = 4;

    static public final int Size_960X150 = 5;

    static public final int Size_300X300 = 6;

    static public final int Size_600X600 = 7;

    static public final int Size_960X640 = 8;

    static public final int Size_1024X768 = 9;

    /**
     * Returns 0 for any code outside 1 to 9, including Size_NA.
     */
    static final public int getAdHeight(int adSize) {

        switch (adSize) {
            case Size_320X50:
                return 50;
            case Size_480X75:
                return 75;
            case Size_640X100:
                return 100;
            case Size_728X90:
                return 90;
            case Size_960X150:
                return 150;
            case Size_300X300:
                return 300;
            case Size_600X600:
                return 600;
            case Size_960X640:
                return 640;
            case Size_1024X768:
                return 768;
        }
        return 0;
    }

    static final public int getAdWidth(int adSize) {

        switch (adSize) {
            case Size_320X50:
                return 320;
            case Size_480X75:
                return 480;
            case Size_640X100:
                return 640;
            case Size_728X90:
                return 728;
            case Size_960X150:
                return 960;
            case Size_300X300:
                return 300;
            case Size_600X600:
                return 600;
            case Size_960X640:
                return 960;
            case Size_1024X768:
                return 1024;
        }
        return 0;
    }

    /**
     * 修正为最合适的尺寸
     */
    final public static int getFixInterstitial() {
        // Falls back to 300X300 even when the width is under 300. With a width of 720, temp is
        // 120, so 600X600 is chosen; with 480, temp is -120 and 300X300 stays.
        int adSize = Size_300X300;
        int detal = Device.device_width - 300;
        int temp = 0;
        temp = Device.device_width - 600;
        if (temp >= 0) {
            if (detal > temp) {
                adSize = Size_600X600;
                detal = temp;
            }
        }
        return adSize;
    }

    final public static int getFixSplash() {
        // Only a width of at least 1024 switches to 1024X768; anything narrower keeps 960X640.
        int adSize = Size_960X640;
        int detal = Device.device_width - 960;
        int temp = 0;
        temp = Device.device_width - 1024;
        if (temp >= 0) {
            if (detal > temp) {
                adSize = Size_1024X768;
                detal = temp;
            }
        }
        return adSize;
    }

    /**
     * 修正为最合适的尺寸
     */
    final public static int getFixAdBanner() {
        // Each later step overrides the earlier one whenever its width fits, because detal is
        // always larger than a new non-negative temp. With a width of 800, the 480, 640 and 728
        // steps fit and 960 does not, so 728X90 is returned.
        int adSize = Size_320X50;
        int detal = Device.device_width - 320;
        int temp = 0;
        temp = Device.device_width - 480;
        if (temp >= 0) {
            if (detal > temp) {
                adSize = Size_480X75;
                detal = temp;
            }
        }

        temp = Device.device_width - 640;
        if (temp >= 0) {
            if (detal > temp) {
                adSize = Size_640X100;
                detal = temp;
            }
        }

        temp = Device.device_width - 728;
        if (temp >= 0) {
            if (detal > temp) {
                adSize = Size_728X90;
                detal = temp;
            }
        }

        temp = Device.device_width - 960;
        if (temp >= 0) {
            if (detal > temp) {
                adSize = Size_960X150;
                detal = temp;
            }
        }

        return adSize;
    }
}
