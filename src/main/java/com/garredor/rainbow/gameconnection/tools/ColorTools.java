package com.garredor.rainbow.gameconnection.tools;

/**
 * the color tools servce for apllying some color alpha operations on color
 */
public class ColorTools {

    /**
     * returns the resulting color int with the alpha value applied
     * @param oldColor the original color with its own alpha value
     * @param newAlpha the new alpha value for the given old color
     * @return the new color int value with the alpha value applied
     */
    public static int changeAlphaOfColorByValue(int oldColor, byte newAlpha) {
        // The signed byte is sign-extended, but the shift pushes the extra bits out, so only its 8
        // bits become alpha; e.g. 0x80FF0000 with (byte)0x40 gives 0x40FF0000.
        return (oldColor & 0xFFFFFF) | (newAlpha << 24);
    }

    /**
     * returns the resulting color int with the alpha value factor applied according to the
     * already present alpha in the original color int.
     * (i.e. pass 0 to make the color invisible or 1 to make the color opaque)
     * @param oldColor the original color
     * @param alphaFactor the factor by which the color should keep its alpha-value
     * @return the new color value with the alpha value factor applied
     */
    public static int changeAlphaOfColorByFactor(int oldColor, float alphaFactor) {
        // Sets alpha to factor*255 and ignores the old alpha; e.g. 0.5 gives 127 (0x7F), and 1
        // gives 255, which is byte -1 and alpha 0xFF.
        return changeAlphaOfColorByValue(oldColor, (byte)(alphaFactor * 255f));
    }

}
