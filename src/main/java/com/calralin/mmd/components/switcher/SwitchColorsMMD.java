/*
 * Holds an immutable set of sixteen packed colour values for a switch, one per part (thumb, track,
 * border, icon) in each of four states: checked or unchecked, each enabled or disabled. The
 * constructor stores them unchanged, equals compares all sixteen field by field through
 * Color.equals_impl0, and hashCode folds all sixteen with a multiplier of 31, so two instances
 * with the same colours are interchangeable as keys.
 */
package com.calralin.mmd.components.switcher;

import androidx.activity.BackEventCompat$$ExternalSyntheticOutline0;
import androidx.compose.ui.graphics.Color;

public final class SwitchColorsMMD {
    /**
     * Enabled, checked state: the four parts are thumb, track, border and icon, and the same four
     * repeat in this order for each later state group.
     */
    public final long checkedThumbColor;
    public final long checkedTrackColor;
    public final long checkedBorderColor;
    public final long checkedIconColor;
    /**
     * Enabled, unchecked state, in the same part order.
     */
    public final long uncheckedThumbColor;
    public final long uncheckedTrackColor;
    public final long uncheckedBorderColor;
    public final long uncheckedIconColor;
    /**
     * Disabled, checked state.
     */
    public final long disabledCheckedThumbColor;
    public final long disabledCheckedTrackColor;
    public final long disabledCheckedBorderColor;
    public final long disabledCheckedIconColor;
    /**
     * Disabled, unchecked state.
     */
    public final long disabledUncheckedThumbColor;
    public final long disabledUncheckedTrackColor;
    public final long disabledUncheckedBorderColor;
    public final long disabledUncheckedIconColor;

    /**
     * Parameters map one to one onto the fields in declaration order; nothing is checked or
     * converted, so a caller that swaps two arguments of the same long type gets a wrong colour
     * with no error.
     */
    public SwitchColorsMMD(long checkedThumbColor, long checkedTrackColor, long checkedBorderColor, long checkedIconColor, long uncheckedThumbColor, long uncheckedTrackColor, long uncheckedBorderColor, long uncheckedIconColor, long disabledCheckedThumbColor, long disabledCheckedTrackColor, long disabledCheckedBorderColor, long disabledCheckedIconColor, long disabledUncheckedThumbColor, long disabledUncheckedTrackColor, long disabledUncheckedBorderColor, long disabledUncheckedIconColor) {
        this.checkedThumbColor = checkedThumbColor;
        this.checkedTrackColor = checkedTrackColor;
        this.checkedBorderColor = checkedBorderColor;
        this.checkedIconColor = checkedIconColor;
        this.uncheckedThumbColor = uncheckedThumbColor;
        this.uncheckedTrackColor = uncheckedTrackColor;
        this.uncheckedBorderColor = uncheckedBorderColor;
        this.uncheckedIconColor = uncheckedIconColor;
        this.disabledCheckedThumbColor = disabledCheckedThumbColor;
        this.disabledCheckedTrackColor = disabledCheckedTrackColor;
        this.disabledCheckedBorderColor = disabledCheckedBorderColor;
        this.disabledCheckedIconColor = disabledCheckedIconColor;
        this.disabledUncheckedThumbColor = disabledUncheckedThumbColor;
        this.disabledUncheckedTrackColor = disabledUncheckedTrackColor;
        this.disabledUncheckedBorderColor = disabledUncheckedBorderColor;
        this.disabledUncheckedIconColor = disabledUncheckedIconColor;
    }

