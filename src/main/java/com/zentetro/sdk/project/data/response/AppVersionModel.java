/*
 * Response envelope: BaseModel fields plus an AppVersionResponse payload read through getBody.
 */
package com.zentetro.sdk.project.data.response;

import com.zentetro.sdk.data.response.BaseModel;

public class AppVersionModel extends BaseModel {
    private AppVersionResponse body;

    public AppVersionResponse getBody() {
        return body;
    }
}
