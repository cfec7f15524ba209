/*
 * Runs CMP certificate issuance on an AsyncTask and reports the outcome to a CmpTaskCallback.
 * doInBackground opens the connection, fetches the issuer certificate with a General command, then
 * runs an Initialization on that same connection with a CMPProcessListener attached. The listener
 * sends its map back through storeResult into the result field, which onPostExecute reads. Any
 * exception instead leaves only errorMessage set.
 */
package com.ellazo.kezc.cmp.util;

import android.content.Context;
import android.os.AsyncTask;

import com.sg.welleza.api.cmp.CMPConnection;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.cmp.cmd.General;
import com.sg.welleza.api.cmp.cmd.Initialization;
import com.sg.welleza.api.key.SGCertificate;

import java.io.IOException;
import java.util.Map;

public class CMPProcess extends AsyncTask<String, String, String> {
    private CmpTaskCallback callback;
    private UserInfo userInfo;
    CMPConnection connection;

    private String errorMessage = null;
    private Map result = null;

    public CMPProcess(Context context, UserInfo user, CMPConnection connection, CmpTaskCallback callback) {
        this.callback = callback;
        this.userInfo = user;
        this.connection = connection;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public String doInBackground(String... args) {
        try {
            connection.connect();

            Initialization initialization = new Initialization(userInfo);
            // requestIssuerCert reuses the connection opened above, so connect must come first.
            initialization.setIssuerCert(requestIssuerCert(userInfo));
            initialization.setKeyBackup(false);
            initialization.setConnection(connection);
            initialization.setListener(new CMPProcessListener(this));
            initialization.execute();
        } catch (CMPException e) {
            errorMessage = e.getMessage();
        } catch (IOException e) {
            errorMessage = e.getMessage();
        } catch (Exception e) {
            errorMessage = e.getMessage();
        } finally {
            // Runs whether Initialization succeeded or threw, so the connection is always released
            // here.
            connection.close();
        }

        return null;
    }

    @Override
    public void onPostExecute(String result) {
        super.onPostExecute(result);

        // Success depends only on whether the listener stored a map. If execute returns without
        // the listener firing and without throwing, onFailure receives a null message.
        if (this.result != null) {
            // A map without a "signCert" key passes null to onSuccess.
            callback.onSuccess(userInfo, (SGCertificate) this.result.get("signCert"));
        } else {
            callback.onFailure(errorMessage);
        }
    }

    //  Get CA Infomation
    private SGCertificate requestIssuerCert(UserInfo userInfo) throws CMPException {
        General command = new General(userInfo);
        command.setConnection(connection);
        command.execute();

        return command.getIssuerCert();
    }

    /**
     * It is static so the package-private listener can set the private result field. It returns
     * the same map it was given.
     */
    public static Map storeResult(CMPProcess inst, Map result) {
        inst.result = result;

        return result;
    }
}
