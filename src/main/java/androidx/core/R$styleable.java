/*
 * Holds two public static int arrays of attribute ids; the arrays are mutable and shared, so
 * changing an element affects every reader.
 */
package androidx.core;

public abstract class R$styleable {
    public static final int[] FontFamily = new int[]{2130837506, 2130837507, 2130837508, 2130837509, 2130837510, 2130837511, 2130837512};
    public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130837505, 2130837513, 2130837514, 2130837515, 2130837520};
}
