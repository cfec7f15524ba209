/*
 * A dialog base that applies one font, loaded from assets under fonts/ with the file name taken
 * from the font_name string resource, to the text views of its window each time a layout is set.
 * The typeface is static, so a successful load serves every instance.
 */
package com.alnolia.dorvelix.authenticator.common.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class BaseDialog extends Dialog {

    Context		mContext;

    private static Typeface typeface;

    public BaseDialog( Context context, int theme ) {
        super( context, theme );

        this.mContext   = context;

    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // A failed load leaves the typeface null, so the next setContentView tries again and text
        // keeps the default font meanwhile.
        if( typeface == null ) {
            try {
                AssetManager assets = mContext.getAssets();
                typeface = Typeface.createFromAsset( assets, "fonts/" + mContext.getString( mContext.getResources().getIdentifier( "font_name","string",mContext.getPackageName() ) ) );
            } catch( Exception e ) {
                typeface = null;
            }
        }

        // Starting from the decor view reaches every view in the dialog window.
        setGlobalFont(getWindow().getDecorView());
    }

    private void setGlobalFont( View root ) {

        // Leaf views end the recursion, because only ViewGroups have children to walk.
        if( root == null || !(root instanceof ViewGroup) ) {
            return;
        }

        ViewGroup vg = (ViewGroup)root;
        int vCount = vg.getChildCount();

        for ( int i = 0; i < vCount; i++ ) {
            View v = vg.getChildAt( i );

            if( v instanceof TextView  && typeface != null ) {
                ( (TextView) v ).setTypeface( typeface );
            }

            if( v instanceof Button  && typeface != null ) {
                ( (Button) v ).setTypeface( typeface );
            }

            if( v instanceof EditText  && typeface != null ) {
                ( (EditText) v ).setTypeface( typeface );
            }

            setGlobalFont( v );
        }
    }
}
