package com.dalronia.cloud;

import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSException;
import com.selvetra.ks.KSNative;
import com.dalronia.securedata.ProtectedData;
import com.seltavel.cloud.Client;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/***
 * 这个类展示了签署流程
 */
public class KSCertificateManagerExt {
    /**
     * One Client is shared by every signing call here; each call fetches its certificate through
     * it and then reports usage back through it.
     */
    public final Client client = new Client();
    /**
     * Searched by id on every call. If ids repeat, the last entry in list order is the one used.
     */
    public List<KSCertificateExt> certs = new ArrayList<>();
    /**
     * Shared by all calls and handed to the Client; it is read back afterwards to unwrap the key
     * and secret of the fetched certificate.
     */
    SecureDataImpl secureData = new SecureDataImpl();
    /**
     * 多次签名，koscom
     * @param certId 用户证书id
     * @param envelopedDataVec 被签名的数据
     * @param anonymousPassData 用户密码
     * @param signDataListener 签名回调
     * @param exceptionListener 异常同回调
     * */
    public void  koscomBriefMultiSign(String certId,
                                 final Vector<byte[]> envelopedDataVec,
                                ProtectedData anonymousPassData,
                                 BiConsumer<String, Vector<byte[]>> signDataListener,
                                 Consumer<Exception> exceptionListener)
    {
        // Holds only the items that signed. Skipped items leave no gap, so result index N need not
        // match input index N.
        final Vector<byte[]> resultVec = new Vector<byte[]>();

        // The scan does not stop at the first hit, so with duplicate ids the last match wins.
        boolean isFound = false;
        KSCertificateExt foundCert = null;
        for(KSCertificateExt cert : this.certs) {
            if ( cert.getId() != null && cert.getId().equals(certId) ) {
                isFound = true;
                foundCert = cert;
            }
        }
        // isFound and foundCert are always set together, so this just means the id is not in
        // certs. The password is wiped and -4002 is reported without contacting the Client.
        if( !isFound && foundCert == null ) {
            anonymousPassData.clear();
            runOnUiThread(() -> exceptionListener.accept(new KSException(-4002) ));
            return;
        }

        // The password bytes are copied out before the async fetch because the ProtectedData is
        // cleared as soon as the Client answers.
        final byte[] data;
        try {
            data = anonymousPassData.getData();
        } catch (KSException e) {
            anonymousPassData.clear();
            runOnUiThread(() -> exceptionListener.accept(e));
            return;
        }

        // This flag picks the endpoint: getCertificate for ordinary certificates,
        // getAcceptanceCert otherwise.
        boolean isAcceptanceCert = foundCert.isAcceptance();
        boolean finalIsAcceptanceCert = isAcceptanceCert;
        // Handles failures reported by the Client, so the password is wiped on the failure path of
        // the fetch as well as the success path.
        final Consumer<Exception> exceptionListener2 = e -> {
            anonymousPassData.clear();
            runOnUiThread(() -> exceptionListener.accept(e));
        };
        if( !isAcceptanceCert ) {
            client.getCertificate(new String[] { certId }, data, secureData,
                ( certs, banacertpassInputVerify ) ->
                {
                    // Cleared first so the password does not outlive the fetch, even when a later
                    // step fails.
                    anonymousPassData.clear();
                    // Only the first returned certificate is used, matching the single id that was
                    // requested.
                    byte[] privKey = decryptPriKey(
                            secureData.getData(certs[0].getKey()),
                            secureData.getData(certs[0].getSecret()));
                    // Without a key nothing can be signed. -1001 is reported, and neither
                    // signDataListener nor the bill trail is called.
                    if ( privKey == null) {
                        // 签名私钥解密失败
                        runOnUiThread(() -> exceptionListener.accept(new KSException(-1001)));
                        return;
                    }

                    // A parse failure is reported as -213 but signing still goes on; the parsed
                    // certificate is only read for its issuer organisation at the end.
                    KSCertificate ksCert;
                    try {
                        ksCert = new KSCertificate(certs[0].getCertificate(), "");
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(() -> exceptionListener.accept(new KSException(-213)));
                        ksCert = null;
                    }

                    // Each item is signed on its own. A null item or a native failure reports an
                    // error and moves on, so exceptionListener can fire several times before
                    // signDataListener does.
                    for (byte[] envelopedData : envelopedDataVec) {
                        if (envelopedData == null) {
                            runOnUiThread(() -> exceptionListener.accept(new KSException(-4001)));
                            continue;
                        }
                        // The output buffer is the input length plus 4096 bytes; a 200-byte item
                        // gets a 4296-byte buffer.
                        byte[] outBuffer = new byte[ envelopedData.length + 4096 ];
                        int nSize = KSNative.getInstance().KoscomBriefSign(outBuffer, // output
                                                                            envelopedData, // input
                                                                            certs[0].getCertificate(), //cert data
                                                                            privKey); // private key
                        // The native call returns the number of bytes written, or a negative value
                        // on failure.
                        if ( nSize < 0 ) {
                            // 本地签名失败
                            runOnUiThread(() -> exceptionListener.accept(new KSException(-1101)));
                            continue;
                        }
                        // Trims to the exact size: nSize 1500 in a 4296-byte buffer gives a
                        // 1500-byte result.
                        byte [] signedData = new byte[nSize];
                        System.arraycopy(outBuffer, 0, signedData, 0, nSize);
                        resultVec.add(signedData);
                    }

                    // Inside this branch the flag is false, so setBillTrail is the call taken. The
                    // count is envelopedDataVec.size(), which includes null and failed items: 3
                    // items with one null report 3 while resultVec holds 2. The outcome of the
                    // report is dropped by the empty callbacks.
                    if ( !finalIsAcceptanceCert ) {
                        client.setBillTrail(false, 0,
                                certId, envelopedDataVec.size(), () -> {}, (e) -> {}
                        );
                    }
                    else {
                        client.setBillTrailWithAcceptanceCert(false, 0,
                                certId, envelopedDataVec.size(), () -> {}, (e) -> {}
                        );
                    }
                    // The result is delivered after the bill trail request is issued, paired with
                    // the issuer organisation of the signing certificate.
                    String issuerOrg = ksCert.getIssuerOrg();
                    runOnUiThread(() -> signDataListener.accept(issuerOrg, resultVec));
                },
                    exceptionListener2
                );
        }
        else {
            // Same flow as the branch above, but the certificate comes from getAcceptanceCert.
            client.getAcceptanceCert(new String[] { certId }, data, secureData,
                    ( certs, banacertpassInputVerify ) ->
                    {
                        // Cleared before any signing step, as in the other branch.
                        anonymousPassData.clear();
                        byte[] privKey = decryptPriKey(
                                secureData.getData(certs[0].getKey()),
                                secureData.getData(certs[0].getSecret()));
                        if ( privKey == null) {
                            // 签名私钥解密失败
                            runOnUiThread(() -> exceptionListener.accept(new KSException(-1001)));
                            return;
                        }

                        KSCertificate ksCert;
                        try {
                            ksCert = new KSCertificate(certs[0].getCertificate(), "");
                        } catch (Exception e) {
                            e.printStackTrace();
                            runOnUiThread(() -> exceptionListener.accept(new KSException(-213)));
                            ksCert = null;
                        }

                        // Same per-item rules: null or failed items are reported and skipped, and
                        // the rest are collected in input order.
                        for (byte[] envelopedData : envelopedDataVec) {
                            if (envelopedData == null) {
                                runOnUiThread(() -> exceptionListener.accept(new KSException(-4001)));
                                continue;
                            }
                            byte[] outBuffer = new byte[ envelopedData.length + 4096 ];
                            int nSize = KSNative.getInstance().KoscomBriefSign(outBuffer, // output
                                                                                envelopedData, // input
                                                                                certs[0].getCertificate(), //cert data
                                                                                privKey); // private key
                            if ( nSize < 0 ) {
                                // 本地签名失败
                                runOnUiThread(() -> exceptionListener.accept(new KSException(-1101)));
                                continue;
                            }
                            byte [] signedData = new byte[nSize];
                            System.arraycopy(outBuffer, 0, signedData, 0, nSize);
                            resultVec.add(signedData);
                        }

                        // Inside this branch the flag is true, so setBillTrailWithAcceptanceCert
                        // is the call taken, with the full input count.
                        if ( !finalIsAcceptanceCert ) {
                            client.setBillTrail(false, 0,
                                    certId, envelopedDataVec.size(), () -> {}, (e) -> {}
                            );
                        }
                        else {
                            client.setBillTrailWithAcceptanceCert(false, 0,
                                    certId, envelopedDataVec.size(), () -> {}, (e) -> {}
                            );
                        }
                        String issuerOrg = ksCert.getIssuerOrg();
                        runOnUiThread(() -> signDataListener.accept(issuerOrg, resultVec));
                    },
                    exceptionListener2
            );
        }
    }

