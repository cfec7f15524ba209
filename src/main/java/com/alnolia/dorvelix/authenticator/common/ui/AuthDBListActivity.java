/*
 * Shows records from the on-device registration stores behind a numeric code dialog. Entering
 * "1234" lists the ASM key registrations and wires the delete buttons, while "1111" lists the PIN
 * store's rows with no delete handlers attached. Both modes share the listView1 ListView, the
 * auth_db_list_item row layout and the title TextView. Row checkbox clicks update each item's
 * selected flag and the shared checkedNum counter, which the selected-delete button consumes and
 * resets. regNum holds the key count shown in the title, and every layout, view and string is
 * looked up by name with getIdentifier at runtime.
 */
package com.alnolia.dorvelix.authenticator.common.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.dorvelix.authenticator.common.asm.command.AuthenticatorInfo;
import com.alnolia.dorvelix.authenticator.common.asm.db.ASMAuthenticator;
import com.alnolia.dorvelix.authenticator.common.asm.db.ASMDBHelper;
import com.alnolia.dorvelix.authenticator.pin.local.PINDBHelper;
import com.alnolia.dorvelix.fidoclient.util.CustomLog;

import java.util.ArrayList;

public class AuthDBListActivity extends Activity {

    /**
     * Backs the ASM list; both delete handlers read its itemList and then replace it with a new
     * adapter built from what remains.
     */
    MyCustomAdapter dataAdapter = null;
    MyCustomAdapter2 dataAdapter2 = null;

