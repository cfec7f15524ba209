package com.alnolia.dorvelix.fidoclient.util;

import android.graphics.Bitmap;

/**
 * One row of the authenticator selector: icon, title and a second line.
 */
public class ListData {
    public Bitmap mIcon;
    public String mTitle;
    public String mDate;
}
