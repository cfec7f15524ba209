/*
 * Drives the cloud certificate service through chained asynchronous requests. Most network
 * operations first pass through session, which calls connect, and each success callback starts the
 * next request, while any failure goes to the caller's onFailure. init must run first: it loads
 * the config and fills userId, deviceId and the RSA device key from shared preferences, which
 * register later writes back. Downloads sign a server challenge with the device key, check the PIN
 * locally by opening each seed, and report that outcome before any certificate is released or put
 * into the in-memory cache.
 */
package com.seltavel.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.seltavel.cloud.models.AquireAcceptanceUserInfo;
import com.seltavel.cloud.models.Certificate;
import com.seltavel.cloud.models.CertificateInfo;
import com.seltavel.cloud.models.DelegationCertHistory;
import com.seltavel.cloud.models.ExportedCertificate;
import com.seltavel.cloud.models.NationData;
import com.seltavel.cloud.request.AcceptanceCertRequest;
import com.seltavel.cloud.request.BillTrailRequest;
import com.seltavel.cloud.request.CertificateDetail;
import com.seltavel.cloud.request.ChangePinCertificate;
import com.seltavel.cloud.request.ChangePinPhase1Request;
import com.seltavel.cloud.request.ChangePinRequest;
import com.seltavel.cloud.request.ConnectRequest;
import com.seltavel.cloud.request.DelegationCertRequest;
import com.seltavel.cloud.request.DeleteAcceptanceCertRequest;
import com.seltavel.cloud.request.DeleteCertificateRequest;
import com.seltavel.cloud.request.DeleteDelegationCertRequest;
import com.seltavel.cloud.request.GetAcceptanceCertListRequest;
import com.seltavel.cloud.request.GetCertificateListRequest;
import com.seltavel.cloud.request.GetCertificatePhase1Request;
import com.seltavel.cloud.request.GetCertificateRequest;
import com.seltavel.cloud.request.GetDelegationCertHistoryRequest;
import com.seltavel.cloud.request.GetDelegationCertListRequest;
import com.seltavel.cloud.request.NationCodeRequest;
import com.seltavel.cloud.request.PinValidation;
import com.seltavel.cloud.request.RegisterCertificatePhase1Request;
import com.seltavel.cloud.request.RegisterCertificateRequest;
import com.seltavel.cloud.request.RegisterDeviceRequest;
import com.seltavel.cloud.request.RegisterPinValidationRequest;
import com.seltavel.cloud.request.RegisterUserRequest;
import com.seltavel.cloud.request.UnlockCertificateRequest;
import com.selvetra.ks.KSException;
import com.selvetra.ks.KSPkcs8Util;
import com.selvetra.ks.KSUtil;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Client of the cloud certificate service. A member registers once (name, phone, birthday from the
 * Delegate), this device registers its public key, and each session starts with connect. A stored
 * certificate keeps its key encrypted with a secret; the server holds the secret only as a "seed"
 * sealed with the user's PIN, so the PIN is checked here and the outcome is reported to the
 * server, which counts failures and locks the certificate.
 */
public class Client {
    /** Supplies the member's details when this device has not joined yet. */
    public interface Delegate {
        /**
         * Called from connect only when no complete registration is stored; onAcquired leads to
         * register, onCancel ends connect with a CancelException.
         */
        void acquireUserInfo(Consumer<AcquiredUserInfo> onAcquired, Runnable onCancel);
    }

    private static boolean useUcpid = false;

    private SharedPreferences prefs;
    private Delegate delegate;
    private String userId;
    private String deviceId;
    private PrivateKey deviceKey;
    /**
     * Set inside the connect request's success callback, which may run on another thread, so it is
     * volatile for readers of isConnected and connect. Nothing in this class sets it back to
     * false, so once a session opens every later connect on this instance succeeds without
     * contacting the server.
     */
    private volatile boolean connected;
    /**
     * Filled only by the full list call; the personal-only list and deleteCertificate leave it
     * unchanged.
     */
    private CertificateInfo[] listCache;
    /**
     * Downloaded certificates keyed by id, added only after every PIN check of a download passed,
     * and replaced when the same id is downloaded again. deleteCertificate and delAcceptanceCert
     * remove entries.
     */
    private final Map<String, Cached> cache = new HashMap<>();