    /**
     * Number of currently ticked checkboxes, raised and lowered by the row listeners in both
     * adapters; the selected-delete handler sizes its index array from it and then resets it to 0.
     */
    int checkedNum = 0;
    /**
     * Total key IDs loaded by displayListView and shown in the title; the delete handlers lower it
     * or set it back to 0.
     */
    int regNum = 0;
    /**
     * Activity reference that the inner adapter classes use to get the package name for resource
     * lookups.
     */
    Activity act = this;
    TextView titleTv;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        int rId = getResources().getIdentifier( "activity_auth_dblist", "layout", getPackageName() );
        setContentView( rId );
        // The list stays empty until the dialog is confirmed with a matching code.
        pwDialog();
    }

    /**
     * Adds one row per key ID of each authenticator, each carrying that authenticator's AAID and
     * app ID. For example, two authenticators with 2 and 3 key IDs give 5 rows and add 5 to
     * regNum. If getAllAuthenticators returns null, no adapter is set and the title is left as it
     * is.
     */
    private void displayListView() {
        ASMDBHelper asm = ASMDBHelper.getInstance( this );
        ASMAuthenticator[] asms = asm.getAllAuthenticators();
        if( asms == null ){
        	return;
        }
        
        int x = asms.length;// 전체 레지스터 응답 개수
        
        CustomLog.logSystem( "FIDO", "cnt : " + x );
        AuthenticatorInfo[] info = new AuthenticatorInfo[x];
        ArrayList<AuthDBListItem> Keys = new ArrayList<AuthDBListItem>();

        for( int i = 0; i < x; i++ ) {
            CustomLog.logSystem( "FIDO", "getKeyID[" + asms[i].getAAID() + "]= " + asm.getKeyIdsWithAAID(
                    asms[i].getAAID() ) + " appID : " + asm.getAppIDWithAAID( asms[i].getAAID() ) );

            // An authenticator whose key ID array is null adds no rows and nothing to regNum.
            if( asm.getKeyIdsWithAAID( asms[i].getAAID() ) != null ) {

                int regCnt = asm.getKeyIdsWithAAID( asms[i].getAAID() ).length;

                for( int j = 0; j < regCnt; j++ ) {
                    // Every row of one AAID gets the same app ID from getAppIDWithAAID, and all
                    // rows start unselected.
                    Keys.add( new AuthDBListItem( asms[i].getAAID(), asm.getKeyIdsWithAAID( asms[i].getAAID() )[j], asm.getAppIDWithAAID( asms[i].getAAID() ), false ) );
                    CustomLog.logSystem( "FIDO", "getKeyID[" + asms[i].getAAID() + "]= " + asm.getKeyIdsWithAAID(
                            asms[i].getAAID() )[j] + " appID : " + asm.getAppIDWithAAID( asms[i].getAAID() ) );
                }

                CustomLog.logSystem( "FIDO", "regCnt : " + regCnt );
                // Accumulates onto the field, which starts at 0 because this runs once per
                // activity.
                regNum += regCnt;
            }
        }

        //create an ArrayAdaptar from the Array List
        int rId = getResources().getIdentifier( "auth_db_list_item", "layout", getPackageName() );
        dataAdapter = new MyCustomAdapter( this, rId, Keys );
        ListView listView = (ListView)findViewById( getResources().getIdentifier( "listView1", "id", getPackageName() ) );

        //assign the adapter to ListView
        listView.setAdapter( dataAdapter );

        listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                AuthDBListItem asm = (AuthDBListItem)parent.getItemAtPosition( position );
            }
        } );

        titleTv = (TextView)findViewById( getResources().getIdentifier( "title", "id", getPackageName() ) );
        titleTv.setText( "등록된 Key ID : " + regNum );

    }

    /**
     * Reads three parallel arrays from PINDBHelper: the user at index i goes into the AAID slot
     * (the checkbox label), the key ID goes into the key slot, and the value goes into the app ID
     * slot. Index i of each array must describe the same entry, and the key and value arrays must
     * be at least as long as the user array.
     */
    private void displayListView2() {
        PINDBHelper pin = PINDBHelper.getInstance( this );
        // With no PIN users, the list gets no adapter and the title keeps its layout text.
        if( pin.getDBUser() == null ){
        	return;
        }
        CustomLog.logSystem( "FIDO", "getDBUser : " + pin.getDBUser()[0] + " " + pin.getDBUser().length );
        ArrayList<AuthDBListItem> Keys = new ArrayList<AuthDBListItem>();

        for( int i = 0; i < pin.getDBUser().length; i++ ) {
            Keys.add( new AuthDBListItem( pin.getDBUser()[i], pin.getDBKeyID()[i], pin.getDBValue()[i], false ) );
        }

        //create an ArrayAdaptar from the Array List
        int rId = getResources().getIdentifier( "auth_db_list_item", "layout", getPackageName() );
        // The second adapter is used so the second line is labelled as a value rather than an app
        // ID.
        dataAdapter2 = new MyCustomAdapter2( this, rId, Keys );
        ListView listView = (ListView)findViewById( getResources().getIdentifier( "listView1", "id", getPackageName() ) );

        //assign the adapter to ListView
        listView.setAdapter( dataAdapter2 );

        listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                AuthDBListItem asm = (AuthDBListItem)parent.getItemAtPosition( position );
            }
        } );

        titleTv = (TextView)findViewById( getResources().getIdentifier( "title", "id", getPackageName() ) );
        // The title counts PIN users, not key IDs, and regNum is not touched in this mode.
        titleTv.setText( "등록된 PIN : " + pin.getDBUser().length );

    }

    /**
     * Wires both delete buttons. It is called only after displayListView, because both handlers
     * dereference dataAdapter.
     */
    private void checkButtonClick() {
        Button allDeleted = (Button)findViewById( getResources().getIdentifier( "allDeleted", "id", getPackageName() ) );
        allDeleted.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                ASMDBHelper asm = ASMDBHelper.getInstance( AuthDBListActivity.this );
                // This is the adapter's private copy. The handler empties it and then builds the
                // replacement adapter from it.
                ArrayList<AuthDBListItem> Keys = dataAdapter.itemList;
                int size = Keys.size();
                
                for( int i = 0; i < size; i++ ) {
                    AuthDBListItem temp = Keys.get( i );
                    // Deletes by app ID and key ID. A failure only shows a short toast (duration 0
                    // is Toast.LENGTH_SHORT) and the loop goes on.
                    if( !asm.deleteASMRegisterInfo( temp.getAppID(), temp.getKeyID() ) )
                        Toast.makeText( getApplicationContext(), "삭제오류", 0 ).show();
                }

                // Removing index 0 size times empties the list, whether or not each delete
                // succeeded.
                for( int i = 0; i < size; i++ ) {
                    Keys.remove( 0 );
                }

                int rId = getResources().getIdentifier( "auth_db_list_item", "layout", act.getPackageName() );
                int id = getResources().getIdentifier( "listView1", "id", act.getPackageName() );

                // The fresh adapter over the empty list clears the ListView, since the old
                // adapter's base list still held the rows.
                dataAdapter = new MyCustomAdapter( getApplicationContext(), rId, Keys );
                ( (ListView)findViewById( id ) ).setAdapter( dataAdapter );
                titleTv = (TextView)AuthDBListActivity.this.findViewById( AuthDBListActivity.this.getResources().getIdentifier( "title", "id", act.getPackageName() ) );
                // The title now reads zero registrations.
                regNum = 0;
                titleTv.setText( "등록된 Key ID : " + regNum );
            }
        } );


        Button findDeleted = (Button)findViewById( getResources().getIdentifier( "findDeleted", "id", getPackageName() ) );
        findDeleted.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                ASMDBHelper asm = ASMDBHelper.getInstance( AuthDBListActivity.this );
                ArrayList<AuthDBListItem> Keys = dataAdapter.itemList;
                // Sized from the ticked count at click time. A ticked row is recorded only if its
                // database delete succeeds.
                int[] checkedIdx = new int[checkedNum];
                int length = Keys.size();
                int checkedIdxCount = 0;
                for( int i = 0; i < Keys.size(); i++ ) {
                    AuthDBListItem temp = Keys.get( i );
                    // Because of the short-circuit, unticked rows never reach the database. For
                    // example, with rows 0 to 4, rows 1 and 3 ticked and both deletes succeeding,
                    // checkedIdx becomes {1, 3} and the count becomes 2; the next loop removes
                    // index 3 first, then index 1.
                    if( ( temp.isSelected() ) && ( asm.deleteASMRegisterInfo( temp.getAppID(), temp.getKeyID() ) ) ) {
                        checkedIdx[checkedIdxCount] = i;
                        checkedIdxCount++;
                    }
                }

                // remove from the back so earlier indices stay valid
                for( int i = 0; i < checkedIdxCount; i++ ) {
                    Keys.remove( checkedIdx[checkedIdxCount - i - 1] );
                }

                int rId = getResources().getIdentifier( "auth_db_list_item", "layout", act.getPackageName() );
                int id = getResources().getIdentifier( "listView1", "id", act.getPackageName() );

                // Rows whose delete failed stay in the new adapter with their selected flag still
                // set.
                dataAdapter = new MyCustomAdapter( getApplicationContext(), rId, Keys );
                ( (ListView)findViewById( id ) ).setAdapter( dataAdapter );
                // Lowers the count by the number of ticked boxes, then clears the counter for the
                // next selection.
                regNum -= checkedNum;
                titleTv = (TextView)AuthDBListActivity.this.findViewById( AuthDBListActivity.this.getResources().getIdentifier( "title", "id", act.getPackageName() ) );
                titleTv.setText( "등록된 Key ID : " + regNum );
                checkedNum = 0;
            }
        } );
    }
    
    /**
     * Renders an item as its key ID, its app ID and a checkbox labelled with the AAID. getView
     * reads the itemList copy, while the count comes from the list handed to super, so both must
     * hold the same items for every position to exist.
     */
    public class MyCustomAdapter extends ArrayAdapter<AuthDBListItem> {

        private ArrayList<AuthDBListItem> itemList;

        public MyCustomAdapter( Context context, int textResourceId, ArrayList<AuthDBListItem> keyList ) {
            super( context, textResourceId, keyList );
            this.itemList = new ArrayList<AuthDBListItem>();
            this.itemList.addAll( keyList );
        }

        /**
         * Caches the three child views on the row through setTag, so recycled rows skip the
         * findViewById lookups.
         */
        public class ViewHolder {
            TextView code;
            TextView aaid;
            CheckBox name;

            private ViewHolder() {}
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {

            ViewHolder holder = null;

            // Only a newly inflated row gets its holder and its single checkbox listener; recycled
            // rows reuse both.
            if( convertView == null ) {
                LayoutInflater vi = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                int rId = getResources().getIdentifier( "auth_db_list_item", "layout", act.getPackageName() );
                convertView = vi.inflate( rId, null );

                holder = new ViewHolder();
                int idCode = getResources().getIdentifier( "code", "id", act.getPackageName() );
                holder.code = (TextView)convertView.findViewById( idCode );
                int idAaid = getResources().getIdentifier( "aaid", "id", act.getPackageName() );
                holder.aaid = (TextView)convertView.findViewById( idAaid );
                int idCheckBox = getResources().getIdentifier( "checkBox1", "id", act.getPackageName() );
                holder.name = (CheckBox)convertView.findViewById( idCheckBox );
                convertView.setTag( holder );

                // The item is read from the checkbox tag, which getView resets on every bind, so a
                // recycled row updates the item it currently shows.
                holder.name.setOnClickListener( new View.OnClickListener() {
                    public void onClick( View v ) {
                        CheckBox cb = (CheckBox)v;
                        AuthDBListItem country = (AuthDBListItem)cb.getTag();
                        country.setSelected( cb.isChecked() );
                        if( cb.isChecked() == true ) {
                            checkedNum++;
                        } else {
                            checkedNum--;
                        }

                        CustomLog.logSystem( "FIDO", "item : " + country.getKeyID() + "checked : " + checkedNum );

                    }
                } );
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            AuthDBListItem country = this.itemList.get( position );
            holder.code.setText( "Key ID : \n" + country.getKeyID() );
            holder.aaid.setText( "App ID : \n" + country.getAppID() );
            holder.name.setText( country.getAAID() );
            // setChecked does not fire the OnClickListener, so rebinding a row leaves checkedNum
            // unchanged.
            holder.name.setChecked( country.isSelected() );
            holder.name.setTag( country );

            return convertView;

        }
    }

    /**
     * Same as MyCustomAdapter except that the second line is labelled as a value, because PIN rows
     * keep the value in the app ID slot. Its checkbox clicks still change checkedNum, although no
     * button reads it in this mode.
     */
    public class MyCustomAdapter2 extends ArrayAdapter<AuthDBListItem> {

        private ArrayList<AuthDBListItem> itemList;

        public MyCustomAdapter2( Context context, int textResourceId, ArrayList<AuthDBListItem> keyList ) {
            super( context, textResourceId, keyList );
            this.itemList = new ArrayList<AuthDBListItem>();
            this.itemList.addAll( keyList );
        }

        public class ViewHolder {
            TextView code;
            TextView aaid;
            CheckBox name;

            private ViewHolder() {}
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {

            ViewHolder holder = null;

            if( convertView == null ) {
                LayoutInflater vi = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE );

                int rId = getResources().getIdentifier( "auth_db_list_item", "layout", act.getPackageName() );
                convertView = vi.inflate( rId, null );

                holder = new ViewHolder();
                int idCode = getResources().getIdentifier( "code", "id", act.getPackageName() );
                holder.code = (TextView)convertView.findViewById( idCode );
                int idAaid = getResources().getIdentifier( "aaid", "id", act.getPackageName() );
                holder.aaid = (TextView)convertView.findViewById( idAaid );
                int idCheckBox = getResources().getIdentifier( "checkBox1", "id", act.getPackageName() );
                holder.name = (CheckBox)convertView.findViewById( idCheckBox );
                convertView.setTag( holder );

                holder.name.setOnClickListener( new View.OnClickListener() {
                    public void onClick( View v ) {
                        CheckBox cb = (CheckBox)v;
                        AuthDBListItem country = (AuthDBListItem)cb.getTag();
                        country.setSelected( cb.isChecked() );
                        if( cb.isChecked() == true ) {
                            checkedNum++;
                        } else {
                            checkedNum--;
                        }

                        CustomLog.logSystem( "FIDO", "item : " + country.getKeyID() + "checked : " + checkedNum );
                    }
                } );
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            AuthDBListItem country = this.itemList.get( position );
            holder.code.setText( "Key ID : \n" + country.getKeyID() );
            holder.aaid.setText( "Value : \n" + country.getAppID() );
            holder.name.setText( country.getAAID() );
            holder.name.setChecked( country.isSelected() );
            holder.name.setTag( country );

            return convertView;

        }
    }

    /**
     * Builds a dialog for a code of at most four digits. A confirmed code picks the list mode.
     * Empty or unknown input shows a short toast and opens a new dialog, so the prompt repeats
     * until a code matches or the user cancels, which closes the activity.
     */
    private void pwDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setTitle( "비밀번호를 입력하세요" );
        final EditText password = new EditText( this );
        password.setInputType( InputType.TYPE_CLASS_NUMBER );
        password.setFilters( new InputFilter[]{new InputFilter.LengthFilter( 4 )} );
        password.setFocusable( true );
        password.requestFocus();
        // Forces the soft keypad up at once so the code can be typed without tapping the field.
        InputMethodManager mgr = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
        mgr.showSoftInput( password, InputMethodManager.SHOW_FORCED );
        builder.setView( password );
        // Back and outside touches cannot dismiss the dialog, so its two buttons are the only ways
        // out.
        builder.setCancelable( false );
        builder.setPositiveButton( "확인",
                new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int which ) {
                        String passwordString = password.getText().toString();
                        if( passwordString.equals( "1234" ) ) {
                            displayListView();
                            checkButtonClick();
                        } else if( passwordString.equals( "1111" ) ) {
                            displayListView2();
                        } else if( passwordString.length() == 0 ) {
                            Toast.makeText( AuthDBListActivity.this, "비밀번호를 입력하세요", 0 ).show();
                            // Each retry builds a new dialog, because the button click has already
                            // dismissed the current one.
                            pwDialog();
                        } else {
                            Toast.makeText( AuthDBListActivity.this, "비밀번호가 틀립니다", 0 ).show();
                            pwDialog();
                        }
                    }
                }
        );
        builder.setNegativeButton( "취소",
                new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int which ) {
                        finish();
                    }
                }
        );
        builder.show();
    }
}
