/*
 * A Dialog subclass that applies one custom font to the text views in its window each time a
 * layout resource is set. The font file name comes from a string resource called font_name, found
 * by name in the app's package and loaded from the assets fonts folder. The loaded Typeface is
 * held in a static field shared by every instance.
 */
package com.alnolia.dorvelix.lib_fingerauth;

import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class BaseActivity extends Dialog {

    Context mContext;
    /**
     * Stays null while loading has failed or not yet run, and then views keep their default font.
     */
    private static Typeface typeface = null;

    public BaseActivity(Context context, int theme) {
        super(context, theme);
        this.mContext = context;
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);

        // Loading is tried only while nothing is cached, so a failed load is tried again on the
        // next setContentView call.
        if( typeface == null )
        {
            try {
                AssetManager assets = mContext.getAssets();
                typeface = Typeface.createFromAsset(assets,"fonts/" + mContext.getString(mContext.getResources().getIdentifier( "font_name", "string", mContext.getPackageName()) ) );
            } catch (Exception E) {
                // If font_name is not defined, getIdentifier returns 0 and getString throws; that
                // case and a missing asset both end here, leaving the default fonts.
                typeface = null;
            }
        }

        // This runs after super.setContentView so the inflated views are already in the decor view
        // tree.
        setGlobalFont(this.getWindow().getDecorView());
    }

    private void setGlobalFont(View view) {
        if(view != null && view instanceof ViewGroup) {
            ViewGroup viewTree = (ViewGroup) view;
            for(int i = 0; i < viewTree.getChildCount(); i++) {
                View child = viewTree.getChildAt(i);
                if(child instanceof TextView) {
                    if( typeface != null ) ((TextView)child).setTypeface(typeface);
                }
                if(child instanceof Button) {
                    if( typeface != null ) ((Button)child).setTypeface(typeface);
                }
                if(child instanceof EditText) {
                    if( typeface != null ) ((EditText)child).setTypeface(typeface);
                }
                // Recurses into every child, so text views nested at any depth get the font; a
                // view that is not a ViewGroup ends the recursion.
                setGlobalFont(child);
            }
        }
    }
}