    /** CMS SignHash
     * @param certId 用户证书id
     * @param henvelopedData 被签名的数据
     * @param hEnvelopedSignedAttrs auth attribute
     * @param anonymousPassData 用户密码
     * @param signDataListener 签名回调
     * @param exceptionListener 异常同回调
     * */
    public void CMSSignHash(String certId,
                                   byte[] henvelopedData,
                                   byte[] hEnvelopedSignedAttrs,
                                   ProtectedData anonymousPassData,
                                   Consumer<byte[]> signDataListener,
                                   Consumer<Exception> exceptionListener)
    {
        // Same lookup as in koscomBriefMultiSign: the last matching id wins, and -4002 is reported
        // when none matches.
        boolean isFound = false;
        KSCertificateExt foundCert = null;
        for(KSCertificateExt cert : this.certs) {
            if ( cert.getId() != null && cert.getId().equals(certId) ) {
                isFound = true;
                foundCert = cert;
            }
        }
        if( !isFound && foundCert == null ) {
            anonymousPassData.clear();
            runOnUiThread(() -> exceptionListener.accept(new KSException(-4002) ));
            return;
        }

        // Copied before the async fetch because the ProtectedData is cleared when the Client
        // answers.
        final byte[] data;
        try {
            data = anonymousPassData.getData();
        } catch (KSException e) {
            anonymousPassData.clear();
            runOnUiThread(() -> exceptionListener.accept(e));
            return;
        }

        boolean isAcceptanceCert = foundCert.isAcceptance();
        boolean finalIsAcceptanceCert = isAcceptanceCert;
        // Wipes the password when the Client reports a failure instead of calling back with
        // certificates.
        final Consumer<Exception> exceptionListener2 = e -> {
            anonymousPassData.clear();
            runOnUiThread(() -> exceptionListener.accept(e));
        };
        if( !isAcceptanceCert ) {
            client.getCertificate(new String[] { certId }, data, secureData,
                    ( certs, banacertpassInputVerify ) ->
                    {
                        // The password is no longer needed once the certificate has arrived.
                        anonymousPassData.clear();

                        byte[] privKey = decryptPriKey(
                                secureData.getData(certs[0].getKey()),
                                secureData.getData(certs[0].getSecret()));
                        // -1001 ends the call here, with no signature and no bill trail.
                        if ( privKey == null) {
                            // 签名私钥解密失败
                            runOnUiThread(() -> exceptionListener.accept(new KSException(-1001)));
                            return;
                        }

                        // The buffer is sized from henvelopedData alone; hEnvelopedSignedAttrs
                        // gets no extra room beyond the 4096 bytes. A 32-byte hash gets a
                        // 4128-byte buffer.
                        byte[] outBuffer = new byte[ henvelopedData.length + 4096 ];
                        int nSize = KSNative.getInstance().CMSSignHash(outBuffer, // output
                                                                        henvelopedData, // input
                                                                        hEnvelopedSignedAttrs, // auth attribute
                                                                        certs[0].getCertificate(), //cert data
                                                                        privKey); // private key

                        // There is only one item, so a native failure ends the call with -1101 and
                        // no bill trail is sent.
                        if ( nSize < 0 ) {
                            // 本地签名失败
                            runOnUiThread(() -> exceptionListener.accept(new KSException(-1101)));
                            return;
                        }

                        byte [] signedData = new byte[nSize];
                        System.arraycopy(outBuffer, 0, signedData, 0, nSize);

                        // Success is delivered before the bill trail request. The count is always
                        // 1 for a single signature.
                        runOnUiThread(() -> signDataListener.accept(signedData));

                        // Inside this branch the flag is false, so setBillTrail is taken.
                        if ( !finalIsAcceptanceCert ) {
                            client.setBillTrail(false, 0,
                                    certId, 1, () -> {}, (e) -> {}
                            );
                        }
                        else {
                            client.setBillTrailWithAcceptanceCert(false, 0,
                                    certId, 1, () -> {}, (e) -> {}
                            );
                        }

                    }, exceptionListener2
            );
        }
        else {
            // Same flow with the certificate from getAcceptanceCert. The bill trail below goes
            // through setBillTrailWithAcceptanceCert.
            client.getAcceptanceCert(new String[] { certId }, data, secureData,
                    ( certs, banacertpassInputVerify ) ->
                    {
                        anonymousPassData.clear();

                        byte[] privKey = decryptPriKey(
                                secureData.getData(certs[0].getKey()),
                                secureData.getData(certs[0].getSecret()));
                        if ( privKey == null) {
                            // 签名私钥解密失败
                            runOnUiThread(() -> exceptionListener.accept(new KSException(-1001)));
                            return;
                        }

                        // Same sizing rule: input length plus 4096 bytes.
                        byte[] outBuffer = new byte[ henvelopedData.length + 4096 ];
                        int nSize = KSNative.getInstance().CMSSignHash(outBuffer, // output
                                                                        henvelopedData, // input
                                                                        hEnvelopedSignedAttrs, // auth attribute
                                                                        certs[0].getCertificate(), //cert data
                                                                        privKey); // private key

                        if ( nSize < 0 ) {
                            // 本地签名失败
                            runOnUiThread(() -> exceptionListener.accept(new KSException(-1101)));
                            return;
                        }

                        byte [] signedData = new byte[nSize];
                        System.arraycopy(outBuffer, 0, signedData, 0, nSize);

                        runOnUiThread(() -> signDataListener.accept(signedData));

                        if ( !finalIsAcceptanceCert ) {
                            client.setBillTrail(false, 0,
                                    certId, 1, () -> {}, (e) -> {}
                            );
                        }
                        else {
                            client.setBillTrailWithAcceptanceCert(false, 0,
                                    certId, 1, () -> {}, (e) -> {}
                            );
                        }

                    }, exceptionListener2
            );
        }

    }