    private static class Cached {
        final CertificateDetail detail;
        final boolean acceptance;

        Cached(CertificateDetail detail, boolean acceptance) {
            this.detail = detail;
            this.acceptance = acceptance;
        }
    }

    public static boolean getUseUcpuid() {
        return useUcpid;
    }

    public static void setUseUcpid(boolean use) {
        useUcpid = use;
    }

    /** Reads the settings and this device's registration. */
    public void init(Context context, boolean checkRootAndSPass) throws InvalidLicenseException {
        // Any failure to load the configuration surfaces as InvalidLicenseException with the
        // cause's message, and the later steps are skipped.
        try {
            Config.getInstance().load(context);
        } catch (Exception e) {
            throw new InvalidLicenseException(e.getMessage());
        }
        DeviceIdentity.getInstance().load(context);
        prefs = context.getSharedPreferences("seltavel_cloud", Context.MODE_PRIVATE);
        userId = prefs.getString("user_id", null);
        deviceId = prefs.getString("device_id", null);
        String key = prefs.getString("device_key", null);
        // The key is stored as base64 PKCS#8 without line wraps. If it cannot be decoded deviceKey
        // stays null, so connect finds the registration incomplete and registers a new member and
        // device through the delegate.
        if (key != null) {
            try {
                deviceKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(key, Base64.NO_WRAP)));
            } catch (Exception e) {
                deviceKey = null;
            }
        }
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Joins (member, then device) when needed, then opens a session. */
    public void connect(Runnable onSuccess, Consumer<Exception> onFailure) {
        if (connected) {
            onSuccess.run();
            return;
        }
        // All three parts are needed to reuse a registration; with any one missing, the whole
        // registration runs again and replaces the stored ids.
        if (userId != null && deviceId != null && deviceKey != null) {
            openSession(null, onSuccess, onFailure);
            return;
        }
        // Without a delegate there is no way to gather member details, so a device that has not
        // joined fails as a non-member.
        if (delegate == null) {
            onFailure.accept(new NonmemberException());
            return;
        }
        delegate.acquireUserInfo(info -> register(info, onSuccess, onFailure), () -> onFailure.accept(new CancelException()));
    }

    private void register(AcquiredUserInfo info, Runnable onSuccess, Consumer<Exception> onFailure) {
        // The steps run strictly in order: register the member, generate the key pair, register
        // the device with its public key, persist the ids and key, then open the first session. A
        // failure at any step goes to onFailure and leaves the stored registration untouched, so
        // the next connect starts again from member registration.
        RegisterUserRequest.builder().name(info.getName()).phoneNumber(info.getPhoneNumber()).birthday(info.getBirthday())
                .nationCode(info.getNationCode()).termsOfUseVer("1").privacyPolicyVer("1").build()
                .execute(user -> {
                    try {
                        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
                        // The public half goes to the server and the private half later signs
                        // challenges in sign.
                        g.initialize(2048);
                        KeyPair pair = g.generateKeyPair();
                        RegisterDeviceRequest.builder().userId(user.getUserId()).autoConnect(info.isAutoConnect())
                                .publicKey(pair.getPublic().getEncoded()).authType(1).build()
                                .execute(device -> {
                                    // Fields and prefs change only after the device step
                                    // succeeded, so a half-finished registration is never stored;
                                    // apply writes the preferences asynchronously.
                                    userId = user.getUserId();
                                    deviceId = device.getDeviceId();
                                    deviceKey = pair.getPrivate();
                                    prefs.edit().putString("user_id", userId).putString("device_id", deviceId)
                                            .putString("device_key", Base64.encodeToString(deviceKey.getEncoded(), Base64.NO_WRAP)).apply();
                                    openSession(info, onSuccess, onFailure);
                                }, onFailure);
                    } catch (Exception e) {
                        onFailure.accept(e);
                    }
                }, onFailure);
    }

    private void openSession(AcquiredUserInfo info, Runnable onSuccess, Consumer<Exception> onFailure) {
        // After a restart info is null, so a returning device connects with only its ids, device
        // model and OS release.
        ConnectRequest.builder().userId(userId).deviceId(deviceId)
                .name(info == null ? null : info.getName()).phoneNumber(info == null ? null : info.getPhoneNumber())
                .birthday(info == null ? null : info.getBirthday()).nationCode(info == null ? null : info.getNationCode())
                .deviceModel(android.os.Build.MODEL).osVersion(android.os.Build.VERSION.RELEASE).build()
                .execute(r -> {
                    // connected is set before onSuccess runs, so operations started from onSuccess
                    // do not connect again.
                    connected = true;
                    onSuccess.run();
                }, onFailure);
    }

    /** Runs next once connected. */
    private void session(Consumer<Exception> onFailure, Runnable next) {
        // With a session already open, next runs at once on the calling thread; otherwise it runs
        // after the session opens, and a connect failure goes to onFailure instead.
        connect(next, onFailure);
    }

    public void getCertificateListInfo(BiConsumer<CertificateInfo[], Boolean> onSuccess, Consumer<Exception> onFailure) {
        list(true, onSuccess, onFailure);
    }

    public void getCertificateListInfoPersonalOnly(BiConsumer<CertificateInfo[], Boolean> onSuccess, Consumer<Exception> onFailure) {
        list(false, onSuccess, onFailure);
    }

    private void list(boolean includeAcceptance, BiConsumer<CertificateInfo[], Boolean> onSuccess, Consumer<Exception> onFailure) {
        session(onFailure, () -> new GetCertificateListRequest(userId, deviceId, includeAcceptance).execute(r -> {
            // The Boolean passed to onSuccess is always true on this path.
            if (includeAcceptance) listCache = r.getCertificates();
            onSuccess.accept(r.getCertificates(), true);
        }, onFailure));
    }

    /** The last list from the server, or an empty one. */
    public CertificateInfo[] getCertificateListInfoCache() {
        // Returns the cached array itself, so a caller that changes its elements changes what
        // later calls return.
        return listCache == null ? new CertificateInfo[0] : listCache;
    }

    public CertificateInfo[] getCertificateListInfoCachePersonalOnly() {
        List<CertificateInfo> out = new ArrayList<>();
        // Filters the last full list by isAcceptance; before any full list this gives an empty
        // array.
        for (CertificateInfo i : getCertificateListInfoCache()) if (!i.isAcceptance()) out.add(i);
        return out.toArray(new CertificateInfo[0]);
    }

    /** Downloads certificates; pin opens their secret. Keys and secrets come back sealed by protector. */
    public void getCertificate(String[] ids, byte[] pin, UnaryOperator<byte[]> protector,
                               BiConsumer<ExportedCertificate[], Boolean> onSuccess, Consumer<Exception> onFailure) {
        download(ids, pin, false, (details, secrets) -> onSuccess.accept(export(details, secrets, protector), false), onFailure);
    }

    /** Downloads with the PIN and gives the first certificate's DER. */
    public void getCertificate(String[] ids, byte[] pin, UnaryOperator<byte[]> protector, Consumer<byte[]> onSuccess, Consumer<Exception> onFailure) {
        // All ids are downloaded, PIN-checked and cached, but only the first certificate's bytes
        // reach onSuccess.
        download(ids, pin, false, (details, secrets) -> onSuccess.accept(details[0].getCertificate()), onFailure);
    }

    public void getAcceptanceCert(String[] ids, byte[] pin, UnaryOperator<byte[]> protector, Consumer<byte[]> onSuccess, Consumer<Exception> onFailure) {
        // Passing acceptance as true means a wrong PIN arrives as AccIncorrectPasscodeException
        // and the cache entries are marked as acceptance.
        download(ids, pin, true, (details, secrets) -> onSuccess.accept(details[0].getCertificate()), onFailure);
    }

    public void getAcceptanceCert(String[] ids, byte[] pin, UnaryOperator<byte[]> protector,
                                  BiConsumer<ExportedCertificate[], Boolean> onSuccess, Consumer<Exception> onFailure) {
        download(ids, pin, true, (details, secrets) -> onSuccess.accept(export(details, secrets, protector), true), onFailure);
    }

    /** From this session's downloads, opened with the PIN locally. */
    public ExportedCertificate[] getCachedCertificate(String[] ids, byte[] pin, UnaryOperator<byte[]> protector)
            throws NotCachedCertificateException, IncorrectPasscodeException {
        // No request is sent, so this PIN check is not reported to the server. The loop stops at
        // the first id missing from the cache or the first seed the PIN cannot open, and then
        // nothing is returned for the ids already handled.
        CertificateDetail[] details = new CertificateDetail[ids.length];
        byte[][] secrets = new byte[ids.length][];
        for (int i = 0; i < ids.length; i++) {
            Cached c = cache.get(ids[i]);
            if (c == null) throw new NotCachedCertificateException();
            details[i] = c.detail;
            secrets[i] = openSeed(c.detail.getSeed(), pin);
            // With no server answer on this path, the exception carries no fail counts.
            if (secrets[i] == null) throw new IncorrectPasscodeException(null);
        }
        return export(details, secrets, protector);
    }

    public byte[] getCachedCertBinary(String[] ids) throws NotCachedCertificateException {
        Cached c = cache.get(ids[0]);
        if (c == null) throw new NotCachedCertificateException();
        return c.detail.getCertificate();
    }

    /** Downloads with the PIN and re-encrypts each key with password, ready to be stored on the device. */
    public void exportCertificate(String[] ids, byte[] pin, byte[] password,
                                  BiConsumer<ExportedCertificate[], Boolean> onSuccess, Consumer<Exception> onFailure) {
        // Each opened secret is the key's current password, since importCertificate seals that
        // password as the seed. changedPwdPrivateKey re-encrypts the key, and the KM key when
        // present, under password, and each entry gets its own copy of password. A KSException on
        // any certificate fails the whole export, so no partial list is delivered.
        download(ids, pin, false, (details, secrets) -> {
            try {
                ExportedCertificate[] out = new ExportedCertificate[details.length];
                KSPkcs8Util util = new KSPkcs8Util();
                for (int i = 0; i < details.length; i++) {
                    CertificateDetail d = details[i];
                    out[i] = new ExportedCertificate(d.getId(), d.getCertificate(), util.changedPwdPrivateKey(d.getKey(), secrets[i], password),
                            d.getKmCertificate(), d.getKmKey() == null ? null : util.changedPwdPrivateKey(d.getKmKey(), secrets[i], password), password.clone());
                }
                onSuccess.accept(out, false);
            } catch (KSException e) {
                onFailure.accept(e);
            }
        }, onFailure);
    }

    /** Stores a certificate whose key is encrypted with password; the PIN seals that password. */
    public void importCertificate(byte[] cert, byte[] key, byte[] kmCert, byte[] kmKey, byte[] password, byte[] pin,
                                  Runnable onSuccess, Consumer<Exception> onFailure) {
        // The PIN rule and the password check both run before any connection, so a bad PIN or a
        // password that does not decrypt the key fails through onFailure without a request; the
        // decrypted key is only a probe and is wiped at once.
        try {
            isValidPin(pin);
            KSUtil.removeBytes(new KSPkcs8Util().getDecryptedPrivateKey(key, password)); // a wrong password: KSException(-1002)
            // base carries the parsed subject, issuer, serial, object id and validity; only it is
            // sent in the first phase.
            Certificate base = Certificate.from(cert, key, kmCert, kmKey);
            // The seed seals password under the PIN, so a later download that opens the seed with
            // the right PIN recovers exactly the password that decrypts key.
            Certificate sealed = Certificate.builder().subject(base.getSubject()).issuer(base.getIssuer()).serial(base.getSerial())
                    .objectId(base.getObjectId()).notBefore(base.getNotBefore()).notAfter(base.getNotAfter())
                    .certificate(cert).key(key).kmCertificate(kmCert).kmKey(kmKey).seed(sealSeed(password, pin)).build();
            // The second phase, which uploads the sealed copy, starts only after the first phase
            // succeeded.
            session(onFailure, () -> new RegisterCertificatePhase1Request(userId, deviceId, new CertificateInfo[] {base})
                    .execute(p -> new RegisterCertificateRequest(userId, deviceId, new Certificate[] {sealed})
                            .execute(r -> onSuccess.run(), onFailure), onFailure));
        } catch (Exception e) {
            onFailure.accept(e);
        }
    }

    public void deleteCertificate(String[] ids, Runnable onSuccess, Consumer<Exception> onFailure) {
        // Cache entries are removed only after the server confirms; listCache keeps listing the
        // deleted ids until the next full list.
        session(onFailure, () -> new DeleteCertificateRequest(userId, deviceId, ids).execute(r -> {
            for (String id : ids) cache.remove(id);
            onSuccess.run();
        }, onFailure));
    }

    /** Re-seals the secrets of the certificates under newPin; pin must open them. */
    public void changePin(String[] ids, byte[] pin, byte[] newPin, Runnable onSuccess, Consumer<Exception> onFailure) {
        // Only newPin is checked against the PIN rule, before any request; the old PIN is judged
        // only by whether it opens each seed the server returns.
        try {
            isValidPin(newPin);
        } catch (InvalidPinException e) {
            onFailure.accept(e);
            return;
        }
        session(onFailure, () -> new ChangePinPhase1Request(userId, deviceId, ids).execute(r -> {
            try {
                ChangePinCertificate[] certs = r.getCertificates();
                ChangePinCertificate[] changed = new ChangePinCertificate[certs.length];
                PinValidation[] checks = new PinValidation[certs.length];
                boolean ok = true;
                for (int i = 0; i < certs.length; i++) {
                    byte[] secret = openSeed(certs[i].getOldSeed(), pin);
                    // A single seed the old PIN cannot open makes the whole change fail.
                    ok &= secret != null;
                    // Every check is signed with the device key over the same plain from the
                    // phase-one answer.
                    checks[i] = new PinValidation(certs[i].getId(), secret != null, sign(r.getPlain()));
                    if (secret != null) {
                        // Keys and the old seed pass through unchanged; only the new seed differs,
                        // sealing the same secret under newPin, so no key needs re-encryption.
                        // Entries for seeds that did not open stay null but are never sent,
                        // because any failure stops before ChangePinRequest.
                        changed[i] = new ChangePinCertificate(certs[i].getId(), certs[i].getCertificate(), certs[i].getKey(),
                                certs[i].getKmCertificate(), certs[i].getKmKey(), certs[i].getOldSeed(), sealSeed(secret, newPin));
                    }
                }
                final boolean allOk = ok;
                // The outcomes are reported even when some failed, so the server hears of each
                // wrong PIN before the client gives up.
                new RegisterPinValidationRequest(userId, deviceId, checks, false).execute(v -> {
                    if (!allOk) {
                        onFailure.accept(new IncorrectPasscodeException(null));
                        return;
                    }
                    new ChangePinRequest(userId, deviceId, changed).execute(done -> onSuccess.run(), onFailure);
                }, onFailure);
            } catch (Exception e) {
                onFailure.accept(e);
            }
        }, onFailure));
    }

    public void unlockCertificate(String[] ids, Runnable onSuccess, Consumer<Exception> onFailure) {
        session(onFailure, () -> new UnlockCertificateRequest(userId, deviceId, ids, false).execute(r -> onSuccess.run(), onFailure));
    }

    /** PIN rule: 6 digits (10001), no digit three times (10002), no run of three (10003). */
    public void isValidPin(byte[] pin) throws InvalidPinException {
        // Checks run left to right and the first broken rule wins. For example, 123456 fails at
        // the third digit with 10003; 121314 fails at the fifth digit with 10002, when 1 appears a
        // third time; 135790 passes, since steps of two are not runs and no digit repeats.
        if (pin == null || pin.length != 6) throw new InvalidPinException("PIN length", 10001);
        int[] count = new int[10];
        for (int i = 0; i < 6; i++) {
            // Each byte must be an ASCII digit; any other byte falls outside 0 to 9 and gets the
            // same code as a wrong length.
            int d = pin[i] - '0';
            if (d < 0 || d > 9) throw new InvalidPinException("PIN digits", 10001);
            if (++count[d] >= 3) throw new InvalidPinException("PIN repeats", 10002);
            if (i >= 2) {
                int a = pin[i - 2] - '0', b = pin[i - 1] - '0';
                // Only steps of exactly one count, up or down: 345 and 543 are runs, while 098 is
                // not, since 0 to 9 is no step of one.
                if ((b - a == 1 && d - b == 1) || (a - b == 1 && b - d == 1)) throw new InvalidPinException("PIN sequence", 10003);
            }
        }
    }

    /** Records a use (sign) of a certificate for billing. */
    public void setBillTrail(boolean cached, int action, String id, int count, Runnable onSuccess, Consumer<Exception> onFailure) {
        bill(false, action, id, count, onSuccess, onFailure);
    }

    public void setBillTrailWithAcceptanceCert(boolean cached, int action, String id, int count, Runnable onSuccess, Consumer<Exception> onFailure) {
        bill(true, action, id, count, onSuccess, onFailure);
    }

    private void bill(boolean acceptance, int action, String id, int count, Runnable onSuccess, Consumer<Exception> onFailure) {
        // Action 0 is sent as SIGN and any other value as its decimal text, e.g. 3 as "3"; the
        // acceptance flag is the only difference between the two public bill methods.
        session(onFailure, () -> new BillTrailRequest(userId, deviceId, id, action == 0 ? "SIGN" : String.valueOf(action), count, acceptance)
                .execute(r -> onSuccess.run(), onFailure));
    }

    public void getDelegationCertList(Consumer<CertificateInfo[]> onSuccess, Consumer<Exception> onFailure) {
        session(onFailure, () -> new GetDelegationCertListRequest(userId, deviceId).execute(r -> onSuccess.accept(r.getCertificates()), onFailure));
    }

    public void getAcceptanceCertList(Consumer<CertificateInfo[]> onSuccess, Consumer<Exception> onFailure) {
        session(onFailure, () -> new GetAcceptanceCertListRequest(userId, deviceId).execute(r -> onSuccess.accept(r.getCertificates()), onFailure));
    }

    /** Delegates each certificate to the member that info names; the request is signed by this device. */
    public void reqDelegationCert(String[] ids, byte[] policy, UnaryOperator<byte[]> protector, AquireAcceptanceUserInfo info,
                                  Runnable onSuccess, Consumer<Exception> onFailure) {
        // Delegations start once connected; an empty ids array runs onSuccess as soon as the
        // session is up.
        session(onFailure, () -> delegateNext(ids, 0, info, onSuccess, onFailure));
    }

    private void delegateNext(String[] ids, int i, AquireAcceptanceUserInfo info, Runnable onSuccess, Consumer<Exception> onFailure) {
        // Each request starts the next only from its success callback, so requests never overlap;
        // a failure stops the chain and the delegations already made are not undone here.
        if (i >= ids.length) {
            onSuccess.run();
            return;
        }
        try {
            // The device signs the UTF-8 bytes of the id, a bar and the recipient's phone number,
            // e.g. id c7 and number p give c7|p.
            byte[] signed = sign((ids[i] + "|" + info.getPhoneNumber()).getBytes(StandardCharsets.UTF_8));
            new DelegationCertRequest(userId, deviceId, ids[i], info.getUserName(), info.getPhoneNumber(), info.getBirthday(),
                    info.getExpireDate(), signed, info.getNationCode()).execute(r -> delegateNext(ids, i + 1, info, onSuccess, onFailure), onFailure);
        } catch (Exception e) {
            onFailure.accept(e);
        }
    }

    public void acceptanceCert(String[] ids, byte[] policy, UnaryOperator<byte[]> protector, Consumer<Boolean> onSuccess, Consumer<Exception> onFailure) {
        // Only ids[0] is used, with flag 1 here, while cancelAcceptanceCert sends 0 in the same
        // request; onSuccess always gets true.
        session(onFailure, () -> new AcceptanceCertRequest(userId, deviceId, ids[0], 1).execute(r -> onSuccess.accept(true), onFailure));
    }

    public void cancelAcceptanceCert(String[] ids, Runnable onSuccess, Consumer<Exception> onFailure) {
        session(onFailure, () -> new AcceptanceCertRequest(userId, deviceId, ids[0], 0).execute(r -> onSuccess.run(), onFailure));
    }

    public void getDelegationCertHistory(String[] ids, Consumer<DelegationCertHistory[]> onSuccess, Consumer<Exception> onFailure) {
        session(onFailure, () -> new GetDelegationCertHistoryRequest(userId, deviceId, ids[0]).execute(r -> onSuccess.accept(r.getHistory()), onFailure));
    }

    /** Ends a delegation; signToken names the member who holds it. */
    public void disconnectDelegation(String signToken, String[] ids, Runnable onSuccess, Consumer<Exception> onFailure) {
        session(onFailure, () -> new DeleteDelegationCertRequest(userId, deviceId, ids[0], signToken).execute(r -> onSuccess.run(), onFailure));
    }

    public void delAcceptanceCert(String[] ids, Runnable onSuccess, Consumer<Exception> onFailure) {
        session(onFailure, () -> new DeleteAcceptanceCertRequest(userId, deviceId, ids[0]).execute(r -> {
            // Only ids[0] leaves the cache, matching the single id sent.
            cache.remove(ids[0]);
            onSuccess.run();
        }, onFailure));
    }

    public void getNationCodeList(Consumer<NationData[]> onSuccess, Consumer<Exception> onFailure) {
        // This call skips session: it neither connects first nor sends a user or device id.
        new NationCodeRequest().execute(r -> onSuccess.accept(r.getNations()), onFailure);
    }

    interface Downloaded {
        void accept(CertificateDetail[] details, byte[][] secrets);
    }

    /** Challenge, signed fetch, local PIN check, then the check's outcome to the server. */
    private void download(String[] ids, byte[] pin, boolean acceptance, Downloaded onSuccess, Consumer<Exception> onFailure) {
        // The PIN is used later inside a callback, so it is copied now, and it is the copy, not
        // the caller's array, that gets zeroed.
        byte[] pinCopy = pin.clone();
        session(onFailure, () -> new GetCertificatePhase1Request(userId, deviceId, ids, acceptance).execute(p -> {
            try {
                // The first phase's plain, signed with the device key, is what fetches the
                // certificates themselves.
                new GetCertificateRequest(userId, deviceId, ids, false, sign(p.getPlain()), "sign", acceptance).execute(r -> {
                    try {
                        CertificateDetail[] details = r.getCertificates();
                        byte[][] secrets = new byte[details.length][];
                        PinValidation[] checks = new PinValidation[details.length];
                        boolean ok = true;
                        for (int i = 0; i < details.length; i++) {
                            secrets[i] = openSeed(details[i].getSeed(), pinCopy);
                            ok &= secrets[i] != null;
                            // These checks are signed over the plain of this second answer, not
                            // the first phase's.
                            checks[i] = new PinValidation(details[i].getId(), secrets[i] != null, sign(r.getPlain()));
                        }
                        Arrays.fill(pinCopy, (byte) 0);
                        final boolean allOk = ok;
                        // Outcomes reach the server first, even when some failed; a failure then
                        // delivers no certificates and caches nothing.
                        new RegisterPinValidationRequest(userId, deviceId, checks, acceptance).execute(v -> {
                            if (!allOk) {
                                onFailure.accept(acceptance ? new AccIncorrectPasscodeException(null) : new IncorrectPasscodeException(null));
                                return;
                            }
                            for (CertificateDetail d : details) cache.put(d.getId(), new Cached(d, acceptance));
                            onSuccess.accept(details, secrets);
                        }, onFailure);
                    } catch (Exception e) {
                        onFailure.accept(e);
                    }
                }, onFailure);
            } catch (Exception e) {
                onFailure.accept(e);
            }
        }, onFailure));
    }

    /**
     * Certificates pass through as they are, while the key, the KM key when present, and the
     * opened secret each go through protector; entries keep the order of details.
     */
    private static ExportedCertificate[] export(CertificateDetail[] details, byte[][] secrets, UnaryOperator<byte[]> protector) {
        ExportedCertificate[] out = new ExportedCertificate[details.length];
        for (int i = 0; i < details.length; i++) {
            CertificateDetail d = details[i];
            out[i] = new ExportedCertificate(d.getId(), d.getCertificate(), protector.apply(d.getKey()), d.getKmCertificate(),
                    d.getKmKey() == null ? null : protector.apply(d.getKmKey()), protector.apply(secrets[i]));
        }
        return out;
    }

    private byte[] sign(byte[] plain) throws Exception {
        // Without a device key nothing can be signed, which is reported as NonmemberException; a
        // null plain is signed as zero bytes.
        if (deviceKey == null) throw new NonmemberException();
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(deviceKey);
        s.update(plain == null ? new byte[0] : plain);
        return s.sign();
    }

    /** AES-GCM under PBKDF2(PIN, salt): 16-byte salt, 12-byte nonce, then ciphertext and tag. */
    static byte[] sealSeed(byte[] secret, byte[] pin) throws Exception {
        // Fresh random salt and nonce on every call, so sealing the same secret twice gives
        // different seeds.
        byte[] head = new byte[28]; // salt, then nonce
        new SecureRandom().nextBytes(head);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, pinKey(pin, Arrays.copyOf(head, 16)), new GCMParameterSpec(128, head, 16, 12));
        byte[] enc = c.doFinal(secret);
        // Length is 28 plus the secret plus the 16-byte tag, e.g. a 32-byte secret gives 76 bytes.
        byte[] out = Arrays.copyOf(head, 28 + enc.length);
        System.arraycopy(enc, 0, out, 28, enc.length);
        return out;
    }

    /** The secret, or null when the PIN does not open the seed. */
    static byte[] openSeed(byte[] seed, byte[] pin) {
        // 44 is the 28 header bytes plus the 16-byte tag, the size of a seed that seals an empty
        // secret.
        if (seed == null || seed.length < 44) return null;
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, pinKey(pin, Arrays.copyOf(seed, 16)), new GCMParameterSpec(128, seed, 16, 12));
            // A wrong PIN derives a different key, so the tag check in doFinal throws; that and
            // any other error become null, which callers treat as a wrong PIN.
            return c.doFinal(seed, 28, seed.length - 28);
        } catch (Exception e) {
            return null;
        }
    }

    private static SecretKeySpec pinKey(byte[] pin, byte[] salt) throws Exception {
        char[] chars = new char[pin.length];
        // Masking keeps each byte in 0 to 255, e.g. byte -1 becomes char 255 instead of a
        // sign-extended value; ASCII digits map to themselves.
        for (int i = 0; i < pin.length; i++) chars[i] = (char) (pin[i] & 0xff);
        // 100,000 PBKDF2-HMAC-SHA1 rounds make each PIN guess costly; the same PIN and salt always
        // give the same 128-bit key, which lets openSeed rebuild it from the stored salt.
        return new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec(chars, salt, 100000, 128)).getEncoded(), "AES");
    }
}
