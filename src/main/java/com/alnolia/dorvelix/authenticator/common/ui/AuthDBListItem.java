/*
 * Holds one list row: an AAID or PIN user, a key ID, an app ID or PIN value, and the checkbox
 * selected flag.
 */
package com.alnolia.dorvelix.authenticator.common.ui;


public class AuthDBListItem {

    String AAID;
    String keyID;
    String appID;
    /**
     * Mirrors the row checkbox; the adapters set it on click, and the selected-delete handler
     * reads it.
     */
    boolean selected;

    public AuthDBListItem( String aaid, String keyID, String appID, boolean selected ) {
        super();
        this.AAID = aaid;
        this.keyID = keyID;
        this.appID = appID;
        this.selected = selected;
    }

    public String getAAID() {
        return AAID;
    }

    /**
     * Despite its name, this sets the AAID field.
     */
    public void setCode( String aaid ) {
        this.AAID = aaid;
    }

    public String getKeyID() {
        return keyID;
    }

    public void setkeyID( String keyID ) {
        this.keyID = keyID;
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID( String appID ) {
        this.appID = appID;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected( boolean selected ) {
        this.selected = selected;
    }

}