    /**
     * @param certId 用户证书id
     * @param envelopedDataVec 被签名的数据
     * @param hEnvelopedSignedAttrs auth attribute
     * @param anonymousPassData 用户密码
     * @param signDataListener 签名回调
     * @param exceptionListener 异常同回调
     * */
    public void CMSMultiSignHash(String certId,
                                 final Vector<byte[]> envelopedDataVec,
                                 final byte[] hEnvelopedSignedAttrs,
                                 ProtectedData anonymousPassData,
                                 BiConsumer<String, Vector<byte[]>> signDataListener,
                                 Consumer<Exception> exceptionListener)
    {
        // Holds only the signed items, in input order, with skipped entries dropped.
        final Vector<byte[]> resultVec = new Vector<byte[]>();

        // Last matching id wins. No match gives -4002 before any network call.
        boolean isFound = false;
        KSCertificateExt foundCert = null;
        for(KSCertificateExt cert : this.certs) {
            if ( cert.getId() != null && cert.getId().equals(certId) ) {
                isFound = true;
                foundCert = cert;
            }
        }
        if( !isFound && foundCert == null ) {
            anonymousPassData.clear();
            runOnUiThread(() -> exceptionListener.accept(new KSException(-4002) ));
            return;
        }

        // Copied before the fetch; the ProtectedData is cleared in both Client callbacks.
        final byte[] data;
        try {
            data = anonymousPassData.getData();
        } catch (KSException e) {
            anonymousPassData.clear();
            runOnUiThread(() -> exceptionListener.accept(e));
            return;
        }

        boolean isAcceptanceCert = foundCert.isAcceptance();
        boolean finalIsAcceptanceCert = isAcceptanceCert;
        // Wipes the password when the Client reports a failure.
        final Consumer<Exception> exceptionListener2 = e -> {
            anonymousPassData.clear();
            runOnUiThread(() -> exceptionListener.accept(e));
        };
        if( !isAcceptanceCert ) {
            client.getCertificate(new String[] { certId }, data, secureData,
                    ( certs, banacertpassInputVerify ) ->
                    {
                        // Cleared as soon as the certificate arrives.
                        anonymousPassData.clear();
                        byte[] privKey = decryptPriKey(
                                secureData.getData(certs[0].getKey()),
                                secureData.getData(certs[0].getSecret()));
                        if ( privKey == null) {
                            // 签名私钥解密失败
                            runOnUiThread(() -> exceptionListener.accept(new KSException(-1001)));
                            return;
                        }

                        // A parse failure reports -213 and the items are still signed; the
                        // certificate is only read for its issuer organisation.
                        KSCertificate ksCert;
                        try {
                            ksCert = new KSCertificate(certs[0].getCertificate(), "");
                        } catch (Exception e) {
                            e.printStackTrace();
                            runOnUiThread(() -> exceptionListener.accept(new KSException(-213)));
                            ksCert = null;
                        }

                        // Every item is signed with the same hEnvelopedSignedAttrs. A null or
                        // failed item reports an error and is skipped.
                        for (byte[] envelopedData : envelopedDataVec) {
                            if (envelopedData == null) {
                                runOnUiThread(() -> exceptionListener.accept(new KSException(-4001)));
                                continue;
                            }
                            // The buffer is the item length plus 4096 bytes; only the first nSize
                            // bytes are kept.
                            byte[] outBuffer = new byte[ envelopedData.length + 4096 ];
                            int nSize = KSNative.getInstance().CMSSignHash(outBuffer, // output
                                                                            envelopedData, // input
                                                                            hEnvelopedSignedAttrs, // auth attribute
                                                                            certs[0].getCertificate(), //cert data
                                                                            privKey); // private key
                            if ( nSize < 0 ) {
                                // 本地签名失败
                                runOnUiThread(() -> exceptionListener.accept(new KSException(-1101)));
                                continue;
                            }
                            byte [] signedData = new byte[nSize];
                            System.arraycopy(outBuffer, 0, signedData, 0, nSize);
                            resultVec.add(signedData);
                        }

                        // Counts every entry of envelopedDataVec, including ones that were
                        // skipped.
                        if ( !finalIsAcceptanceCert ) {
                            client.setBillTrail(false, 0,
                                    certId, envelopedDataVec.size(), () -> {}, (e) -> {}
                            );
                        }
                        else {
                            client.setBillTrailWithAcceptanceCert(false, 0,
                                    certId, envelopedDataVec.size(), () -> {}, (e) -> {}
                            );
                        }
                        // Delivered once after the loop, even when some items failed.
                        String issuerOrg = ksCert.getIssuerOrg();
                        runOnUiThread(() -> signDataListener.accept(issuerOrg, resultVec));
                    }, exceptionListener2
            );
        }
        else {
            // Same flow with getAcceptanceCert; the bill trail goes through
            // setBillTrailWithAcceptanceCert.
            client.getAcceptanceCert(new String[] { certId }, data, secureData,
                    ( certs, banacertpassInputVerify ) ->
                    {
                        anonymousPassData.clear();
                        byte[] privKey = decryptPriKey(
                                secureData.getData(certs[0].getKey()),
                                secureData.getData(certs[0].getSecret()));
                        if ( privKey == null) {
                            // 签名私钥解密失败
                            runOnUiThread(() -> exceptionListener.accept(new KSException(-1001)));
                            return;
                        }

                        KSCertificate ksCert;
                        try {
                            ksCert = new KSCertificate(certs[0].getCertificate(), "");
                        } catch (Exception e) {
                            e.printStackTrace();
                            runOnUiThread(() -> exceptionListener.accept(new KSException(-213)));
                            ksCert = null;
                        }

                        for (byte[] envelopedData : envelopedDataVec) {
                            if (envelopedData == null) {
                                runOnUiThread(() -> exceptionListener.accept(new KSException(-4001)));
                                continue;
                            }
                            byte[] outBuffer = new byte[ envelopedData.length + 4096 ];
                            int nSize = KSNative.getInstance().CMSSignHash(outBuffer, // output
                                                                            envelopedData, // input
                                                                            hEnvelopedSignedAttrs, // auth attribute
                                                                            certs[0].getCertificate(), //cert data
                                                                            privKey); // private key
                            if ( nSize < 0 ) {
                                // 本地签名失败
                                runOnUiThread(() -> exceptionListener.accept(new KSException(-1101)));
                                continue;
                            }
                            byte [] signedData = new byte[nSize];
                            System.arraycopy(outBuffer, 0, signedData, 0, nSize);
                            resultVec.add(signedData);
                        }

                        if ( !finalIsAcceptanceCert ) {
                            client.setBillTrail(false, 0,
                                    certId, envelopedDataVec.size(), () -> {}, (e) -> {}
                            );
                        }
                        else {
                            client.setBillTrailWithAcceptanceCert(false, 0,
                                    certId, envelopedDataVec.size(), () -> {}, (e) -> {}
                            );
                        }
                        String issuerOrg = ksCert.getIssuerOrg();
                        runOnUiThread(() -> signDataListener.accept(issuerOrg, resultVec));
                    }, exceptionListener2
            );
        }
    }