    /**
     * Two instances are equal only when all sixteen colours match; the class is final, so the
     * instanceof test below is an exact type check.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // A null argument returns false here rather than throwing.
        if (obj == null || !(obj instanceof SwitchColorsMMD)) {
            return false;
        }
        SwitchColorsMMD switchColorsMMD = (SwitchColorsMMD) obj;
        // Fields are compared in declaration order and the || chain stops at the first mismatch;
        // any field added to the class must be added here and to hashCode, or equal objects could
        // hash differently.
        if (!Color.equals_impl0(this.checkedThumbColor, switchColorsMMD.checkedThumbColor) || !Color.equals_impl0(this.checkedTrackColor, switchColorsMMD.checkedTrackColor) || !Color.equals_impl0(this.checkedBorderColor, switchColorsMMD.checkedBorderColor) || !Color.equals_impl0(this.checkedIconColor, switchColorsMMD.checkedIconColor) || !Color.equals_impl0(this.uncheckedThumbColor, switchColorsMMD.uncheckedThumbColor) || !Color.equals_impl0(this.uncheckedTrackColor, switchColorsMMD.uncheckedTrackColor) || !Color.equals_impl0(this.uncheckedBorderColor, switchColorsMMD.uncheckedBorderColor) || !Color.equals_impl0(this.uncheckedIconColor, switchColorsMMD.uncheckedIconColor) || !Color.equals_impl0(this.disabledCheckedThumbColor, switchColorsMMD.disabledCheckedThumbColor) || !Color.equals_impl0(this.disabledCheckedTrackColor, switchColorsMMD.disabledCheckedTrackColor) || !Color.equals_impl0(this.disabledCheckedBorderColor, switchColorsMMD.disabledCheckedBorderColor) || !Color.equals_impl0(this.disabledCheckedIconColor, switchColorsMMD.disabledCheckedIconColor) || !Color.equals_impl0(this.disabledUncheckedThumbColor, switchColorsMMD.disabledUncheckedThumbColor) || !Color.equals_impl0(this.disabledUncheckedTrackColor, switchColorsMMD.disabledUncheckedTrackColor) || !Color.equals_impl0(this.disabledUncheckedBorderColor, switchColorsMMD.disabledUncheckedBorderColor) || !Color.equals_impl0(this.disabledUncheckedIconColor, switchColorsMMD.disabledUncheckedIconColor)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int i = Color.$r8$clinit;
        // The seed is Long.hashCode(checkedThumbColor) * 31; each nested call then takes the next
        // field in declaration order, the running value and 31, working outward until
        // disabledUncheckedIconColor's Long.hashCode is added last, so the nesting order must
        // match the field order.
        return Long.hashCode(this.disabledUncheckedIconColor) + BackEventCompat$$ExternalSyntheticOutline0.m(this.disabledUncheckedBorderColor, BackEventCompat$$ExternalSyntheticOutline0.m(this.disabledUncheckedTrackColor, BackEventCompat$$ExternalSyntheticOutline0.m(this.disabledUncheckedThumbColor, BackEventCompat$$ExternalSyntheticOutline0.m(this.disabledCheckedIconColor, BackEventCompat$$ExternalSyntheticOutline0.m(this.disabledCheckedBorderColor, BackEventCompat$$ExternalSyntheticOutline0.m(this.disabledCheckedTrackColor, BackEventCompat$$ExternalSyntheticOutline0.m(this.disabledCheckedThumbColor, BackEventCompat$$ExternalSyntheticOutline0.m(this.uncheckedIconColor, BackEventCompat$$ExternalSyntheticOutline0.m(this.uncheckedBorderColor, BackEventCompat$$ExternalSyntheticOutline0.m(this.uncheckedTrackColor, BackEventCompat$$ExternalSyntheticOutline0.m(this.uncheckedThumbColor, BackEventCompat$$ExternalSyntheticOutline0.m(this.checkedIconColor, BackEventCompat$$ExternalSyntheticOutline0.m(this.checkedBorderColor, BackEventCompat$$ExternalSyntheticOutline0.m(this.checkedTrackColor, Long.hashCode(this.checkedThumbColor) * 31, 31), 31), 31), 31), 31), 31), 31), 31), 31), 31), 31), 31), 31), 31);
    }
}
