/*
 * Receives a CMPProcess outcome: the user with its signing certificate, or an error message.
 */
package com.ellazo.kezc.cmp.util;

import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.key.SGCertificate;

public interface CmpTaskCallback {
    void onSuccess(UserInfo userInfo, SGCertificate certificate);
    void onFailure(String errorMessage);
}