    /**brief sign hash
     * @param certId 用户证书id
     * @param signedData 被签名的数据
     * @param anonymousPassData 用户密码
     * @param signDataListener 签名回调
     * @param exceptionListener 异常同回调
     * */
    public void briefSignHash(String certId,
                                     byte[] signedData,
                                     ProtectedData anonymousPassData,
                                     Consumer<byte[]> signDataListener,
                                     Consumer<Exception> exceptionListener)
    {
        // Last matching id wins. No match gives -4002 and wipes the password.
        boolean isFound = false;
        KSCertificateExt foundCert = null;
        for(KSCertificateExt cert : this.certs) {
            if ( cert.getId() != null && cert.getId().equals(certId) ) {
                isFound = true;
                foundCert = cert;
            }
        }
        if( !isFound && foundCert == null ) {
            anonymousPassData.clear();
            runOnUiThread(() -> exceptionListener.accept(new KSException(-4002) ));
            return;
        }
        // Copied before the async fetch; the ProtectedData is cleared when the Client answers.
        final byte[] data;
        try {
            data = anonymousPassData.getData();
        } catch (KSException e) {
            anonymousPassData.clear();
            runOnUiThread(() -> exceptionListener.accept(e));
            return;
        }
        boolean isAcceptanceCert = foundCert.isAcceptance();
        boolean finalIsAcceptanceCert = isAcceptanceCert;
        // Wipes the password when the Client reports a failure.
        final Consumer<Exception> exceptionListener2 = e -> {
            anonymousPassData.clear();
            runOnUiThread(() -> exceptionListener.accept(e));
        };

        if( !isAcceptanceCert ) {
            client.getCertificate(new String[] { certId }, data, secureData,
                    ( certs, banacertpassInputVerify ) ->
                    {
                        // The password is not kept past the fetch.
                        anonymousPassData.clear();
                        byte[] privKey = decryptPriKey(
                                secureData.getData(certs[0].getKey()),
                                secureData.getData(certs[0].getSecret()));
                        if ( privKey == null) {
                            // 签名私钥解密失败
                            runOnUiThread(() -> exceptionListener.accept(new KSException(-1001)));
                            return;
                        }
                        // Here signedData is the input; the result is returned as signature. The
                        // buffer is the input length plus 4096 bytes.
                        byte[] outBuffer = new byte[ signedData.length + 4096 ];
                        int nSize = KSNative.getInstance().BriefSignHash(outBuffer, // output
                                                                            signedData, // input
                                                                            certs[0].getCertificate(), //cert data
                                                                            privKey); // private key
                        // A single item, so a negative nSize ends the call with -1101 and no bill
                        // trail.
                        if ( nSize < 0 ) {
                            // 本地签名失败
                            runOnUiThread(() -> exceptionListener.accept(new KSException(-1101)));
                            return;
                        }
                        byte [] signature = new byte[nSize];
                        System.arraycopy(outBuffer, 0, signature, 0, nSize);
                        // Success is delivered first, and then the bill trail is sent with a count
                        // of 1.
                        runOnUiThread(() -> signDataListener.accept(signature));

                        if ( !finalIsAcceptanceCert ) {
                            client.setBillTrail(false, 0,
                                    certId, 1, () -> {}, (e) -> {}
                            );
                        }
                        else {
                            client.setBillTrailWithAcceptanceCert(false, 0,
                                    certId, 1, () -> {}, (e) -> {}
                            );
                        }
                    }, exceptionListener2
            );
        }
        else {
            // Same flow with the certificate from getAcceptanceCert.
            client.getAcceptanceCert(new String[] { certId }, data, secureData,
                    ( certs, banacertpassInputVerify ) ->
                    {
                        anonymousPassData.clear();
                        byte[] privKey = decryptPriKey(
                                secureData.getData(certs[0].getKey()),
                                secureData.getData(certs[0].getSecret()));
                        if ( privKey == null) {
                            // 签名私钥解密失败
                            runOnUiThread(() -> exceptionListener.accept(new KSException(-1001)));
                            return;
                        }
                        // Same sizing and trimming as the branch above.
                        byte[] outBuffer = new byte[ signedData.length + 4096 ];
                        int nSize = KSNative.getInstance().BriefSignHash(outBuffer, // output
                                                                            signedData, // input
                                                                            certs[0].getCertificate(), //cert data
                                                                            privKey); // private key
                        if ( nSize < 0 ) {
                            // 本地签名失败
                            runOnUiThread(() -> exceptionListener.accept(new KSException(-1101)));
                            return;
                        }
                        byte [] signature = new byte[nSize];
                        System.arraycopy(outBuffer, 0, signature, 0, nSize);
                        runOnUiThread(() -> signDataListener.accept(signature));

                        if ( !finalIsAcceptanceCert ) {
                            client.setBillTrail(false, 0,
                                    certId, 1, () -> {}, (e) -> {}
                            );
                        }
                        else {
                            client.setBillTrailWithAcceptanceCert(false, 0,
                                    certId, 1, () -> {}, (e) -> {}
                            );
                        }
                    }, exceptionListener2
            );
        }
    }

