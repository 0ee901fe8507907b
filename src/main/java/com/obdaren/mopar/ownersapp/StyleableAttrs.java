/*
 * Gathers the custom views' styleable attribute arrays in one class. Each field points at the
 * matching R.styleable array, so a view can reach its array here without naming the resource
 * class.
 */
package com.obdaren.mopar.ownersapp;

import com.obdaren.vehicleinfo.ram.R;

/**
 * The styleable attribute arrays the custom views pass to obtainStyledAttributes. The views read
 * the values by index.
 */
public final class StyleableAttrs {

    public static final int[] BrandColorToggle = R.styleable.BrandColorToggle;
    public static final int[] CustomFont = R.styleable.CustomFont;
    public static final int[] Extensions = R.styleable.Extensions;
    public static final int[] IconButton = R.styleable.IconButton;
    public static final int[] Pressable = R.styleable.Pressable;
    public static final int[] SolidButton = R.styleable.SolidButton;
    public static final int[] SquaresLayout = R.styleable.SquaresLayout;
    public static final int[] WorkingProgressBar = R.styleable.WorkingProgressBar;

    /**
     * Private, so the holder is never instantiated and only its static fields are used.
     */
    private StyleableAttrs() {
    }
}
