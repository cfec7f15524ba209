/*
 * Shows license notices by filling two text views (tv1 and tv4) with HTML-formatted string
 * resources, rendered as styled text through Html.fromHtml.
 */
package com.alnolia.dorvelix.authenticator.common.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

public class LicenseActivity extends Activity {

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        int rId = getResources().getIdentifier( "activity_license", "layout", getPackageName() );
        setContentView( rId );

        int idTv1 = getResources().getIdentifier( "tv1", "id", getPackageName() );
        // Despite the variable name, this looks up the view with ID tv4, which receives the fourth
        // license string.
        int idTv2 = getResources().getIdentifier( "tv4", "id", getPackageName() );

        TextView tv1 = (TextView)findViewById(idTv1);
        TextView tv2 = (TextView)findViewById(idTv2);

        int idString1 = getResources().getIdentifier( "desc_license_information1", "string", getPackageName() );
        int idString2 = getResources().getIdentifier( "desc_license_information4", "string", getPackageName() );

        tv1.setText(Html.fromHtml(getString(idString1)));
        tv2.setText(Html.fromHtml(getString(idString2)));
    }

}