    /**
     * @param certId 用户证书id
     * @param envelopedDataVec 被签名的数据
     * @param anonymousPassData 用户密码
     * @param signDataListener 签名回调
     * @param exceptionListener 异常同回调
     * */
    public void briefMultiSignHash(String certId,
                                   final Vector<byte[]> envelopedDataVec,
                                   ProtectedData anonymousPassData,
                                   BiConsumer<String, Vector<byte[]>> signDataListener,
                                   Consumer<Exception> exceptionListener)
    {

        // Holds only the signed items, in input order, with skipped entries dropped.
        final Vector<byte[]> resultVec = new Vector<byte[]>();

        // Last matching id wins. No match gives -4002 before any Client call.
        boolean isFound = false;
        KSCertificateExt foundCert = null;
        for(KSCertificateExt cert : this.certs) {
            if ( cert.getId() != null && cert.getId().equals(certId) ) {
                isFound = true;
                foundCert = cert;
            }
        }
        if( !isFound && foundCert == null ) {
            anonymousPassData.clear();
            runOnUiThread(() -> exceptionListener.accept(new KSException(-4002) ));
            return;
        }

        // Copied before the fetch; the ProtectedData is cleared in both Client callbacks.
        final byte[] data;
        try {
            data = anonymousPassData.getData();
        } catch (KSException e) {
            anonymousPassData.clear();
            runOnUiThread(() -> exceptionListener.accept(e));
            return;
        }

        boolean isAcceptanceCert = foundCert.isAcceptance();
        boolean finalIsAcceptanceCert = isAcceptanceCert;
        // Wipes the password when the Client reports a failure.
        final Consumer<Exception> exceptionListener2 = e -> {
            anonymousPassData.clear();
            runOnUiThread(() -> exceptionListener.accept(e));
        };
        if( !isAcceptanceCert ) {
            client.getCertificate(new String[] { certId }, data, secureData,
                    ( certs, banacertpassInputVerify ) ->
                    {
                        // Cleared as soon as the certificate arrives.
                        anonymousPassData.clear();
                        byte[] privKey = decryptPriKey(
                                secureData.getData(certs[0].getKey()),
                                secureData.getData(certs[0].getSecret()));
                        if ( privKey == null) {
                            // 签名私钥解密失败
                            runOnUiThread(() -> exceptionListener.accept(new KSException(-1001)));
                            return;
                        }

                        // A parse failure reports -213 while the items are still signed; the
                        // certificate is only read for its issuer organisation.
                        KSCertificate ksCert;
                        try {
                            ksCert = new KSCertificate(certs[0].getCertificate(), "");
                        } catch (Exception e) {
                            e.printStackTrace();
                            runOnUiThread(() -> exceptionListener.accept(new KSException(-213)));
                            ksCert = null;
                        }

                        // Each item goes through BriefSignHash on its own. Null or failed items
                        // are reported and skipped.
                        for (byte[] envelopedData : envelopedDataVec) {
                            if (envelopedData == null) {
                                runOnUiThread(() -> exceptionListener.accept(new KSException(-4001)));
                                continue;
                            }
                            // A 64-byte item gets a 4160-byte buffer, which is trimmed to nSize
                            // after signing.
                            byte[] outBuffer = new byte[ envelopedData.length + 4096 ];
                            int nSize = KSNative.getInstance().BriefSignHash(outBuffer, // output
                                                                                envelopedData, // input
                                                                                certs[0].getCertificate(), //cert data
                                                                                privKey); // private key
                            if ( nSize < 0 ) {
                                // 本地签名失败
                                runOnUiThread(() -> exceptionListener.accept(new KSException(-1101)));
                                continue;
                            }
                            byte [] signedData = new byte[nSize];
                            System.arraycopy(outBuffer, 0, signedData, 0, nSize);
                            resultVec.add(signedData);
                        }

                        // Counts all input entries, not just the ones that signed.
                        if ( !finalIsAcceptanceCert ) {
                            client.setBillTrail(false, 0,
                                    certId, envelopedDataVec.size(), () -> {}, (e) -> {}
                            );
                        }
                        else {
                            client.setBillTrailWithAcceptanceCert(false, 0,
                                    certId, envelopedDataVec.size(), () -> {}, (e) -> {}
                            );
                        }
                        // Delivered once after the loop, with whatever was signed.
                        String issuerOrg = ksCert.getIssuerOrg();
                        runOnUiThread(() -> signDataListener.accept(issuerOrg, resultVec));
                    }, exceptionListener2
            );
        }
        else {
            // Same flow with getAcceptanceCert; the bill trail goes through
            // setBillTrailWithAcceptanceCert.
            client.getAcceptanceCert(new String[] { certId }, data, secureData,
                    ( certs, banacertpassInputVerify ) ->
                    {
                        anonymousPassData.clear();
                        byte[] privKey = decryptPriKey(
                                secureData.getData(certs[0].getKey()),
                                secureData.getData(certs[0].getSecret()));
                        if ( privKey == null) {
                            // 签名私钥解密失败
                            runOnUiThread(() -> exceptionListener.accept(new KSException(-1001)));
                            return;
                        }

                        KSCertificate ksCert;
                        try {
                            ksCert = new KSCertificate(certs[0].getCertificate(), "");
                        } catch (Exception e) {
                            e.printStackTrace();
                            runOnUiThread(() -> exceptionListener.accept(new KSException(-213)));
                            ksCert = null;
                        }

                        for (byte[] envelopedData : envelopedDataVec) {
                            if (envelopedData == null) {
                                runOnUiThread(() -> exceptionListener.accept(new KSException(-4001)));
                                continue;
                            }
                            byte[] outBuffer = new byte[ envelopedData.length + 4096 ];
                            int nSize = KSNative.getInstance().BriefSignHash(outBuffer, // output
                                                                                envelopedData, // input
                                                                                certs[0].getCertificate(), //cert data
                                                                                privKey); // private key
                            if ( nSize < 0 ) {
                                // 本地签名失败
                                runOnUiThread(() -> exceptionListener.accept(new KSException(-1101)));
                                continue;
                            }
                            byte [] signedData = new byte[nSize];
                            System.arraycopy(outBuffer, 0, signedData, 0, nSize);
                            resultVec.add(signedData);
                        }

                        if ( !finalIsAcceptanceCert ) {
                            client.setBillTrail(false, 0,
                                    certId, envelopedDataVec.size(), () -> {}, (e) -> {}
                            );
                        }
                        else {
                            client.setBillTrailWithAcceptanceCert(false, 0,
                                    certId, envelopedDataVec.size(), () -> {}, (e) -> {}
                            );
                        }
                        String issuerOrg = ksCert.getIssuerOrg();
                        runOnUiThread(() -> signDataListener.accept(issuerOrg, resultVec));
                    }, exceptionListener2
            );
        }
    }


