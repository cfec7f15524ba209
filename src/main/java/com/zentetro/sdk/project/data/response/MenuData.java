/*
 * Plain holder for one menu entry; the menu database reader fills only depth4Name, so screenNum
 * stays null in the entries it returns.
 */
package com.zentetro.sdk.project.data.response;

public class MenuData {
    public String getScreenNum() {
        return screenNum;
    }

    public void setScreenNum(String screenNum) {
        this.screenNum = screenNum;
    }

    String screenNum;

    public String getDepth4Name() {
        return depth4Name;
    }

    public void setDepth4Name(String depth4Name) {
        this.depth4Name = depth4Name;
    }

    String depth4Name;
}