    /**KoscomCMS  SignHash
     * @param certId 用户证书id
     * @param signedData 被签名的数据
     * @param hEnvelopedSignedAttrs auth attribute
     * @param anonymousPassData 用户密码
     * @param signDataListener 签名回调
     * @param exceptionListener 异常同回调
     * */
    public void koscomCMSSignHash(String certId,
                            byte[] signedData,
                            byte[] hEnvelopedSignedAttrs,
                            ProtectedData anonymousPassData,
                            Consumer<byte[]> signDataListener,
                            Consumer<Exception> exceptionListener)
    {
        // Last matching id wins. No match gives -4002 and wipes the password.
        boolean isFound = false;
        KSCertificateExt foundCert = null;
        for(KSCertificateExt cert : this.certs) {
            if ( cert.getId() != null && cert.getId().equals(certId) ) {
                isFound = true;
                foundCert = cert;
            }
        }
        if( !isFound && foundCert == null ) {
            anonymousPassData.clear();
            runOnUiThread(() -> exceptionListener.accept(new KSException(-4002) ));
            return;
        }

        // Copied before the async fetch; the ProtectedData is cleared when the Client answers.
        final byte[] data;
        try {
            data = anonymousPassData.getData();
        } catch (KSException e) {
            anonymousPassData.clear();
            runOnUiThread(() -> exceptionListener.accept(e));
            return;
        }

        boolean isAcceptanceCert = foundCert.isAcceptance();
        boolean finalIsAcceptanceCert = isAcceptanceCert;
        // Wipes the password when the Client reports a failure.
        final Consumer<Exception> exceptionListener2 = e -> {
            anonymousPassData.clear();
            runOnUiThread(() -> exceptionListener.accept(e));
        };
        if( !isAcceptanceCert ) {
            client.getCertificate(new String[] { certId }, data, secureData,
                    ( certs, banacertpassInputVerify ) ->
                    {
                        // The password is not kept past the fetch.
                        anonymousPassData.clear();

                        byte[] privKey = decryptPriKey(
                                secureData.getData(certs[0].getKey()),
                                secureData.getData(certs[0].getSecret()));
                        if ( privKey == null) {
                            // 签名私钥解密失败
                            runOnUiThread(() -> exceptionListener.accept(new KSException(-1001)));
                            return;
                        }

                        // Here signedData is the input for KoscomSignHash. The buffer is its
                        // length plus 4096 bytes; hEnvelopedSignedAttrs adds nothing to it.
                        byte[] outBuffer = new byte[ signedData.length + 4096 ];
                        int nSize = KSNative.getInstance().KoscomSignHash(outBuffer, // output
                                                                            signedData, // input
                                                                            hEnvelopedSignedAttrs, // auth attribute
                                                                            certs[0].getCertificate(), //cert data
                                                                            privKey); // private key

                        // A single item, so failure ends the call with -1101 and no bill trail.
                        if ( nSize < 0 ) {
                            // 本地签名失败
                            runOnUiThread(() -> exceptionListener.accept(new KSException(-1101)));
                            return;
                        }

                        byte [] signature = new byte[nSize];
                        System.arraycopy(outBuffer, 0, signature, 0, nSize);

                        // Success is delivered before the bill trail request, which counts 1.
                        runOnUiThread(() -> signDataListener.accept(signature));

                        if ( !finalIsAcceptanceCert ) {
                            client.setBillTrail(false, 0,
                                    certId, 1, () -> {}, (e) -> {}
                            );
                        }
                        else {
                            client.setBillTrailWithAcceptanceCert(false, 0,
                                    certId, 1, () -> {}, (e) -> {}
                            );
                        }

                    }, exceptionListener2
            );
        }
        else {
            // Same flow with the certificate from getAcceptanceCert.
            client.getAcceptanceCert(new String[] { certId }, data, secureData,
                    ( certs, banacertpassInputVerify ) ->
                    {
                        anonymousPassData.clear();

                        byte[] privKey = decryptPriKey(
                                secureData.getData(certs[0].getKey()),
                                secureData.getData(certs[0].getSecret()));
                        if ( privKey == null) {
                            // 签名私钥解密失败
                            runOnUiThread(() -> exceptionListener.accept(new KSException(-1001)));
                            return;
                        }

                        // Same sizing and trimming as the branch above.
                        byte[] outBuffer = new byte[ signedData.length + 4096 ];
                        int nSize = KSNative.getInstance().KoscomSignHash(outBuffer, // output
                                                                            signedData, // input
                                                                            hEnvelopedSignedAttrs, // auth attribute
                                                                            certs[0].getCertificate(), //cert data
                                                                            privKey); // private key

                        if ( nSize < 0 ) {
                            // 本地签名失败
                            runOnUiThread(() -> exceptionListener.accept(new KSException(-1101)));
                            return;
                        }

                        byte [] signature = new byte[nSize];
                        System.arraycopy(outBuffer, 0, signature, 0, nSize);

                        runOnUiThread(() -> signDataListener.accept(signature));
                        if ( !finalIsAcceptanceCert ) {
                            client.setBillTrail(false, 0,
                                    certId, 1, () -> {}, (e) -> {}
                            );
                        }
                        else {
                            client.setBillTrailWithAcceptanceCert(false, 0,
                                    certId, 1, () -> {}, (e) -> {}
                            );
                        }

                    }, exceptionListener2
            );
        }
    }


    /**KoscomCMSMultiSignHash
     * @param certId 用户证书id
     * @param envelopedDataVec 被签名的数据
     * @param hEnvelopedSignedAttrs auth attribute
     * @param anonymousPassData 用户密码
     * @param signDataListener 签名回调
     * @param exceptionListener 异常同回调
     * */
    public void koscomCMSMultiSignHash(String certId,
                                  final Vector<byte[]> envelopedDataVec,
                                  final byte[] hEnvelopedSignedAttrs,
                                  ProtectedData anonymousPassData,
                                  BiConsumer<String, Vector<byte[]>> signDataListener,
                                  Consumer<Exception> exceptionListener)
    {

        // Holds only the signed items, in input order, with skipped entries dropped.
        final Vector<byte[]> resultVec = new Vector<byte[]>();

        // Last matching id wins. No match gives -4002 before any Client call.
        boolean isFound = false;
        KSCertificateExt foundCert = null;
        for(KSCertificateExt cert : this.certs) {
            if ( cert.getId() != null && cert.getId().equals(certId) ) {
                isFound = true;
                foundCert = cert;
            }
        }
        if( !isFound && foundCert == null ) {
            anonymousPassData.clear();
            runOnUiThread(() -> exceptionListener.accept(new KSException(-4002) ));
            return;
        }

        // Copied before the fetch; the ProtectedData is cleared in both Client callbacks.
        final byte[] data;
        try {
            data = anonymousPassData.getData();
        } catch (KSException e) {
            anonymousPassData.clear();
            runOnUiThread(() -> exceptionListener.accept(e));
            return;
        }

        boolean isAcceptanceCert = foundCert.isAcceptance();
        boolean finalIsAcceptanceCert = isAcceptanceCert;
        // Wipes the password when the Client reports a failure.
        final Consumer<Exception> exceptionListener2 = e -> {
            anonymousPassData.clear();
            runOnUiThread(() -> exceptionListener.accept(e));
        };
        if( !isAcceptanceCert ) {
            client.getCertificate(new String[] { certId }, data, secureData,
                    ( certs, banacertpassInputVerify ) ->
                    {
                        // Cleared as soon as the certificate arrives.
                        anonymousPassData.clear();
                        byte[] privKey = decryptPriKey(
                                secureData.getData(certs[0].getKey()),
                                secureData.getData(certs[0].getSecret()));
                        if ( privKey == null) {
                            // 签名私钥解密失败
                            runOnUiThread(() -> exceptionListener.accept(new KSException(-1001)));
                            return;
                        }

                        // A parse failure reports -213 while the items are still signed; the
                        // certificate is only read for its issuer organisation.
                        KSCertificate ksCert;
                        try {
                            ksCert = new KSCertificate(certs[0].getCertificate(), "");
                        } catch (Exception e) {
                            e.printStackTrace();
                            runOnUiThread(() -> exceptionListener.accept(new KSException(-213)));
                            ksCert = null;
                        }

                        // Each item goes through KoscomSignHash with the same
                        // hEnvelopedSignedAttrs. Null or failed items are reported and skipped.
                        for (byte[] envelopedData : envelopedDataVec) {
                            if (envelopedData == null) {
                                runOnUiThread(() -> exceptionListener.accept(new KSException(-4001)));
                                continue;
                            }
                            // The buffer is the item length plus 4096 bytes; only the first nSize
                            // bytes are kept.
                            byte[] outBuffer = new byte[ envelopedData.length + 4096 ];
                            int nSize = KSNative.getInstance().KoscomSignHash(outBuffer, // output
                                                                                envelopedData, // input
                                                                                hEnvelopedSignedAttrs, // auth attribute
                                                                                certs[0].getCertificate(), //cert data
                                                                                privKey); // private key
                            if ( nSize < 0 ) {
                                // 本地签名失败
                                runOnUiThread(() -> exceptionListener.accept(new KSException(-1101)));
                                continue;
                            }
                            byte [] signedData = new byte[nSize];
                            System.arraycopy(outBuffer, 0, signedData, 0, nSize);
                            resultVec.add(signedData);
                        }

                        // Counts all input entries, including skipped ones.
                        if ( !finalIsAcceptanceCert ) {
                            client.setBillTrail(false, 0,
                                    certId, envelopedDataVec.size(), () -> {}, (e) -> {}
                            );
                        }
                        else {
                            client.setBillTrailWithAcceptanceCert(false, 0,
                                    certId, envelopedDataVec.size(), () -> {}, (e) -> {}
                            );
                        }
                        // Delivered once after the loop, with whatever was signed.
                        String issuerOrg = ksCert.getIssuerOrg();
                        runOnUiThread(() -> signDataListener.accept(issuerOrg, resultVec));
                    }, exceptionListener2
            );
        }
        else {
            // Same flow with getAcceptanceCert; the bill trail goes through
            // setBillTrailWithAcceptanceCert.
            client.getAcceptanceCert(new String[] { certId }, data, secureData,
                    ( certs, banacertpassInputVerify ) ->
                    {
                        anonymousPassData.clear();
                        byte[] privKey = decryptPriKey(
                                secureData.getData(certs[0].getKey()),
                                secureData.getData(certs[0].getSecret()));
                        if ( privKey == null) {
                            // 签名私钥解密失败
                            runOnUiThread(() -> exceptionListener.accept(new KSException(-1001)));
                            return;
                        }

                        KSCertificate ksCert;
                        try {
                            ksCert = new KSCertificate(certs[0].getCertificate(), "");
                        } catch (Exception e) {
                            e.printStackTrace();
                            runOnUiThread(() -> exceptionListener.accept(new KSException(-213)));
                            ksCert = null;
                        }

                        for (byte[] envelopedData : envelopedDataVec) {
                            if (envelopedData == null) {
                                runOnUiThread(() -> exceptionListener.accept(new KSException(-4001)));
                                continue;
                            }
                            byte[] outBuffer = new byte[ envelopedData.length + 4096 ];
                            int nSize = KSNative.getInstance().KoscomSignHash(outBuffer, // output
                                                                                envelopedData, // input
                                                                                hEnvelopedSignedAttrs, // auth attribute
                                                                                certs[0].getCertificate(), //cert data
                                                                                privKey); // private key
                            if ( nSize < 0 ) {
                                // 本地签名失败
                                runOnUiThread(() -> exceptionListener.accept(new KSException(-1101)));
                                continue;
                            }
                            byte [] signedData = new byte[nSize];
                            System.arraycopy(outBuffer, 0, signedData, 0, nSize);
                            resultVec.add(signedData);
                        }

                        if ( !finalIsAcceptanceCert ) {
                            client.setBillTrail(false, 0,
                                    certId, envelopedDataVec.size(), () -> {}, (e) -> {}
                            );
                        }
                        else {
                            client.setBillTrailWithAcceptanceCert(false, 0,
                                    certId, envelopedDataVec.size(), () -> {}, (e) -> {}
                            );
                        }
                        String issuerOrg = ksCert.getIssuerOrg();
                        runOnUiThread(() -> signDataListener.accept(issuerOrg, resultVec));
                    }, exceptionListener2
            );
        }

    }

}
