/*
 * Fronts a cloud certificate Client and the device certificate store. List methods clear and
 * refill the shared certs list, and most per-id methods look their id up in that list first, so a
 * list call has to have run before them. Asynchronous signers fetch the exported certificate with
 * client.getCertificate or client.getAcceptanceCert, chosen by the entry's isAcceptance flag. They
 * then decrypt the private key with decryptPriKey, call a KSNative routine into an oversized
 * buffer, trim the output, post it to the main thread and record a bill trail; the Cache variants
 * do the same synchronously from client.getCachedCertificate, throw instead of calling handlers,
 * and record no trail. Issue, update and revoke flows drive the KSCmpExt in cmp, whose cert and
 * key fields hold new material until saveCloud or saveLocal stores it and cmpClear wipes it, while
 * templateIssueParam and opcParam carry a generated password and a billing channel tag between the
 * steps.
 */
package com.dalronia.cloud;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSCertificateLoader;
import com.selvetra.ks.KSException;
import com.dalronia.securedata.ProtectedData;
import com.seltavel.cloud.Client;
import com.seltavel.cloud.InvalidLicenseException;
import com.seltavel.cloud.models.AquireAcceptanceUserInfo;
import com.seltavel.cloud.models.CertificateInfo;
import com.seltavel.cloud.models.DelegationCertHistory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import com.selvetra.ks.KSNative;
import com.seltavel.cloud.models.ExportedCertificate;
import java.util.Vector;
import com.selvetra.ks.KSPkcs8Util;
import com.selvetra.ks.KSHex;
import com.selvetra.ks.KSUtil;
import com.dalronia.securedata.SecureData;
import com.seltavel.cloud.CloudAPIException;
import com.seltavel.cloud.IncorrectPasscodeException;
import com.seltavel.cloud.UseAcceptanceCertException;
import java.security.SecureRandom;
import java.util.Hashtable;
import com.selvetra.ks.KSCertificateManager;
import java.util.Calendar;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import javax.net.ssl.HttpsURLConnection;
import org.json.JSONException;
import org.json.JSONObject;
import android.os.Handler;
import android.os.Looper;
import com.seltavel.cloud.InvalidCertificateException;
import com.seltavel.cloud.InvalidPinException;
import com.seltavel.cloud.NotCachedCertificateException;
import com.selvetra.ks.KSX509Util;
import com.seltavel.cloud.models.NationData;

/**
 * No method here synchronizes. certs, cmp, templateIssueParam and opcParam are plain fields
 * written from the caller's thread, from worker threads started here and from client callbacks, so
 * overlapping calls see each other's list and issuance state. Results meant for the UI are usually
 * posted with runOnUiThread, but several paths call completion or failure handlers directly on
 * whatever thread is current, as noted on each method.
 */
public class KSCertificateManagerExt {

    /**
     * UI hooks used by the issue and update flows. requireCode asks for a code of the given type
     * and answers through the consumer, or through the runnable when the user cancels. showStatus
     * offers a choice, where the first runnable continues and the second cancels. doBill runs
     * billing, where the first runnable proceeds with a retry and the second cancels.
     */
    public interface Delegate {
        void requireCode(CodeType type, Consumer<ProtectedData> cb, Runnable r);
        void showStatus(Status st, String msg, Runnable r, Runnable c);
        /**
         * procCMPResult passes isRealServer() in the last argument, whatever the parameter's name
         * suggests, and its cancel runnable reports CC303 to the caller's completion.
         */
        void doBill(BillInfo info, Runnable cb, Runnable r, boolean isSign);
    }

    /**
     * Manifest meta-data key read by init. Its boolean, defaulting to true, decides whether the
     * list methods without an explicit flag use the client's acceptance-inclusive list or its
     * personal-only list.
     */
    private static final String AppInfoCertListIncludingAcceptance = "Cloud NPKI Cert List Including Acceptance";
    /**
     * Manifest meta-data key read by init. When the value is absent or false, checkDDay() skips
     * the server entirely and answers true.
     */
    private static final String AppInfoCheckDDay = "Cloud NPKI D-Day Server Check";
    /**
     * Manifest meta-data key read by init. An absent or empty string makes init fall back to a
     * built-in endpoint.
     */
    private static final String AppInfodDayServerURL = "Cloud NPKI D-Day Server URL";
    /**
     * Issuance engine, created by init only when still null so a second init keeps it. Its cert,
     * key, kmcert and kmkey fields hold the last issued or renewed material, which saveCloud,
     * saveLocal, deleteLocal, getIssuedCert and the result callbacks read and cmpClear wipes.
     */
    KSCmpExt cmp = null;

    /**
     * Single cloud client for every remote call in this class; its init must run through
     * init(Context) before the first request.
     */
    public final Client client = new Client();

    /**
     * Password for newly issued or renewed keys. issue, issueLocal, updateLocal, issueCloud and
     * updateCloud's fetch callback each replace it with 16 SecureRandom bytes passed through
     * KSHex.encodeUpper. The public saveCloud hands it to the client as the certificate password,
     * and cmpClear clears it.
     */
    ProtectedData templateIssueParam = null;
    /**
     * Result of the last list call. Every list method clears it before filling, and callbacks
     * receive this same object, so a later list call also empties a list an earlier caller still
     * holds. Most id-taking methods scan it linearly.
     */
    public List<KSCertificateExt> certs = new ArrayList<>();

    /**
     * Handed to the client on every certificate fetch; exported keys and secrets are read back
     * through secureData.getData before any decryption.
     */
    SecureDataImpl secureData = new SecureDataImpl();
    /**
     * Context stored by init and used by the device certificate loader and by KSCertificateManager
     * saves and deletes.
     */
    private Context c = null;

    /**
     * Filled by init from the manifest; false unless the key is present and true.
     */
    public boolean checkDDay = false;
    /**
     * Filled by init; never left null or empty after init because of the fallback there.
     */
    public String dDayServerURL = null;
    /**
     * Filled by init with a default of true; the overloads taking their own includingAcceptance
     * argument ignore this field.
     */
    public boolean includingAcceptance = true;


    /**
     * Set to "SK_MC" by procCMPResult when a billing-triggering message contains that text, then
     * passed in BillInfo. No method here resets it, so a later billing prompt reuses the last
     * value.
     */
    private String opp = null;
    /**
     * Channel tag placed in BillInfo: null for local flows, "CL4" after a D-Day check passes and
     * the cloud connects, and "CL7" inside issueCloud. onUpdateResult also treats a non-null value
     * as meaning the renewed certificate belongs in the cloud.
     */
    AtomicReference<String> opcParam = new AtomicReference<>(null);

    /**
     * Set by setCMPDelegate. issueLocal quietly returns when it is null, but updateLocal,
     * procCMPResult and the connect callbacks call it without that check, so it must be set before
     * issuing or updating.
     */
    private Delegate delegateRef = null;


    /**
     * Convenience form that passes true for checkRootAndSPass to the client.
     */
    public KSCertificateManagerExt init(Context context) throws InvalidLicenseException {
        return init(context, true);
    }
    /**
     * Order matters here. The client is initialized first, so a licence failure stops the rest.
     * BioSharedPreferences is set up next because every list method queries it. cmp is created
     * only when missing, so calling init again keeps an issued certificate. The three manifest
     * values are read again on every call.
     */
    public KSCertificateManagerExt init(Context context, boolean checkRootAndSPass) throws InvalidLicenseException {
        try {
            this.c = context;
            this.client.init(context, checkRootAndSPass);

            BioSharedPreferences.init(this.c);

            if (this.cmp == null) {
                cmp = new KSCmpExt();
            }

            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo ai = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            Bundle bundle = ai.metaData;

            // Bundle.getBoolean returns false for a missing key, whereas includingAcceptance below
            // is given an explicit default of true.
            this.checkDDay = bundle.getBoolean(AppInfoCheckDDay);
            this.dDayServerURL = bundle.getString(AppInfodDayServerURL);
            this.includingAcceptance = bundle.getBoolean(AppInfoCertListIncludingAcceptance, true);

            // A missing or empty URL string falls back to the built-in D-Day endpoint, so
            // checkDDay always has a URL to open.
            if (dDayServerURL == null || dDayServerURL.length() == 0) {
                this.dDayServerURL = "https://center.dday-server.example:8700/dday/dday.json";
            }

            return this;
        } catch (Throwable t) {
            // sneakyThrow never returns; the throw keyword only lets the method end in a throw as
            // Java requires, and the original Throwable, checked or not, reaches the caller
            // unwrapped.
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns this so setup calls can be chained; the delegate is needed by issueLocal,
     * updateLocal, the update helpers and the billing step in procCMPResult.
     */
    public KSCertificateManagerExt setCMPDelegate(Delegate cmpDelegate) {
        this.delegateRef = cmpDelegate;
        return this;
    }

    /**
     * Forwards the delegate to the client and returns this for chaining.
     */
    public KSCertificateManagerExt setClientDelegate(Client.Delegate clientDelegate) {
        this.client.setDelegate(clientDelegate);
        return this;
    }

    /**
     * Rebuilds certs from the device store only. A certificate that fails to wrap is skipped with
     * a stack trace, and a loader KSException leaves the list empty but still reports success.
     * onError is never called here, and cb runs on the main thread with the shared certs list.
     */
    public void getUserCertificateListLocal(Consumer<List<KSCertificateExt>> cb, Consumer<Exception> onError){

        certs.clear();

        try {
            // The loader reads the user certificates visible to context c, so init must have
            // stored that context first.
            for (KSCertificate cert : KSCertificateLoader.getUserCertificateList(c)) {
                try {
                    certs.add(new KSCertificateExt(cert));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (KSException e) {
            e.printStackTrace();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cb.accept(certs);
            }
        });
    }

    /**
     * Rebuilds certs from the cloud. The includingAcceptance field chooses between the
     * acceptance-inclusive client call and the personal-only one. Each entry is wrapped with the
     * client's fromCloud flag and with whether a bio entry is stored for its id. Errors go to
     * onError exactly as the client delivers them, with no hop to the main thread added here.
     */
    public void getUserCertificateListCloud(Consumer<List<KSCertificateExt>> cb, Consumer<Exception> onError){
        certs.clear();

        if (includingAcceptance) {
            this.client.getCertificateListInfo(
                    new BiConsumer<CertificateInfo[], Boolean>() {
                        @Override
                        public void accept(CertificateInfo[] infos, Boolean fromCloud) {
                            for (CertificateInfo info : infos) {
                                // The bio flag is read once per entry while the list is built.
                                certs.add(new KSCertificateExt(info, fromCloud, BioSharedPreferences.getInstance().hasBio(info.getId())));
                            }

                            // Pruning runs only on the acceptance-inclusive result; running it
                            // against a personal-only result would also drop the bio entries of
                            // any id that list leaves out.
                            checkAcceptanceCertBio(infos);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    cb.accept(certs);
                                }
                            });

                        }
                    },
                    onError
            );
        } else {
            this.client.getCertificateListInfoPersonalOnly(
                    new BiConsumer<CertificateInfo[], Boolean>() {
                        @Override
                        public void accept(CertificateInfo[] infos, Boolean fromCloud) {
                            for (CertificateInfo info : infos) {
                                certs.add(new KSCertificateExt(info, fromCloud, BioSharedPreferences.getInstance().hasBio(info.getId())));
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    cb.accept(certs);
                                }
                            });
                        }
                    },
                    onError
            );
        }
    }

    // Removes stored bio entries whose id is not among the given certificates.
    private void checkAcceptanceCertBio(CertificateInfo[] infos) {
        // Each stored bio id is kept only if some info carries an equal id. With an empty infos
        // array every stored bio entry is removed, and a null info id would fail the equals call.
        BioSharedPreferences.getInstance().getAllBioId().stream()
                .filter(cert -> Arrays.stream(infos).noneMatch(info -> info.getId().equals(cert)))
                .forEach(cert -> BioSharedPreferences.getInstance().removeBio(cert));
    }

    /**
     * Device certificates are loaded first and cloud entries are appended after them, so local
     * ones always come first in certs. cb fires only after the cloud reply, so a cloud failure
     * reaches onError and the local entries are never delivered by this call.
     */
    public void getUserCertificateListAll(Consumer<List<KSCertificateExt>> cb, Consumer<Exception> onError){

        certs.clear();

        try {
            for (KSCertificate cert : KSCertificateLoader.getUserCertificateList(c)) {
                try {
                    certs.add(new KSCertificateExt(cert));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (KSException e) {
            e.printStackTrace();
        }

        if (includingAcceptance) {
            this.client.getCertificateListInfo(
                    new BiConsumer<CertificateInfo[], Boolean>() {
                        @Override
                        public void accept(CertificateInfo[] infos, Boolean fromCloud) {
                            for (CertificateInfo info : infos) {
                                certs.add(new KSCertificateExt(info, fromCloud, BioSharedPreferences.getInstance().hasBio(info.getId())));
                            }

                            checkAcceptanceCertBio(infos);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    cb.accept(certs);
                                }
                            });

                        }
                    },
                    onError
            );
        } else {
            this.client.getCertificateListInfoPersonalOnly(
                    new BiConsumer<CertificateInfo[], Boolean>() {
                        @Override
                        public void accept(CertificateInfo[] infos, Boolean fromCloud) {
                            for (CertificateInfo info : infos) {
                                certs.add(new KSCertificateExt(info, fromCloud, BioSharedPreferences.getInstance().hasBio(info.getId())));
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    cb.accept(certs);
                                }
                            });
                        }
                    },
                    onError
            );
        }
    }

    /**
     * Serves the client's cached list when it has entries and forceGetFromNetwork is false;
     * otherwise it fetches as getUserCertificateListCloud does. The cache read is
     * getCertificateListInfoCache whatever includingAcceptance holds; the field only picks the
     * network call.
     */
    public void getCertificateListInfoCache(boolean forceGetFromNetwork, BiConsumer<List<KSCertificateExt>, Date> cb, Consumer<Exception> onError) {
        certs.clear();

        CertificateInfo[] infos = this.client.getCertificateListInfoCache();
        if (infos == null || infos.length == 0 || forceGetFromNetwork) {
            if (includingAcceptance) {
                this.client.getCertificateListInfo(
                        new BiConsumer<CertificateInfo[], Boolean>() {
                            @Override
                            public void accept(CertificateInfo[] infos, Boolean fromCloud) {
                                Date downloadDate = null;
                                for (CertificateInfo info : infos) {
                                    // Keeps the first non-null download date in list order; for
                                    // dates null, D1, D2 the callback gets D1, and when every date
                                    // is null, or the list is empty, it gets the current time
                                    // instead.
                                    if (downloadDate == null) {
                                        downloadDate = info.getDownloadDate();
                                    }
                                    certs.add(new KSCertificateExt(info, fromCloud, BioSharedPreferences.getInstance().hasBio(info.getId())));
                                }
                                checkAcceptanceCertBio(infos);

                                Date finalDownloadDate = downloadDate;
                                runOnUiThread(() -> cb.accept(certs, finalDownloadDate == null ? new Date() : finalDownloadDate));
                            }
                        },
                        onError
                );
            } else {
                this.client.getCertificateListInfoPersonalOnly(
                        new BiConsumer<CertificateInfo[], Boolean>() {
                            @Override
                            public void accept(CertificateInfo[] infos, Boolean fromCloud) {
                                Date downloadDate = null;
                                for (CertificateInfo info : infos) {
                                    if (downloadDate == null) {
                                        downloadDate = info.getDownloadDate();
                                    }
                                    certs.add(new KSCertificateExt(info, fromCloud, BioSharedPreferences.getInstance().hasBio(info.getId())));
                                }
                                Date finalDownloadDate = downloadDate;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        cb.accept(certs, finalDownloadDate == null ? new Date() : finalDownloadDate);
                                    }
                                });
                            }
                        },
                        onError
                );
            }
        } else {
            Date downloadDate = null;
            for (CertificateInfo info : infos) {
                if (downloadDate == null) {
                    downloadDate = info.getDownloadDate();
                }
                // Cached entries are always marked fromCloud true, and bio pruning does not run on
                // this path.
                certs.add(new KSCertificateExt(info, true, BioSharedPreferences.getInstance().hasBio(info.getId())));
            }

            Date finalDownloadDate = downloadDate;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cb.accept(certs, finalDownloadDate == null ? new Date() : finalDownloadDate);
                }
            });
        }
    }

    /**
     * Same as the field-driven version, but the parameter hides the field of the same name, so the
     * caller chooses the list type per call and the manifest setting is ignored.
     */
    public void getUserCertificateListCloud(boolean includingAcceptance, Consumer<List<KSCertificateExt>> cb, Consumer<Exception> onError){

        certs.clear();

        if (includingAcceptance) {
            this.client.getCertificateListInfo(
                    new BiConsumer<CertificateInfo[], Boolean>() {
                        @Override
                        public void accept(CertificateInfo[] infos, Boolean fromCloud) {
                            for (CertificateInfo info : infos) {
                                certs.add(new KSCertificateExt(info, fromCloud, BioSharedPreferences.getInstance().hasBio(info.getId())));
                            }

                            checkAcceptanceCertBio(infos);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    cb.accept(certs);
                                }
                            });

                        }
                    },
                    onError
            );
        } else {
            this.client.getCertificateListInfoPersonalOnly(
                    new BiConsumer<CertificateInfo[], Boolean>() {
                        @Override
                        public void accept(CertificateInfo[] infos, Boolean fromCloud) {
                            for (CertificateInfo info : infos) {
                                certs.add(new KSCertificateExt(info, fromCloud, BioSharedPreferences.getInstance().hasBio(info.getId())));
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    cb.accept(certs);
                                }
                            });
                        }
                    },
                    onError
            );
        }
    }

    /**
     * Local-then-cloud listing like the field-driven version, with the list type chosen by the
     * parameter instead of the manifest value.
     */
    public void getUserCertificateListAll(boolean includingAcceptance, Consumer<List<KSCertificateExt>> cb, Consumer<Exception> onError){

        certs.clear();

        try {
            for (KSCertificate cert : KSCertificateLoader.getUserCertificateList(c)) {
                try {
                    certs.add(new KSCertificateExt(cert));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (KSException e) {
            e.printStackTrace();
        }

        if (includingAcceptance) {
            this.client.getCertificateListInfo(
                    new BiConsumer<CertificateInfo[], Boolean>() {
                        @Override
                        public void accept(CertificateInfo[] infos, Boolean fromCloud) {
                            for (CertificateInfo info : infos) {
                                certs.add(new KSCertificateExt(info, fromCloud, BioSharedPreferences.getInstance().hasBio(info.getId())));
                            }

                            checkAcceptanceCertBio(infos);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    cb.accept(certs);
                                }
                            });
                        }
                    },
                    onError
            );
        } else {
            this.client.getCertificateListInfoPersonalOnly(
                    new BiConsumer<CertificateInfo[], Boolean>() {
                        @Override
                        public void accept(CertificateInfo[] infos, Boolean fromCloud) {
                            for (CertificateInfo info : infos) {
                                certs.add(new KSCertificateExt(info, fromCloud, BioSharedPreferences.getInstance().hasBio(info.getId())));
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    cb.accept(certs);
                                }
                            });
                        }
                    },
                    onError
            );
        }
    }

    /**
     * Unlike the other overload, the flag also chooses which cache is read, so a personal-only
     * request never serves acceptance entries from the cache.
     */
    public void getCertificateListInfoCache(boolean forceGetFromNetwork, boolean includingAcceptance, BiConsumer<List<KSCertificateExt>, Date> cb, Consumer<Exception> onError) {
        certs.clear();

        // An empty cache is treated like a missing one and triggers the network fetch.
        CertificateInfo[] infos = includingAcceptance ? this.client.getCertificateListInfoCache() : this.client.getCertificateListInfoCachePersonalOnly();
        if (infos == null || infos.length == 0 || forceGetFromNetwork) {
            if (includingAcceptance) {
                this.client.getCertificateListInfo(
                        new BiConsumer<CertificateInfo[], Boolean>() {
                            @Override
                            public void accept(CertificateInfo[] infos, Boolean fromCloud) {
                                Date downloadDate = null;
                                for (CertificateInfo info : infos) {
                                    if (downloadDate == null) {
                                        downloadDate = info.getDownloadDate();
                                    }
                                    certs.add(new KSCertificateExt(info, fromCloud, BioSharedPreferences.getInstance().hasBio(info.getId())));
                                }
                                checkAcceptanceCertBio(infos);

                                Date finalDownloadDate = downloadDate;
                                runOnUiThread(() -> cb.accept(certs, finalDownloadDate == null ? new Date() : finalDownloadDate));
                            }
                        },
                        onError
                );
            } else {
                this.client.getCertificateListInfoPersonalOnly(
                        new BiConsumer<CertificateInfo[], Boolean>() {
                            @Override
                            public void accept(CertificateInfo[] infos, Boolean fromCloud) {
                                Date downloadDate = null;
                                for (CertificateInfo info : infos) {
                                    if (downloadDate == null) {
                                        downloadDate = info.getDownloadDate();
                                    }
                                    certs.add(new KSCertificateExt(info, fromCloud, BioSharedPreferences.getInstance().hasBio(info.getId())));
                                }
                                Date finalDownloadDate = downloadDate;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        cb.accept(certs, finalDownloadDate == null ? new Date() : finalDownloadDate);
                                    }
                                });
                            }
                        },
                        onError
                );
            }
        } else {
            Date downloadDate = null;
            for (CertificateInfo info : infos) {
                if (downloadDate == null) {
                    downloadDate = info.getDownloadDate();
                }
                certs.add(new KSCertificateExt(info, true, BioSharedPreferences.getInstance().hasBio(info.getId())));
            }

            Date finalDownloadDate = downloadDate;
            runOnUiThread(() -> cb.accept(certs, finalDownloadDate == null ? new Date() : finalDownloadDate));
        }
    }

    /**
     * Replaces certs with the client's delegation list. Entries are wrapped with fromCloud false
     * and their stored bio flag, no bio pruning runs, and errors go to onError as the client
     * delivers them.
     */
    public void getDelegationCertList(Consumer<List<KSCertificateExt>> cb, Consumer<Exception> onError){
        certs.clear();

        this.client.getDelegationCertList(
                infos -> {
                    for (CertificateInfo info : infos) {
                        certs.add(new KSCertificateExt(info, false, BioSharedPreferences.getInstance().hasBio(info.getId())));
                    }
                    runOnUiThread(() -> cb.accept(certs));
                },
                onError
        );
    }

    /**
     * Replaces certs with the client's acceptance list, wrapping each entry with fromCloud false
     * and its bio flag; onError is passed through untouched.
     */
    public void getAcceptanceCertList(Consumer<List<KSCertificateExt>> cb, Consumer<Exception> onError){

        certs.clear();

        this.client.getAcceptanceCertList(
            infos -> {
                for (CertificateInfo info : infos) {
                    certs.add(new KSCertificateExt(info, false, BioSharedPreferences.getInstance().hasBio(info.getId())));
                }

                runOnUiThread(() -> cb.accept(certs));
            },
            onError
        );
    }

    /**
     * Forwards the request to the client together with this manager's secureData; certs is not
     * consulted, so no list call is needed first.
     */
    public void reqDelegationCert(String[] _certs, byte[] policy, AquireAcceptanceUserInfo info, Runnable cb, Consumer<Exception> onError) {
        this.client.reqDelegationCert(_certs, policy, this.secureData, info, cb, onError);
    }

    /**
     * The client API takes id arrays, so the single id is wrapped in a one-element array; the
     * result is handed to cb by the client.
     */
    public void acceptanceCert(String id, byte[] policy, Consumer<Boolean> cb, Consumer<Exception> onError) {
        this.client.acceptanceCert(new String[] {id}, policy, this.secureData, cb, onError);
    }

    /**
     * One-element id array for the client; neither certs nor the bio store is touched, unlike
     * delAcceptanceCert.
     */
    public void cancelAcceptanceCert(String id, Runnable cb, Consumer<Exception> onError) {
        this.client.cancelAcceptanceCert(new String[] {id}, cb, onError);
    }

    /**
     * Pure pass-through of a one-element id array; the history array reaches cb from the client's
     * own callback.
     */
    public void getDelegationCertHistory(String id, Consumer<DelegationCertHistory[]> cb, Consumer<Exception> onError) {
        this.client.getDelegationCertHistory(new String[] {id}, cb, onError);
    }

    /**
     * Sends the token and a one-element id array; completion and errors come straight from the
     * client.
     */
    public void disconnectDelegation(String signToken, String id, Runnable cb, Consumer<Exception> onError) {
        this.client.disconnectDelegation(signToken, new String[] {id}, cb, onError);
    }

    /**
     * The local bio entry is dropped before the server call, so it is gone even when the deletion
     * then fails.
     */
    public void delAcceptanceCert(String id, Runnable cb, Consumer<Exception> onError) {
        if (BioSharedPreferences.getInstance().hasBio(id)) {
            BioSharedPreferences.getInstance().removeBio(id);
        }

        this.client.delAcceptanceCert(new String[] {id}, cb, onError);
    }

    /**
     * Looks up the entry, unwraps policy and, by isAcceptance, asks the client for the certificate
     * or the acceptance certificate, handing whatever byte array the client returns to cb on the
     * main thread. policy is cleared on every path: lookup miss, unwrap failure, client success
     * and client failure.
     */
    public void CMSSign(String id, byte[] orignalData, ProtectedData policy, Consumer<byte[]> cb, Consumer<Exception> onError) {
        boolean found = false;
        KSCertificateExt certExt = null;
        // Scans all of certs without stopping at the first hit, so with duplicate ids the last
        // matching entry decides isAcceptance.
        for (KSCertificateExt c : certs) {
            if (c.getId() == null) {
                continue;
            }
            if (c.getId().equals(id)) {
                found = true;
                certExt = c;
            }
        }

        // not valid case
        if (!found && certExt == null) {
            policy.clear();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onError.accept(new KSException(-4002));
                }
            });
            return;
        }

        // convert to plain byte array to pass to the cloud client
        byte[] plainPolicy = null;
        try {
            plainPolicy = policy.getData();
        } catch(KSException e) {
            policy.clear();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onError.accept(e);
                }
            });
            return;
        }

        boolean isAccept = certExt.isAcceptance();
        Consumer<byte[]> onSuccess = new Consumer<byte[]>() {
            @Override
            public void accept(byte[] signedData) {
                policy.clear();
                // For an acceptance certificate a successful call also drops the stored bio entry
                // for that id; personal certificates keep theirs.
                if (isAccept) {
                    if (BioSharedPreferences.getInstance().hasBio(id)) {
                        BioSharedPreferences.getInstance().removeBio(id);
                    }
                }
                runOnUiThread(() -> cb.accept(signedData));
            }
        };
        Consumer<Exception> onFailure = new Consumer<Exception>() {
            @Override
            public void accept(Exception e) {
                policy.clear();
                runOnUiThread(() -> onError.accept(e));
            }
        };

        // The same success and failure consumers serve both branches; only the client method
        // differs.
        if (!isAccept) {
            this.client.getCertificate(new String[] { id }, plainPolicy, this.secureData, onSuccess, onFailure);
        } else {
            this.client.getAcceptanceCert(new String[] { id }, plainPolicy, this.secureData, onSuccess, onFailure);
        }
    }

    /**
     * Signs every buffer in vData with KSNative.CMSSign using one fetched certificate. A null item
     * or a failing native call posts an error (-4001 or -1101) and the loop continues, so
     * failedHandler may fire several times and completionHandler still fires afterwards with the
     * signatures that did succeed. The bill trail counts vData.size(), skipped items included.
     */
    public void CMSMultiSign(
            String certId,
            Vector<byte[]> vData,
            ProtectedData password,
            BiConsumer<String, Vector<byte[]>> completionHandler,
            Consumer<Exception> failedHandler
    ) {
        // Created per call and filled only inside the client callback, so concurrent calls do not
        // share results.
        Vector<byte[]> signData = new Vector<>();

        KSCertificateExt filteredCert = null;
        boolean b = false;
        for (KSCertificateExt it: certs) {
            if (it.getId() != null && it.getId().equals(certId)) {
                filteredCert = it;
                b = true;
            }
        }
        // b and filteredCert are set together, so this holds exactly when no entry matched.
        // password is cleared because it will not be used.
        if (!b && filteredCert == null) {
            password.clear();
            runOnUiThread(() -> failedHandler.accept(new KSException(-4002)));
            return;
        }

        // The secret is unwrapped before the client call; an unwrap failure clears password and
        // posts the KSException without contacting the client.
        byte[] pwd;
        try {
            pwd = password.getData();
        } catch (KSException e) {
            password.clear();
            runOnUiThread(() -> failedHandler.accept(e));
            return;
        }

        boolean acceptance = filteredCert.isAcceptance();
        // Runs when the client hands back the exported certificate. Its certs parameter hides the
        // field, and only element 0 is used.
        BiConsumer<ExportedCertificate[], Boolean> signFunc = (certs, changed) -> {
            password.clear();
            // secureData unwraps the exported key and secret, and decryptPriKey turns any
            // KSException into null, reported here as -1001 before any item is signed.
            byte[] priKey = decryptPriKey(secureData.getData(certs[0].getKey()), secureData.getData(certs[0].getSecret()));
            if (priKey == null) {
                runOnUiThread(() -> failedHandler.accept(new KSException(-1001)));
                return;
            }
            byte[] cert = certs[0].getCertificate();

            KSCertificate ksCert = null;
            try {
                // Parsed only to return the issuer organization. On failure -213 is posted, yet
                // signing still continues and completionHandler later receives a null issuer.
                ksCert = new KSCertificate(cert, "");
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> failedHandler.accept(new KSException(-213)));
            }

            // Items are signed in input order, and a skipped item leaves no placeholder, so after
            // a skip the positions in signData no longer match those in vData.
            for (byte[] it : vData) {
                if (it == null) {
                    runOnUiThread(() -> failedHandler.accept(new KSException(-4001)));
                    continue;
                }

                // The output buffer is the item length plus 4096 bytes of headroom, and the native
                // call returns the bytes written or a negative value. A 100-byte item gets a
                // 4196-byte buffer, and a returned 1800 yields an exact 1800-byte copy.
                byte out[] = new byte[it.length + 4096];
                int cmsSignLen = KSNative.getInstance().CMSSign(out, it, cert, priKey);
                if (cmsSignLen < 0) {
                    runOnUiThread(() -> failedHandler.accept(new KSException(-1101)));
                    continue;
                }
                byte[] data = new byte[cmsSignLen];
                System.arraycopy(out, 0, data, 0, cmsSignLen);
                signData.add(data);
            }

            if (!acceptance) {
                // The trail is recorded with empty callbacks, so its outcome never reaches the
                // caller; it is counted per request item, not per signature produced.
                client.setBillTrail(false, 0, certId, vData.size(), () -> {}, e -> {});
            } else {
                client.setBillTrailWithAcceptanceCert(false, 0, certId, vData.size(), () -> {}, e -> {});
            }

            // The issuer is null when the certificate could not be parsed; the vector may hold
            // fewer entries than vData.
            String signCert = ksCert != null ? ksCert.getIssuerOrg() : null;
            runOnUiThread(() -> completionHandler.accept(signCert, signData));
        };
        Consumer<Exception> error = exception -> {
            password.clear();
            runOnUiThread(() -> failedHandler.accept(exception));
        };

        if (!acceptance) {
            client.getCertificate(new String[]{certId}, pwd, secureData, signFunc, error);
        } else {
            client.getAcceptanceCert(new String[]{certId}, pwd, secureData, signFunc, error);
        }
    }

    /**
     * Signs one buffer with BriefSign using the certificate whose id equals certId, and
     * passes the exact-length signature to completionHandler.
     */
    public void briefSign(
            String certId,
            byte []vData,
            ProtectedData password,
            Consumer<byte []> completionHandler,
            Consumer<Exception> failedHandler
    ) {
        // Same lookup rule as the other signers: the last entry whose id equals certId is used,
        // and a miss clears password and posts -4002.
        KSCertificateExt filteredCert = null;
        boolean b = false;
        for (KSCertificateExt it: certs) {
            if (it.getId() != null && it.getId().equals(certId)) {
                filteredCert = it;
                b = true;
            }
        }
        if (!b && filteredCert == null) {
            password.clear();
            runOnUiThread(() -> failedHandler.accept(new KSException(-4002)));
            return;
        }

        byte[] pwd;
        try {
            pwd = password.getData();
        } catch (KSException e) {
            password.clear();
            runOnUiThread(() -> failedHandler.accept(e));
            return;
        }

        boolean acceptance = filteredCert.isAcceptance();
        // The trail is recorded only after a successful signature; a decryption or native failure
        // returns before it.
        BiConsumer<ExportedCertificate[], Boolean> signFunc = (certs, changed) -> {
            password.clear();

            byte[] priKey = decryptPriKey(secureData.getData(certs[0].getKey()), secureData.getData(certs[0].getSecret()));
            if (priKey == null) {
                runOnUiThread(() -> failedHandler.accept(new KSException(-1001)));
                return;
            }

            // The trailing 20 is handed unchanged to BriefSign, as in every brief signer here; the
            // output buffer is again the input length plus 4096.
            byte []out = new byte[vData.length + 4096];
            int cmsSignLen = KSNative.getInstance().BriefSign(out, vData, certs[0].getCertificate(), priKey, 20);
            if (cmsSignLen < 0) {
                runOnUiThread(() -> failedHandler.accept(new KSException(-1101)));
                return;
            }

            byte[] data = new byte[cmsSignLen];
            System.arraycopy(out, 0, data, 0, cmsSignLen);
            // The signature is posted before the trail call, so the caller may already be acting
            // on it while the trail request is under way.
            runOnUiThread(() -> completionHandler.accept(data));

            if (!acceptance) {
                client.setBillTrail(false, 0, certId, 1, () -> {}, e -> {});
            } else {
                client.setBillTrailWithAcceptanceCert(false, 0, certId, 1, () -> {}, e -> {});
            }
        };
        Consumer<Exception> error = exception -> {
            password.clear();
            runOnUiThread(() -> failedHandler.accept(exception));
        };

        if (!acceptance) {
            client.getCertificate(new String[]{certId}, pwd, secureData, signFunc, error);
        } else {
            client.getAcceptanceCert(new String[]{certId}, pwd, secureData, signFunc, error);
        }
    }

    /**
     * Multi-item BriefSign counterpart of CMSMultiSign: same lookup, same per-item error posting
     * that does not stop the loop, and the same issuer-plus-vector completion.
     */
    public void briefMultiSign(
            String certId,
            Vector<byte[]> vData,
            ProtectedData password,
            BiConsumer<String, Vector<byte[]>> completionHandler,
            Consumer<Exception> failedHandler
    ) {
        // Filled by the client callback in input order; items that were skipped leave no gap.
        Vector<byte []> data = new Vector<>();

        KSCertificateExt filteredCert = null;
        boolean b = false;
        for (KSCertificateExt it: certs) {
            if (it.getId() != null && it.getId().equals(certId)) {
                filteredCert = it;
                b = true;
            }
        }
        if (!b && filteredCert == null) {
            password.clear();
            runOnUiThread(() -> failedHandler.accept(new KSException(-4002)));
            return;
        }

        byte[] pwd;
        try {
            pwd = password.getData();
        } catch (KSException e) {
            password.clear();
            runOnUiThread(() -> failedHandler.accept(e));
            return;
        }

        boolean acceptance = filteredCert.isAcceptance();
        BiConsumer<ExportedCertificate[], Boolean> signFunc = (certs, changed) -> {
            password.clear();
            byte[] priKey = decryptPriKey(secureData.getData(certs[0].getKey()), secureData.getData(certs[0].getSecret()));
            if (priKey == null) {
                runOnUiThread(() -> failedHandler.accept(new KSException(-1001)));
                return;
            }
            byte[] cert = certs[0].getCertificate();

            KSCertificate ksCert = null;
            try {
                ksCert = new KSCertificate(cert, "");
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> failedHandler.accept(new KSException(-213)));
            }

            for (byte[] vDatum : vData) {
                if (vDatum == null) {
                    runOnUiThread(() -> failedHandler.accept(new KSException(-4001)));
                    continue;
                }

                byte out[] = new byte[vDatum.length + 4096];
                // Each item gets its own buffer of item length plus 4096, and the argument 20 is
                // passed unchanged, as in briefSign.
                int cmsSignLen = KSNative.getInstance().BriefSign(out, vDatum, cert, priKey,20);
                if (cmsSignLen < 0) {
                    runOnUiThread(() -> failedHandler.accept(new KSException(-1101)));
                    continue;
                }

                byte[] d = new byte[cmsSignLen];
                System.arraycopy(out, 0, d, 0, cmsSignLen);
                data.add(d);
            }

            if (!acceptance) {
                client.setBillTrail(false, 0, certId, vData.size(), () -> {}, e -> {});
            } else {
                client.setBillTrailWithAcceptanceCert(false, 0, certId, vData.size(), () -> {}, e -> {});
            }

            String signCert = ksCert != null ? ksCert.getIssuerOrg() : null;
            runOnUiThread(() -> completionHandler.accept(signCert, data));
        };
        Consumer<Exception> error = exception -> {
            password.clear();
            runOnUiThread(() -> failedHandler.accept(exception));
        };

        if (!acceptance) {
            client.getCertificate(new String[]{certId}, pwd, secureData, signFunc, error);
        } else {
            client.getAcceptanceCert(new String[]{certId}, pwd, secureData, signFunc, error);
        }
    }

    /**
     * Signs one buffer with KoscomSign using the certificate whose id equals certId.
     */
    public void koscomCMSSign(
            String certId,
            byte []vData,
            ProtectedData password,
            Consumer<byte []> completionHandler,
            Consumer<Exception> failedHandler
    ) {
        // Unwraps password only after the lookup succeeds, so an unknown id never touches the
        // secret beyond clearing it.
        KSCertificateExt filteredCert = null;
        boolean b = false;
        for (KSCertificateExt it: certs) {
            if (it.getId() != null && it.getId().equals(certId)) {
                filteredCert = it;
                b = true;
            }
        }
        if (!b && filteredCert == null) {
            password.clear();
            runOnUiThread(() -> failedHandler.accept(new KSException(-4002)));
            return;
        }

        byte[] pwd;
        try {
            pwd = password.getData();
        } catch (KSException e) {
            password.clear();
            runOnUiThread(() -> failedHandler.accept(e));
            return;
        }

        boolean acceptance = filteredCert.isAcceptance();
        BiConsumer<ExportedCertificate[], Boolean> signFunc = (certs, changed) -> {
            password.clear();

            byte[] priKey = decryptPriKey(secureData.getData(certs[0].getKey()), secureData.getData(certs[0].getSecret()));
            if (priKey == null) {
                runOnUiThread(() -> failedHandler.accept(new KSException(-1001)));
                return;
            }

            // KoscomSign takes no extra parameter, unlike BriefSign; the headroom rule stays input
            // length plus 4096.
            byte []out = new byte[vData.length + 4096];
            int cmsSignLen = KSNative.getInstance().KoscomSign(out, vData, certs[0].getCertificate(), priKey);
            if (cmsSignLen < 0) {
                runOnUiThread(() -> failedHandler.accept(new KSException(-1101)));
                return;
            }

            // Here the trail is recorded before the signature is copied and posted, the reverse of
            // briefSign and koscomBriefSign.
            if (!acceptance) {
                client.setBillTrail(false, 0, certId, 1, () -> {}, e -> {});
            } else {
                client.setBillTrailWithAcceptanceCert(false, 0, certId, 1, () -> {}, e -> {});
            }
            byte[] data = new byte[cmsSignLen];
            System.arraycopy(out, 0, data, 0, cmsSignLen);
            runOnUiThread(() -> completionHandler.accept(data));
        };
        Consumer<Exception> error = exception -> {
            password.clear();
            runOnUiThread(() -> failedHandler.accept(exception));
        };

        if (!acceptance) {
            client.getCertificate(new String[]{certId}, pwd, secureData, signFunc, error);
        } else {
            client.getAcceptanceCert(new String[]{certId}, pwd, secureData, signFunc, error);
        }
    }

    /**
     * KoscomSign multi-item signer. A -213 parse failure does not stop signing, null items post
     * -4001 and are skipped, native failures post -1101 and are skipped, and completion still
     * follows with the issuer or null.
     */
    public void koscomCMSMultiSign(
            String certId,
            Vector<byte[]> vData,
            ProtectedData password,
            BiConsumer<String, Vector<byte[]>> completionHandler,
            Consumer<Exception> failedHandler
    ) {
        Vector<byte[]> signData = new Vector<>();

        KSCertificateExt filteredCert = null;
        boolean b = false;
        for (KSCertificateExt it: certs) {
            if (it.getId() != null && it.getId().equals(certId)) {
                filteredCert = it;
                b = true;
            }
        }
        if (!b && filteredCert == null) {
            password.clear();
            runOnUiThread(() -> failedHandler.accept(new KSException(-4002)));
            return;
        }

        byte[] pwd;
        try {
            pwd = password.getData();
        } catch (KSException e) {
            password.clear();
            runOnUiThread(() -> failedHandler.accept(e));
            return;
        }

        boolean acceptance = filteredCert.isAcceptance();
        BiConsumer<ExportedCertificate[], Boolean> signFunc = (certs, changed) -> {
            password.clear();
            byte[] priKey = decryptPriKey(secureData.getData(certs[0].getKey()), secureData.getData(certs[0].getSecret()));
            if (priKey == null) {
                runOnUiThread(() -> failedHandler.accept(new KSException(-1001)));
                return;
            }
            byte[] cert = certs[0].getCertificate();

            KSCertificate ksCert = null;
            try {
                ksCert = new KSCertificate(cert, "");
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> failedHandler.accept(new KSException(-213)));
            }

            for (byte[] vDatum : vData) {
                if (vDatum == null) {
                    runOnUiThread(() -> failedHandler.accept(new KSException(-4001)));
                    continue;
                }

                byte out[] = new byte[vDatum.length + 4096];
                int cmsSignLen = KSNative.getInstance().KoscomSign(out, vDatum, cert, priKey);
                if (cmsSignLen < 0) {
                    runOnUiThread(() -> failedHandler.accept(new KSException(-1101)));
                    continue;
                }

                byte[] data = new byte[cmsSignLen];
                System.arraycopy(out, 0, data, 0, cmsSignLen);
                signData.add(data);
            }

            // The count sent is vData.size(), so it includes items that failed or were null.
            if (!acceptance) {
                client.setBillTrail(false, 0, certId, vData.size(), () -> {
                }, e -> {
                });
            } else {
                client.setBillTrailWithAcceptanceCert(false, 0, certId, vData.size(), () -> {
                }, e -> {
                });
            }

            String signCert = ksCert != null ? ksCert.getIssuerOrg() : null;
            runOnUiThread(() -> completionHandler.accept(signCert, signData));
        };
        Consumer<Exception> error = exception -> {
            password.clear();
            runOnUiThread(() -> failedHandler.accept(exception));
        };

        if (!acceptance) {
            client.getCertificate(new String[]{certId}, pwd, secureData, signFunc, error);
        } else {
            client.getAcceptanceCert(new String[]{certId}, pwd, secureData, signFunc, error);
        }
    }

    /**
     * Signs one buffer with KoscomBriefSign using the certificate whose id equals certId. The
     * result is posted before the trail is recorded.
     */
    public void koscomBriefSign(
            String certId,
            byte []vData,
            ProtectedData password,
            Consumer<byte []> completionHandler,
            Consumer<Exception> failedHandler
    ) {
        // One-buffer KoscomBriefSign; the lookup, password handling and fetch choice match
        // koscomCMSSign, while the posting order follows the existing note above.
        KSCertificateExt filteredCert = null;
        boolean b = false;
        for (KSCertificateExt it: certs) {
            if (it.getId() != null && it.getId().equals(certId)) {
                filteredCert = it;
                b = true;
            }
        }
        if (!b && filteredCert == null) {
            password.clear();
            runOnUiThread(() -> failedHandler.accept(new KSException(-4002)));
            return;
        }

        byte[] pwd;
        try {
            pwd = password.getData();
        } catch (KSException e) {
            password.clear();
            runOnUiThread(() -> failedHandler.accept(e));
            return;
        }

        boolean acceptance = filteredCert.isAcceptance();
        BiConsumer<ExportedCertificate[], Boolean> signFunc = (certs, changed) -> {
            password.clear();

            byte[] priKey = decryptPriKey(secureData.getData(certs[0].getKey()), secureData.getData(certs[0].getSecret()));
            if (priKey == null) {
                runOnUiThread(() -> failedHandler.accept(new KSException(-1001)));
                return;
            }

            // The output buffer is sized from vData, the single input buffer here, plus 4096
            // bytes.
            byte []out = new byte[vData.length + 4096];
            int cmsSignLen = KSNative.getInstance().KoscomBriefSign(out, vData, certs[0].getCertificate(), priKey);
            if (cmsSignLen < 0) {
                runOnUiThread(() -> failedHandler.accept(new KSException(-1101)));
                return;
            }

            byte[] data = new byte[cmsSignLen];
            System.arraycopy(out, 0, data, 0, cmsSignLen);
            runOnUiThread(() -> completionHandler.accept(data));

            if (!acceptance) {
                client.setBillTrail(false, 0, certId, 1, () -> {}, e -> {});
            } else {
                client.setBillTrailWithAcceptanceCert(false, 0, certId, 1, () -> {}, e -> {});
            }
        };
        Consumer<Exception> error = exception -> {
            password.clear();
            runOnUiThread(() -> failedHandler.accept(exception));
        };

        if (!acceptance) {
            client.getCertificate(new String[]{certId}, pwd, secureData, signFunc, error);
        } else {
            client.getAcceptanceCert(new String[]{certId}, pwd, secureData, signFunc, error);
        }
    }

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
        // Unlike the other multi signers, the whole signing callback is written out twice, once
        // per fetch call. Both copies behave the same and must be kept in step when signing
        // changes.
        final Vector<byte[]> resultVec = new Vector<byte[]>();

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

        final byte[] data;
        try {
            data = anonymousPassData.getData();
        } catch (KSException e) {
            anonymousPassData.clear();
            runOnUiThread(() -> exceptionListener.accept(e));
            return;
        }

        boolean isAcceptanceCert = foundCert.isAcceptance();
        // Shared by both fetch calls; it clears the password ProtectedData before posting the
        // client's exception.
        final Consumer<Exception> fetchExceptionListener = e -> {
            anonymousPassData.clear();
            runOnUiThread(() -> exceptionListener.accept(e));
        };
        if( !isAcceptanceCert ) {
            client.getCertificate(new String[] { certId }, data, secureData,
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

                    // A parse failure posts -213 and leaves ksCert null, yet signing proceeds, so
                    // the issuer passed on is null.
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

                    // Inside each copy this test always takes the branch matching the fetch that
                    // was made, because isAcceptanceCert cannot change in between.
                    if ( !isAcceptanceCert ) {
                        client.setBillTrail(false, 0,
                                certId, envelopedDataVec.size(), () -> {}, (e) -> {}
                        );
                    }
                    else {
                        client.setBillTrailWithAcceptanceCert(false, 0,
                                certId, envelopedDataVec.size(), () -> {}, (e) -> {}
                        );
                    }
                    String issuerOrg = ksCert != null ? ksCert.getIssuerOrg() : null;
                    runOnUiThread(() -> signDataListener.accept(issuerOrg, resultVec));
                },
                    fetchExceptionListener
                );
        }
        else {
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

                        if ( !isAcceptanceCert ) {
                            client.setBillTrail(false, 0,
                                    certId, envelopedDataVec.size(), () -> {}, (e) -> {}
                            );
                        }
                        else {
                            client.setBillTrailWithAcceptanceCert(false, 0,
                                    certId, envelopedDataVec.size(), () -> {}, (e) -> {}
                            );
                        }
                        String issuerOrg = ksCert != null ? ksCert.getIssuerOrg() : null;
                        runOnUiThread(() -> signDataListener.accept(issuerOrg, resultVec));
                    },
                    fetchExceptionListener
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
        // Single-item CMSSignHash signer. The native call gets the data and a separate attribute
        // buffer, and the certificate comes from getCertificate or getAcceptanceCert exactly as in
        // the other signers.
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

        final byte[] data;
        try {
            data = anonymousPassData.getData();
        } catch (KSException e) {
            anonymousPassData.clear();
            runOnUiThread(() -> exceptionListener.accept(e));
            return;
        }

        boolean isAcceptanceCert = foundCert.isAcceptance();
        final Consumer<Exception> fetchExceptionListener = e -> {
            anonymousPassData.clear();
            runOnUiThread(() -> exceptionListener.accept(e));
        };
        if( !isAcceptanceCert ) {
            client.getCertificate(new String[] { certId }, data, secureData,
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

                        // Output capacity is derived from henvelopedData's length plus 4096;
                        // hEnvelopedSignedAttrs is passed through unchanged.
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

                        // The signature is posted before the trail is recorded; the trail counts
                        // one use.
                        runOnUiThread(() -> signDataListener.accept(signedData));

                        if ( !isAcceptanceCert ) {
                            client.setBillTrail(false, 0,
                                    certId, 1, () -> {}, (e) -> {}
                            );
                        }
                        else {
                            client.setBillTrailWithAcceptanceCert(false, 0,
                                    certId, 1, () -> {}, (e) -> {}
                            );
                        }

                    }, fetchExceptionListener
            );
        }
        else {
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

                        if ( !isAcceptanceCert ) {
                            client.setBillTrail(false, 0,
                                    certId, 1, () -> {}, (e) -> {}
                            );
                        }
                        else {
                            client.setBillTrailWithAcceptanceCert(false, 0,
                                    certId, 1, () -> {}, (e) -> {}
                            );
                        }

                    }, fetchExceptionListener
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
        // Signs each vector item with CMSSignHash, reusing the same hEnvelopedSignedAttrs for
        // every item; per-item errors post and the loop continues.
        final Vector<byte[]> resultVec = new Vector<byte[]>();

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

        final byte[] data;
        try {
            data = anonymousPassData.getData();
        } catch (KSException e) {
            anonymousPassData.clear();
            runOnUiThread(() -> exceptionListener.accept(e));
            return;
        }

        boolean isAcceptanceCert = foundCert.isAcceptance();
        final Consumer<Exception> fetchExceptionListener = e -> {
            anonymousPassData.clear();
            runOnUiThread(() -> exceptionListener.accept(e));
        };
        if( !isAcceptanceCert ) {
            client.getCertificate(new String[] { certId }, data, secureData,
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
                            // Each item has its own buffer of length plus 4096; the attribute
                            // buffer is shared across all calls.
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

                        if ( !isAcceptanceCert ) {
                            client.setBillTrail(false, 0,
                                    certId, envelopedDataVec.size(), () -> {}, (e) -> {}
                            );
                        }
                        else {
                            client.setBillTrailWithAcceptanceCert(false, 0,
                                    certId, envelopedDataVec.size(), () -> {}, (e) -> {}
                            );
                        }
                        String issuerOrg = ksCert != null ? ksCert.getIssuerOrg() : null;
                        runOnUiThread(() -> signDataListener.accept(issuerOrg, resultVec));
                    }, fetchExceptionListener
            );
        }
        else {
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

                        if ( !isAcceptanceCert ) {
                            client.setBillTrail(false, 0,
                                    certId, envelopedDataVec.size(), () -> {}, (e) -> {}
                            );
                        }
                        else {
                            client.setBillTrailWithAcceptanceCert(false, 0,
                                    certId, envelopedDataVec.size(), () -> {}, (e) -> {}
                            );
                        }
                        String issuerOrg = ksCert != null ? ksCert.getIssuerOrg() : null;
                        runOnUiThread(() -> signDataListener.accept(issuerOrg, resultVec));
                    }, fetchExceptionListener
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
        // Single-item BriefSignHash signer. Unlike BriefSign, the native call takes no trailing
        // numeric argument, and one trail use is recorded after the signature is posted.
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
        final byte[] data;
        try {
            data = anonymousPassData.getData();
        } catch (KSException e) {
            anonymousPassData.clear();
            runOnUiThread(() -> exceptionListener.accept(e));
            return;
        }
        boolean isAcceptanceCert = foundCert.isAcceptance();
        final Consumer<Exception> fetchExceptionListener = e -> {
            anonymousPassData.clear();
            runOnUiThread(() -> exceptionListener.accept(e));
        };

        if( !isAcceptanceCert ) {
            client.getCertificate(new String[] { certId }, data, secureData,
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
                        // signedData is the caller's input here, and signature is the trimmed
                        // output.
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

                        if ( !isAcceptanceCert ) {
                            client.setBillTrail(false, 0,
                                    certId, 1, () -> {}, (e) -> {}
                            );
                        }
                        else {
                            client.setBillTrailWithAcceptanceCert(false, 0,
                                    certId, 1, () -> {}, (e) -> {}
                            );
                        }
                    }, fetchExceptionListener
            );
        }
        else {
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

                        if ( !isAcceptanceCert ) {
                            client.setBillTrail(false, 0,
                                    certId, 1, () -> {}, (e) -> {}
                            );
                        }
                        else {
                            client.setBillTrailWithAcceptanceCert(false, 0,
                                    certId, 1, () -> {}, (e) -> {}
                            );
                        }
                    }, fetchExceptionListener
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

        // Multi-item BriefSignHash signer; the issuer organization comes from parsing the fetched
        // certificate and is null when parsing fails.
        final Vector<byte[]> resultVec = new Vector<byte[]>();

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

        final byte[] data;
        try {
            data = anonymousPassData.getData();
        } catch (KSException e) {
            anonymousPassData.clear();
            runOnUiThread(() -> exceptionListener.accept(e));
            return;
        }

        boolean isAcceptanceCert = foundCert.isAcceptance();
        final Consumer<Exception> fetchExceptionListener = e -> {
            anonymousPassData.clear();
            runOnUiThread(() -> exceptionListener.accept(e));
        };
        if( !isAcceptanceCert ) {
            client.getCertificate(new String[] { certId }, data, secureData,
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

                        // Skipped null items and native failures each post their own error, so
                        // several errors may reach exceptionListener before signDataListener is
                        // called.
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

                        if ( !isAcceptanceCert ) {
                            client.setBillTrail(false, 0,
                                    certId, envelopedDataVec.size(), () -> {}, (e) -> {}
                            );
                        }
                        else {
                            client.setBillTrailWithAcceptanceCert(false, 0,
                                    certId, envelopedDataVec.size(), () -> {}, (e) -> {}
                            );
                        }
                        String issuerOrg = ksCert != null ? ksCert.getIssuerOrg() : null;
                        runOnUiThread(() -> signDataListener.accept(issuerOrg, resultVec));
                    }, fetchExceptionListener
            );
        }
        else {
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

                        if ( !isAcceptanceCert ) {
                            client.setBillTrail(false, 0,
                                    certId, envelopedDataVec.size(), () -> {}, (e) -> {}
                            );
                        }
                        else {
                            client.setBillTrailWithAcceptanceCert(false, 0,
                                    certId, envelopedDataVec.size(), () -> {}, (e) -> {}
                            );
                        }
                        String issuerOrg = ksCert != null ? ksCert.getIssuerOrg() : null;
                        runOnUiThread(() -> signDataListener.accept(issuerOrg, resultVec));
                    }, fetchExceptionListener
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
        // Single-item KoscomSignHash signer with an attribute buffer. Its structure mirrors
        // CMSSignHash, only the native routine differs.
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

        final byte[] data;
        try {
            data = anonymousPassData.getData();
        } catch (KSException e) {
            anonymousPassData.clear();
            runOnUiThread(() -> exceptionListener.accept(e));
            return;
        }

        boolean isAcceptanceCert = foundCert.isAcceptance();
        final Consumer<Exception> fetchExceptionListener = e -> {
            anonymousPassData.clear();
            runOnUiThread(() -> exceptionListener.accept(e));
        };
        if( !isAcceptanceCert ) {
            client.getCertificate(new String[] { certId }, data, secureData,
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

                        byte[] outBuffer = new byte[ signedData.length + 4096 ];
                        // Same argument order as CMSSignHash: output, input, attributes,
                        // certificate, private key.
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

                        if ( !isAcceptanceCert ) {
                            client.setBillTrail(false, 0,
                                    certId, 1, () -> {}, (e) -> {}
                            );
                        }
                        else {
                            client.setBillTrailWithAcceptanceCert(false, 0,
                                    certId, 1, () -> {}, (e) -> {}
                            );
                        }

                    }, fetchExceptionListener
            );
        }
        else {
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
                        if ( !isAcceptanceCert ) {
                            client.setBillTrail(false, 0,
                                    certId, 1, () -> {}, (e) -> {}
                            );
                        }
                        else {
                            client.setBillTrailWithAcceptanceCert(false, 0,
                                    certId, 1, () -> {}, (e) -> {}
                            );
                        }

                    }, fetchExceptionListener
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

        // Multi-item KoscomSignHash signer with one shared attribute buffer. It keeps signing
        // after per-item failures and reports the issuer organization with the results.
        final Vector<byte[]> resultVec = new Vector<byte[]>();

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

        final byte[] data;
        try {
            data = anonymousPassData.getData();
        } catch (KSException e) {
            anonymousPassData.clear();
            runOnUiThread(() -> exceptionListener.accept(e));
            return;
        }

        boolean isAcceptanceCert = foundCert.isAcceptance();
        final Consumer<Exception> fetchExceptionListener = e -> {
            anonymousPassData.clear();
            runOnUiThread(() -> exceptionListener.accept(e));
        };
        if( !isAcceptanceCert ) {
            client.getCertificate(new String[] { certId }, data, secureData,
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
                            // A negative return marks only that item as failed; earlier signatures
                            // stay in resultVec.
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

                        if ( !isAcceptanceCert ) {
                            client.setBillTrail(false, 0,
                                    certId, envelopedDataVec.size(), () -> {}, (e) -> {}
                            );
                        }
                        else {
                            client.setBillTrailWithAcceptanceCert(false, 0,
                                    certId, envelopedDataVec.size(), () -> {}, (e) -> {}
                            );
                        }
                        String issuerOrg = ksCert != null ? ksCert.getIssuerOrg() : null;
                        runOnUiThread(() -> signDataListener.accept(issuerOrg, resultVec));
                    }, fetchExceptionListener
            );
        }
        else {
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

                        if ( !isAcceptanceCert ) {
                            client.setBillTrail(false, 0,
                                    certId, envelopedDataVec.size(), () -> {}, (e) -> {}
                            );
                        }
                        else {
                            client.setBillTrailWithAcceptanceCert(false, 0,
                                    certId, envelopedDataVec.size(), () -> {}, (e) -> {}
                            );
                        }
                        String issuerOrg = ksCert != null ? ksCert.getIssuerOrg() : null;
                        runOnUiThread(() -> signDataListener.accept(issuerOrg, resultVec));
                    }, fetchExceptionListener
            );
        }

    }

    /**
     * Signs one precomputed hash. On success, completion gets the trimmed signature once. Every
     * failure path has cleared password by the time errorHandler is called, and
     * errorHandler is called once.
     */
    public void CMSSignHashWithSigningTime(
            String identifier,
            byte[] hash,
            ProtectedData password,
            Consumer<byte[]> completion,
            Consumer<Exception> errorHandler) {
        // Lookup keeps the last entry whose id equals identifier; a miss clears password and posts
        // -4002 before anything else runs.
        boolean containedHandle = false;
        KSCertificateExt certEx = null;
        for (KSCertificateExt eachCert : certs) {
            String certId = eachCert.getId();
            if (certId != null && certId.equals(identifier)) {
                containedHandle = true;
                certEx = eachCert;
            }
        }
        if (!containedHandle && certEx == null) {
            password.clear();
            runOnUiThread(() -> errorHandler.accept(new KSException(-4002)));
            return;
        }
        byte[] passwordBytes;
        try {
            passwordBytes = password.getData();
        } catch (KSException e) {
            password.clear();
            runOnUiThread(() -> errorHandler.accept(e));
            return;
        }
        boolean isCertAcceptance = certEx.isAcceptance();
        // Used only for client fetch failures; errors raised inside the certificate callback are
        // posted directly, after password has already been cleared there.
        Consumer<Exception> failure = e -> {
            password.clear();
            runOnUiThread(() -> {
                errorHandler.accept(e);
            });
        };
        // 서명
        BiConsumer<ExportedCertificate[], Boolean> certificatConsumer = (cert, status) -> {
            password.clear();
            byte[] key = cert[0].getKey();
            byte[] secret = cert[0].getSecret();
            byte[] encKey = secureData.getData(key);
            byte[] encSec = secureData.getData(secret);
            byte[] priBytes = decryptPriKey(encKey, encSec);
            if (priBytes == null) {
                runOnUiThread(() -> errorHandler.accept(new KSException(-1001)));
                return;
            }
            // CMSSignHashWithSigningTime takes no time argument, unlike CMSSignWithSigningTime,
            // which also receives format bytes.
            byte[] signData = new byte[hash.length + 4096];
            int signLen = KSNative.getInstance().CMSSignHashWithSigningTime(signData, hash, cert[0].getCertificate(), priBytes);
            if (signLen < 0) {
                runOnUiThread(() -> errorHandler.accept(new KSException(-1101)));
                return;
            }
            byte[] sign = new byte[signLen];
            System.arraycopy(signData, 0, sign, 0, signLen);
            runOnUiThread(() -> completion.accept(sign));
            // 거래이력 로깅
            if (!isCertAcceptance) {
                client.setBillTrail(false, 0, identifier, 1,  () -> {
                    // Nothing to do
                }, e -> {
                    // Nothing to do
                });
            } else {
                client.setBillTrailWithAcceptanceCert(false, 0, identifier, 1, () -> {
                    // Nothing to do
                }, e -> {
                    // Nothing to do
                });
            }
        };

        if (!isCertAcceptance) {
            client.getCertificate(
                    new String[]{identifier},
                    passwordBytes,
                    secureData,
                    certificatConsumer,
                    failure);
        } else {
            client.getAcceptanceCert(
                    new String[]{identifier},
                    passwordBytes,
                    secureData,
                    certificatConsumer,
                    failure);
        }
    }

    /**
     * Differs from the older multi signers in that a certificate parse failure posts -213 and
     * returns without signing or recording a trail, so the issuer given to completion is never
     * null.
     */
    public void CMSMultiSignHashWithSigningTime(
            String identifier,
            Vector<byte[]> hash,
            ProtectedData password,
            BiConsumer<String, Vector<byte[]>> completion,
            Consumer<Exception> errorHandler) {
        Vector<byte[]> signatures = new Vector<>();

        boolean containedHandle = false;
        KSCertificateExt certEx = null;
        for (KSCertificateExt eachCert : certs) {
            String certId = eachCert.getId();
            if (certId != null && certId.equals(identifier)) {
                containedHandle = true;
                certEx = eachCert;
            }
        }
        if (!containedHandle && certEx == null) {
            password.clear();
            runOnUiThread(() -> errorHandler.accept(new KSException(-4002)));
            return;
        }
        byte[] passwordBytes;
        try {
            passwordBytes = password.getData();
        } catch (KSException e) {
            password.clear();
            runOnUiThread(() -> errorHandler.accept(e));
            return;
        }
        boolean isCertAcceptance = certEx.isAcceptance();
        Consumer<Exception> failure = e -> {
            password.clear();
            runOnUiThread(() -> {
                errorHandler.accept(e);
            });
        };
        // 서명
        BiConsumer<ExportedCertificate[], Boolean> certificatConsumer = (cert, status) -> {
            password.clear();
            byte[] key = cert[0].getKey();
            byte[] secret = cert[0].getSecret();
            byte[] encKey = secureData.getData(key);
            byte[] encSec = secureData.getData(secret);
            byte[] priBytes = decryptPriKey(encKey, encSec);
            if (priBytes == null) {
                runOnUiThread(() -> errorHandler.accept(new KSException(-1001)));
                return;
            }
            // Parsing comes before the loop, so a -213 failure means no signature is attempted.
            KSCertificate ksCertificate = null;
            try {
                ksCertificate = new KSCertificate(cert[0].getCertificate(), "");
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> errorHandler.accept(new KSException(-213)));
                return;
            }
            for (byte[] eachHash : hash) {
                if (eachHash == null) {
                    runOnUiThread(() -> errorHandler.accept(new KSException(-4001)));
                    continue;
                }
                byte[] signData = new byte[eachHash.length + 4096];
                int signLen = KSNative.getInstance().CMSSignHashWithSigningTime(signData, eachHash, cert[0].getCertificate(), priBytes);
                if (signLen < 0) {
                    runOnUiThread(() -> errorHandler.accept(new KSException(-1101)));
                    continue;
                }
                byte[] sign = new byte[signLen];
                System.arraycopy(signData, 0, sign, 0, signLen);
                signatures.add(sign);
            }
            // 거래이력 로깅
            if (!isCertAcceptance) {
                client.setBillTrail(false, 0, identifier, hash.size(), () -> {
                    // Nothing to do
                }, e -> {
                    // Nothing to do
                });
            } else {
                client.setBillTrailWithAcceptanceCert(false, 0, identifier, hash.size(), () -> {
                    // Nothing to do
                }, e -> {
                    // Nothing to do
                });
            }
            // Safe to call without a null check because the parse failure path returned above.
            String issuerOrg = ksCertificate.getIssuerOrg();
            runOnUiThread(() -> completion.accept(issuerOrg, signatures));
        };

        if (!isCertAcceptance) {
            client.getCertificate(
                    new String[]{identifier},
                    passwordBytes,
                    secureData,
                    certificatConsumer,
                    failure);
        } else {
            client.getAcceptanceCert(
                    new String[]{identifier},
                    passwordBytes,
                    secureData,
                    certificatConsumer,
                    failure);
        }
    }

    /**
     * Single-item signer whose format string is passed to CMSSignWithSigningTime as the bytes from
     * String.getBytes() in the platform default charset; a null format would fail inside the
     * callback.
     */
    public void CMSSignWithSigningTime(
            String identifier,
            byte[] hash,
            ProtectedData password,
            String format,
            Consumer<byte[]> completion,
            Consumer<Exception> errorHandler) {
        boolean containedHandle = false;
        KSCertificateExt certEx = null;
        for (KSCertificateExt eachCert : certs) {
            String certId = eachCert.getId();
            if (certId != null && certId.equals(identifier)) {
                containedHandle = true;
                certEx = eachCert;
            }
        }
        if (!containedHandle && certEx == null) {
            password.clear();
            runOnUiThread(() -> errorHandler.accept(new KSException(-4002)));
            return;
        }
        byte[] passwordBytes;
        try {
            passwordBytes = password.getData();
        } catch (KSException e) {
            password.clear();
            runOnUiThread(() -> errorHandler.accept(e));
            return;
        }
        boolean isCertAcceptance = certEx.isAcceptance();
        Consumer<Exception> failure = e -> {
            password.clear();
            runOnUiThread(() -> {
                errorHandler.accept(e);
            });
        };
        // 서명
        BiConsumer<ExportedCertificate[], Boolean> certificatConsumer = (cert, status) -> {
            password.clear();
            byte[] key = cert[0].getKey();
            byte[] secret = cert[0].getSecret();
            byte[] encKey = secureData.getData(key);
            byte[] encSec = secureData.getData(secret);
            byte[] priBytes = decryptPriKey(encKey, encSec);
            if (priBytes == null) {
                runOnUiThread(() -> errorHandler.accept(new KSException(-1001)));
                return;
            }
            byte[] signData = new byte[hash.length + 4096];
            // format.getBytes() is evaluated here inside the callback, after the certificate
            // fetch, not when the method is called.
            int signLen = KSNative.getInstance().CMSSignWithSigningTime(signData, hash, cert[0].getCertificate(), priBytes, format.getBytes());
            if (signLen < 0) {
                runOnUiThread(() -> errorHandler.accept(new KSException(-1101)));
                return;
            }
            byte[] sign = new byte[signLen];
            System.arraycopy(signData, 0, sign, 0, signLen);
            runOnUiThread(() -> completion.accept(sign));
            // 거래이력 로깅
            if (!isCertAcceptance) {
                client.setBillTrail(false, 0, identifier, 1,  () -> {
                    // Nothing to do
                }, e -> {
                    // Nothing to do
                });
            } else {
                client.setBillTrailWithAcceptanceCert(false, 0, identifier, 1, () -> {
                    // Nothing to do
                }, e -> {
                    // Nothing to do
                });
            }
        };

        if (!isCertAcceptance) {
            client.getCertificate(
                    new String[]{identifier},
                    passwordBytes,
                    secureData,
                    certificatConsumer,
                    failure);
        } else {
            client.getAcceptanceCert(
                    new String[]{identifier},
                    passwordBytes,
                    secureData,
                    certificatConsumer,
                    failure);
        }

    }

    /**
     * Multi-item CMSSignWithSigningTime signer. format is converted to bytes again for every item,
     * a parse failure aborts before signing, and per-item failures post and continue.
     */
    public void CMSMultiSignWithSigningTime(
            String identifier,
            Vector<byte[]> hash,
            ProtectedData password,
            String format,
            BiConsumer<String, Vector<byte[]>> completion,
            Consumer<Exception> errorHandler) {
        Vector<byte[]> signatures = new Vector<>();

        boolean containedHandle = false;
        KSCertificateExt certEx = null;
        for (KSCertificateExt eachCert : certs) {
            String certId = eachCert.getId();
            if (certId != null && certId.equals(identifier)) {
                containedHandle = true;
                certEx = eachCert;
            }
        }
        if (!containedHandle && certEx == null) {
            password.clear();
            runOnUiThread(() -> errorHandler.accept(new KSException(-4002)));
            return;
        }
        byte[] passwordBytes;
        try {
            passwordBytes = password.getData();
        } catch (KSException e) {
            password.clear();
            runOnUiThread(() -> errorHandler.accept(e));
            return;
        }
        boolean isCertAcceptance = certEx.isAcceptance();
        Consumer<Exception> failure = e -> {
            password.clear();
            runOnUiThread(() -> {
                errorHandler.accept(e);
            });
        };
        // 서명
        BiConsumer<ExportedCertificate[], Boolean> certificatConsumer = (cert, status) -> {
            password.clear();
            byte[] key = cert[0].getKey();
            byte[] secret = cert[0].getSecret();
            byte[] encKey = secureData.getData(key);
            byte[] encSec = secureData.getData(secret);
            byte[] priBytes = decryptPriKey(encKey, encSec);
            if (priBytes == null) {
                runOnUiThread(() -> errorHandler.accept(new KSException(-1001)));
                return;
            }
            KSCertificate ksCertificate = null;
            try {
                ksCertificate = new KSCertificate(cert[0].getCertificate(), "");
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> errorHandler.accept(new KSException(-213)));
                return;
            }
            for (byte[] eachHash : hash) {
                if (eachHash == null) {
                    runOnUiThread(() -> errorHandler.accept(new KSException(-4001)));
                    continue;
                }
                byte[] signData = new byte[eachHash.length + 4096];
                // Every item is signed with the same format bytes and the same decrypted key.
                int signLen = KSNative.getInstance().CMSSignWithSigningTime(signData, eachHash, cert[0].getCertificate(), priBytes, format.getBytes());
                if (signLen < 0) {
                    runOnUiThread(() -> errorHandler.accept(new KSException(-1101)));
                    continue;
                }
                byte[] sign = new byte[signLen];
                System.arraycopy(signData, 0, sign, 0, signLen);
                signatures.add(sign);
            }
            // 거래이력 로깅
            if (!isCertAcceptance) {
                client.setBillTrail(false, 0, identifier, hash.size(), () -> {
                    // Nothing to do
                }, e -> {
                    // Nothing to do
                });
            } else {
                client.setBillTrailWithAcceptanceCert(false, 0, identifier, hash.size(), () -> {
                    // Nothing to do
                }, e -> {
                    // Nothing to do
                });
            }
            String issuerOrg = ksCertificate.getIssuerOrg();
            runOnUiThread(() -> completion.accept(issuerOrg, signatures));
        };

        if (!isCertAcceptance) {
            client.getCertificate(
                    new String[]{identifier},
                    passwordBytes,
                    secureData,
                    certificatConsumer,
                    failure);
        } else {
            client.getAcceptanceCert(
                    new String[]{identifier},
                    passwordBytes,
                    secureData,
                    certificatConsumer,
                    failure);
        }
    }

    /**
     * Behaves as CMSMultiSignWithSigningTime with the same native routine and format handling.
     * Unlike MydataSignCache, the issuer goes to completion as its own argument rather than as the
     * vector's first element.
     */
    public void MydataSign(
            String identifier,
            Vector<byte[]> hash,
            ProtectedData password,
            String format,
            BiConsumer<String, Vector<byte[]>> completion,
            Consumer<Exception> errorHandler) {

        boolean containedHandle = false;
        KSCertificateExt certEx = null;
        for (KSCertificateExt eachCert : certs) {
            String certId = eachCert.getId();
            if (certId != null && certId.equals(identifier)) {
                containedHandle = true;
                certEx = eachCert;
            }
        }
        if (!containedHandle && certEx == null) {
            password.clear();
            runOnUiThread(() -> errorHandler.accept(new KSException(-4002)));
            return;
        }
        byte[] passwordBytes;
        try {
            passwordBytes = password.getData();
        } catch (KSException e) {
            password.clear();
            runOnUiThread(() -> errorHandler.accept(e));
            return;
        }
        boolean isCertAcceptance = certEx.isAcceptance();
        Consumer<Exception> failure = e -> {
            password.clear();
            runOnUiThread(() -> {
                errorHandler.accept(e);
            });
        };
        // 서명
        BiConsumer<ExportedCertificate[], Boolean> certificatConsumer = (cert, status) -> {
            password.clear();
            byte[] key = cert[0].getKey();
            byte[] secret = cert[0].getSecret();
            byte[] encKey = secureData.getData(key);
            byte[] encSec = secureData.getData(secret);
            byte[] priBytes = decryptPriKey(encKey, encSec);
            if (priBytes == null) {
                runOnUiThread(() -> errorHandler.accept(new KSException(-1001)));
                return;
            }

            // The result vector is created inside the callback, so each client response builds its
            // own list.
            Vector<byte[]> sign = new Vector<>();
            KSCertificate ksCertificate = null;
            try {
                ksCertificate = new KSCertificate(cert[0].getCertificate(), "");
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> errorHandler.accept(new KSException(-213)));
                return;
            }
            for (byte[] eachHash : hash) {
                if (eachHash == null) {
                    runOnUiThread(() -> errorHandler.accept(new KSException(-4001)));
                    continue;
                }
                byte[] signData = new byte[eachHash.length + 4096];
                int signLen = KSNative.getInstance().CMSSignWithSigningTime(signData, eachHash, cert[0].getCertificate(), priBytes, format.getBytes());
                if (signLen < 0) {
                    runOnUiThread(() -> errorHandler.accept(new KSException(-1101)));
                    continue;
                }
                byte[] eachSign = new byte[signLen];
                System.arraycopy(signData, 0, eachSign, 0, signLen);
                sign.add(eachSign);
            }
            // 거래이력 로깅
            if (!isCertAcceptance) {
                client.setBillTrail(false, 0, identifier, hash.size(), () -> {
                    // Nothing to do
                }, e -> {
                    // Nothing to do
                });
            } else {
                client.setBillTrailWithAcceptanceCert(false, 0, identifier, hash.size(), () -> {
                    // Nothing to do
                }, e -> {
                    // Nothing to do
                });
            }
            String issuerOrg = ksCertificate.getIssuerOrg();
            runOnUiThread(() -> completion.accept(issuerOrg, sign));
        };

        if (!isCertAcceptance) {
            client.getCertificate(
                    new String[]{identifier},
                    passwordBytes,
                    secureData,
                    certificatConsumer,
                    failure);
        } else {
            client.getAcceptanceCert(
                    new String[]{identifier},
                    passwordBytes,
                    secureData,
                    certificatConsumer,
                    failure);
        }

    }

    /**
     * Returns a value taken from the private key through KSPkcs8Util.getRandom instead of signing.
     * A null result is reported as -1001, a successful result counts as one trail use, and lookup
     * and password handling match the signers.
     */
    public void getRandom(
            String identifier,
            ProtectedData password,
            Consumer<byte[]> completion,
            Consumer<Exception> errorHandler) {

        boolean containedHandle = false;
        KSCertificateExt certEx = null;
        for (KSCertificateExt eachCert : certs) {
            String certId = eachCert.getId();
            if (certId != null && certId.equals(identifier)) {
                containedHandle = true;
                certEx = eachCert;
            }
        }
        if (!containedHandle && certEx == null) {
            password.clear();
            runOnUiThread(() -> errorHandler.accept(new KSException(-4002)));
            return;
        }
        byte[] passwordBytes;
        try {
            passwordBytes = password.getData();
        } catch (KSException e) {
            password.clear();
            runOnUiThread(() -> errorHandler.accept(e));
            return;
        }
        boolean isCertAcceptance = certEx.isAcceptance();
        Consumer<Exception> failure = e -> {
            password.clear();
            runOnUiThread(() -> {
                errorHandler.accept(e);
            });
        };
        // 개인키의 랜덤값 추출
        BiConsumer<ExportedCertificate[], Boolean> certificatConsumer = (cert, status) -> {
            password.clear();
            byte[] key = cert[0].getKey();
            byte[] secret = cert[0].getSecret();
            byte[] encKey = secureData.getData(key);
            byte[] encSec = secureData.getData(secret);
            // The key is not decrypted here: getRandom receives the unwrapped key and secret
            // directly.
            byte[] random = new KSPkcs8Util().getRandom(encKey, encSec);
            if (random == null) {
                runOnUiThread(() -> errorHandler.accept(new KSException(-1001)));
                return;
            }
            // rand is a fresh array, separate from random, so the caller holds its own copy.
            byte[] rand = random.clone();
            runOnUiThread(() -> completion.accept(rand));

            // 거래이력 로깅
            if (!isCertAcceptance) {
                client.setBillTrail(false, 0, identifier, 1,  () -> {
                    // Nothing to do
                }, e -> {
                    // Nothing to do
                });
            } else {
                client.setBillTrailWithAcceptanceCert(false, 0, identifier, 1, () -> {
                    // Nothing to do
                }, e -> {
                    // Nothing to do
                });
            }
        };

        if (!isCertAcceptance) {
            client.getCertificate(
                    new String[]{identifier},
                    passwordBytes,
                    secureData,
                    certificatConsumer,
                    failure);
        } else {
            client.getAcceptanceCert(
                    new String[]{identifier},
                    passwordBytes,
                    secureData,
                    certificatConsumer,
                    failure);
        }

    }

    /**
     * Fetches the certificate with pin and checks password against it with
     * KSPkcs8Util.selfUserByteVerify. A result of 0 posts completion and records one trail use;
     * any other value is posted as a KSException carrying that value.
     */
    public void selfUserVerify(final String identifier, final ProtectedData password, final ProtectedData pin, final Runnable completion, final Consumer<Exception> failure) {
        boolean finded = false;
        KSCertificateExt foundCert = null;
        for (KSCertificateExt item : certs) {
            if (item.getId() != null && item.getId().equals(identifier)) {
                finded = true;
                foundCert = item;
            }
        }

        if (!finded && foundCert == null) {
            pin.clear();
            password.clear();

            runOnUiThread(() -> failure.accept(new KSException(-4002)));

            return;
        }

        byte[] pinBytes;
        byte[] passwordBytes;
        try {
            pinBytes = pin.getData();
            passwordBytes = password.getData();
        } catch (KSException ksException) {
            pin.clear();
            password.clear();

            runOnUiThread(() -> failure.accept(ksException));

            return;
        }

        // The clone is what the callback verifies with, and KSUtil.removeBytes wipes it right
        // after use; verification happens only after pin and password have been cleared.
        final byte[] passwordCopy = passwordBytes.clone();
        final boolean acceptance = foundCert.isAcceptance();

        final BiConsumer<ExportedCertificate[], Boolean> onCertificateReceived = (response, isAcceptance) -> {
            pin.clear();
            password.clear();

            // Certificate, key, the password copy and the secret go to the verifier in that order;
            // both the key and the secret are unwrapped through secureData first.
            final int result = new KSPkcs8Util().selfUserByteVerify(response[0].getCertificate(), secureData.getData(response[0].getKey()), passwordCopy, secureData.getData(response[0].getSecret()));
            KSUtil.removeBytes(passwordCopy);

            // Only an exact 0 counts as success; for example a returned -5 reaches failure as new
            // KSException(-5).
            if (result == 0) {
                runOnUiThread(() -> completion.run());

                // Record the usage; its outcome is ignored
                if (!acceptance) {
                    client.setBillTrail(false, 0, identifier, 1, () -> {}, exception -> {});
                } else {
                    client.setBillTrailWithAcceptanceCert(false, 0, identifier, 1, () -> {}, exception -> {});
                }

                return;
            }

            runOnUiThread(() -> failure.accept(new KSException(result)));
        };

        final Consumer<Exception> onFailure = exception -> {
            pin.clear();
            password.clear();

            runOnUiThread(() -> failure.accept(exception));
        };

        if (!acceptance) {
            client.getCertificate(new String[]{identifier}, pinBytes, secureData, onCertificateReceived, onFailure);
        } else {
            client.getAcceptanceCert(new String[]{identifier}, pinBytes, secureData, onCertificateReceived, onFailure);
        }
    }

    /**
     * Refuses acceptance certificates with UseAcceptanceCertException; otherwise it drops the bio
     * entry and asks the client to delete. completion and failure go to the client unwrapped, so
     * only the lookup failures are posted to the main thread by this method.
     */
    public void deleteCert(final String identifier, final Runnable completion, final Consumer<Exception> failure) {
        boolean finded = false;
        KSCertificateExt foundCert = null;
        for (KSCertificateExt item : certs) {
            if (item.getId() != null && item.getId().equals(identifier)) {
                finded = true;
                foundCert = item;
            }
        }

        if (!finded && foundCert == null) {
            runOnUiThread(() -> failure.accept(new KSException(-4002)));

            return;
        }

        // This check needs foundCert, which is non-null past the lookup test because the match
        // flag and the entry are set together.
        if (foundCert.isAcceptance()) {
            runOnUiThread(() -> failure.accept(new UseAcceptanceCertException()));

            return;
        }

        if (BioSharedPreferences.getInstance().hasBio(identifier)) {
            BioSharedPreferences.getInstance().removeBio(identifier);
        }

        // The bio entry is already gone at this point even if the server deletion fails.
        client.deleteCertificate(new String[]{identifier}, completion, failure);
    }

    /**
     * Checks the PIN by fetching the certificate and decrypting its key; completion is posted only
     * if decryptPriKey yields a key. pin is cleared on the lookup, unwrap and fetch-failure paths.
     */
    public void checkPwd(final String identifier, final ProtectedData pin, final Runnable completion, final Consumer<Exception> failure) {
        boolean finded = false;
        KSCertificateExt foundCert = null;
        for (KSCertificateExt item : certs) {
            if (item.getId() != null && item.getId().equals(identifier)) {
                finded = true;
                foundCert = item;
            }
        }

        if (!finded && foundCert == null) {
            pin.clear();

            runOnUiThread(() -> failure.accept(new KSException(-4002)));

            return;
        }

        byte[] pinBytes = null;
        try {
            pinBytes = pin.getData();
        } catch (KSException ksException) {
            pin.clear();

            runOnUiThread(() -> failure.accept(ksException));

            return;
        }

        // The decrypted key is used only as a success signal and is not returned.
        final BiConsumer<ExportedCertificate[], Boolean> onCertificateReceived = (response, isAcceptance) -> {
            // Decrypt private key
            final byte[] key = decryptPriKey(secureData.getData(response[0].getKey()), secureData.getData(response[0].getSecret()));
            if (key == null) {
                runOnUiThread(() -> failure.accept(new KSException(-1001)));

                return;
            }

            // Posts completion itself, so it reaches the caller on the main thread.
            runOnUiThread(completion);
        };

        final Consumer<Exception> onFailure = exception -> {
            pin.clear();

            runOnUiThread(() -> failure.accept(exception));
        };

        if (!foundCert.isAcceptance()) {
            client.getCertificate(new String[]{identifier}, pinBytes, secureData, onCertificateReceived, onFailure);
        } else {
            client.getAcceptanceCert(new String[]{identifier}, pinBytes, secureData, onCertificateReceived, onFailure);
        }
    }

    /**
     * Only checks that the id exists, without looking at isAcceptance; the client's changePin is
     * used for either kind. On an id miss neither pin is cleared, so the caller keeps ownership of
     * both.
     */
    public void changePwd(final String identifier, final ProtectedData oldPin, final ProtectedData newPin, final Runnable completion, final Consumer<Exception> failure) {
        boolean finded = false;
        for (KSCertificateExt item : certs) {
            if (item.getId() != null && item.getId().equals(identifier)) {
                finded = true;
            }
        }

        if (!finded) {
            runOnUiThread(() -> failure.accept(new KSException(-4002)));

            return;
        }

        byte[] pinBytes = null;
        byte[] newPinBytes = null;
        try {
            pinBytes = oldPin.getData();
            newPinBytes = newPin.getData();
        } catch (KSException ksException) {
            oldPin.clear();
            newPin.clear();

            runOnUiThread(() -> failure.accept(ksException));

            return;
        }

        // Calls completion directly on the client's callback thread, while failures are posted to
        // the main thread.
        final Runnable onSuccess = () -> {
            oldPin.clear();
            newPin.clear();

            completion.run();
        };

        final Consumer<Exception> onFailure = exception -> {
            oldPin.clear();
            newPin.clear();

            runOnUiThread(() -> failure.accept(exception));
        };

        // Old and new PIN bytes are both unwrapped before this call; if either unwrap throws, both
        // ProtectedData objects are cleared and the client is never called.
        client.changePin(new String[]{identifier}, pinBytes, newPinBytes, onSuccess, onFailure);
    }

    /**
     * Client.setUseUcpid is called on the class, not on this manager's client instance.
     */
    public void setUseUcpid(boolean useUcpid) {
        Client.setUseUcpid(useUcpid);
    }

    /**
     * Both secrets are unwrapped inline in the client call, so if either getData throws nothing is
     * sent and both are cleared. onSuccess runs completion directly on the client's thread, while
     * failures are posted.
     */
    public void importCertificate(byte[] cert, byte[] key, byte[] kmCert, byte[] kmKey, final ProtectedData password, final ProtectedData pin, final Runnable completion, final Consumer<Exception> failure) {
        try {
            final Runnable onSuccess = () -> {
                password.clear();
                pin.clear();

                completion.run();
            };

            final Consumer<Exception> onFailure = exception -> {
                password.clear();
                pin.clear();

                runOnUiThread(() -> failure.accept(exception));
            };

            // password unwraps first; a failure on pin after that still reaches the catch, which
            // clears both.
            client.importCertificate(cert, key, kmCert, kmKey, password.getData(), pin.getData(), onSuccess, onFailure);
        } catch (KSException ksException) {
            password.clear();
            pin.clear();

            runOnUiThread(() -> failure.accept(ksException));
        }
    }

    /**
     * Exports a non-acceptance certificate under a new password and stores the returned material
     * in the device store. The password is checked before any network call and its temporary bytes
     * are wiped. Unlike most methods, the handlers inside the client callbacks are called directly
     * rather than posted to the main thread.
     */
    public void exportCertificate(final String identifier, final ProtectedData pin, final ProtectedData password, final BiConsumer<ExportedCertificate[], Boolean> completion, final Consumer<Exception> failure) {
        boolean finded = false;
        KSCertificateExt foundCert = null;
        for (KSCertificateExt item : certs) {
            if (item.getId() != null && item.getId().equals(identifier)) {
                finded = true;
                foundCert = item;
            }
        }

        if (!finded && foundCert == null) {
            password.clear();
            pin.clear();

            runOnUiThread(() -> failure.accept(new KSException(-4002)));

            return;
        }

        if (foundCert.isAcceptance()) {
            password.clear();
            pin.clear();

            runOnUiThread(() -> failure.accept(new UseAcceptanceCertException()));

            return;
        }

        // Validate the password the exported certificate will be stored with
        try {
            byte[] passwordBytes = password.getData();
            // isValidPasswordEx reports an unacceptable password by throwing KSException, which
            // the catch below handles like an unwrap failure.
            KSUtil.isValidPasswordEx(passwordBytes);
            KSUtil.removeBytes(passwordBytes);
        } catch (KSException ksException) {
            password.clear();
            pin.clear();

            runOnUiThread(() -> failure.accept(ksException));

            return;
        }

        final BiConsumer<ExportedCertificate[], Boolean> onCertificateExported = (response, isAcceptance) -> {
            password.clear();
            pin.clear();

            // saveLocal picks the four-part save only when both KM parts are present; true passes
            // the client's response to completion unchanged.
            if (saveLocal(response[0].getCertificate(), response[0].getKey(), response[0].getKmCertificate(), response[0].getKmKey())) {
                completion.accept(response, isAcceptance);

                return;
            }

            // A failed local save is reported as -4003 even though the cloud export itself
            // succeeded.
            failure.accept(new KSException(-4003));
        };

        final Consumer<Exception> onFailure = exception -> {
            password.clear();
            pin.clear();

            failure.accept(exception);
        };

        try {
            client.exportCertificate(new String[]{identifier}, pin.getData(), password.getData(), onCertificateExported, onFailure);
        } catch (KSException ksException) {
            password.clear();
            pin.clear();

            runOnUiThread(() -> failure.accept(ksException));
        }
    }

    /**
     * Issues on a new thread with a fresh templateIssueParam. The cmp check happens on that
     * thread, and its CC319 table is posted to the main thread, while the table from cmp.issue is
     * handed to completion directly on the worker thread.
     */
    public void issue(String refNum, String authCode, int keySize, boolean isTest, Consumer<Hashtable<String, Object>> completion) {
        final Hashtable<String, Object> ret = new Hashtable<>();

        // 난수 생성
        byte[] randomBytes = new byte[16];
        new SecureRandom().nextBytes(randomBytes);
        // Replaced before the thread starts, so saveCloud(pin, ...) after this issue uses the new
        // value.
        templateIssueParam = new SecureData(KSHex.encodeUpper(randomBytes).getBytes());

        new Thread() {
            @Override
            public void run() {
                if (cmp == null) {
                    ret.put("CODE", "CC319");
                    ret.put("MESSAGE", "Client 객체를 먼저 초기화 후 다시 시도해주세요.");

                    runOnUiThread(() -> completion.accept(ret));

                    return;
                }

                // The separator is set right before the call because other flows set a different
                // one on the same cmp.
                cmp.setIssueCmpSeparator("SK_MC3_ISSUE");

                Hashtable<String, Object> result = cmp.issue(refNum, authCode, templateIssueParam, keySize, isTest);
                // Called on the worker thread, unlike the error path above.
                completion.accept(result);
            }
        }.start();
    }

    /**
     * Reports false when init has not yet created cmp; otherwise the answer comes from cmp.
     */
    public boolean isRealServer() {
        KSCmpExt cmp = this.cmp;
        if (cmp == null) {
            return false;
        }

        return cmp.isRealServer();
    }

    /**
     * Renews a cloud certificate under its existing PIN. Every outcome is a CODE/MESSAGE table
     * posted to completion: NL709 for an unknown id, CC317 for acceptance certificates, NL710 for
     * an unwrap failure, and client errors mapped in onFailure below.
     */
    @Deprecated
    public void update(final String identifier, final ProtectedData pin, final boolean isTest, final Consumer<Hashtable<String, Object>> completion) {
        final Hashtable<String, Object> ret = new Hashtable<>();

        boolean found = false;
        KSCertificateExt temp = null;
        for (KSCertificateExt cert : certs) {
            if (cert.getId() != null && cert.getId().equals(identifier)) {
                found = true;
                temp = cert;
            }
        }

        // found is false exactly when no id matched; temp is then null as well.
        if (!found) {
            ret.put("CODE", "NL709");
            ret.put("MESSAGE", "not cloud cert");

            pin.clear();

            runOnUiThread(() -> completion.accept(ret));

            return;
        }

        if (temp != null && temp.isAcceptance()) {
            ret.put("CODE", "CC317");
            ret.put("MESSAGE", "수임 인증서는 사용할 수 없습니다.");

            pin.clear();

            runOnUiThread(() -> completion.accept(ret));

            return;
        }

        // 난수 생성
        byte[] randomBytes = new byte[16];
        SecureRandom random = new SecureRandom();
        random.nextBytes(randomBytes);

        byte[] pinBytes;
        try {
            pinBytes = pin.getData();
        } catch (KSException ksException) {
            ret.put("CODE", "NL710");
            ret.put("MESSAGE", "decrypt pin (secure data)");

            pin.clear();

            runOnUiThread(() -> completion.accept(ret));

            return;
        }

        // Runs with the exported certificate; the CMP work happens on a further thread so the
        // client callback returns at once.
        BiConsumer<ExportedCertificate[], Boolean> onCertificateReceived = (response, isAcceptance) -> {
            Runnable onImported = () -> {
                pin.clear();

                ret.put("CODE", "CMP201");
                ret.put("MESSAGE", "인증서 갱신이 성공하였습니다.");

                runOnUiThread(() -> completion.accept(ret));
            };

            Consumer<Exception> onImportProblem = exception -> {
                pin.clear();

                ret.put("CODE", "NL714");
                ret.put("MESSAGE", "import cloud cert fail");

                runOnUiThread(() -> completion.accept(ret));
            };

            new Thread() {
                @Override
                public void run() {
                    // Renew with the current certificate; the renewed key is protected by the random bytes
                    byte[] priKey = decryptPriKey(secureData.getData(response[0].getKey()), secureData.getData(response[0].getSecret()));
                    Hashtable<String, Object> result = cmp.update(response[0].getCertificate(), priKey, randomBytes, isTest);

                    // A missing cert or key after the update means nothing was issued; whatever
                    // table cmp.update returned is merged into ret and reported.
                    if (cmp.cert == null || cmp.key == null) {
                        if (result != null) {
                            ret.putAll(result);
                        }

                        runOnUiThread(() -> completion.accept(ret));

                        return;
                    }

                    // The renewed material is imported under the 16 raw random bytes as password,
                    // not a hex string as in the other flows, and the original PIN is reused.
                    client.importCertificate(cmp.cert, cmp.key, cmp.kmcert, cmp.kmkey, randomBytes, pinBytes, onImported, onImportProblem);
                }
            }.start();
        };

        // Fetch errors map to NL711 for IncorrectPasscodeException, NL715 for a locked PIN, NL716
        // for other cloud codes with the code in the message, and NL717 with the exception class
        // name otherwise.
        Consumer<Exception> onFailure = exception -> {
            pin.clear();

            if (exception instanceof IncorrectPasscodeException) {
                ret.put("CODE", "NL711");
                ret.put("MESSAGE", "invalid pin");
            } else if (exception instanceof CloudAPIException) {
                CloudAPIException cloudException = (CloudAPIException) exception;

                if (cloudException.getCode() == CloudAPIException.PinLock) {
                    ret.put("CODE", "NL715");
                    ret.put("MESSAGE", "pin is locked");
                } else {
                    ret.put("CODE", "NL716");
                    ret.put("MESSAGE", "cloud error[" + cloudException.getCode() + "]");
                }
            } else {
                ret.put("CODE", "NL717");
                ret.put("MESSAGE", "exception [" + exception.getClass().getName() + "]");
            }

            runOnUiThread(() -> completion.accept(ret));
        };

        client.getCertificate(new String[]{identifier}, pinBytes, secureData, onCertificateReceived, onFailure);
    }

    /**
     * Revokes a cloud certificate: cmp is checked first, then the id and the acceptance flag, then
     * the certificate is fetched with the PIN. The CA revocation and the cloud deletion run on a
     * worker thread, in that order, and the outcomes are CODE/MESSAGE tables posted to completion.
     */
    public void revoke(final String identifier, final ProtectedData pin, final boolean isTest, final Consumer<Hashtable<String, Object>> completion) {
        final Hashtable<String, Object> ret = new Hashtable<>();

        if (cmp == null) {
            ret.put("CODE", "CC319");
            ret.put("MESSAGE", "Client 객체를 먼저 초기화 후 다시 시도해주세요.");

            runOnUiThread(() -> completion.accept(ret));

            return;
        }

        boolean found = false;
        KSCertificateExt temp = null;
        for (KSCertificateExt cert : certs) {
            if (cert.getId() != null && cert.getId().equals(identifier)) {
                found = true;
                temp = cert;
            }
        }

        if (!found) {
            pin.clear();

            ret.put("CODE", "NL709");
            ret.put("MESSAGE", "not cloud cert");

            runOnUiThread(() -> completion.accept(ret));

            return;
        }

        // Acceptance certificates are refused with CC317 before the PIN is unwrapped.
        if (temp != null && temp.isAcceptance()) {
            ret.put("CODE", "CC317");
            ret.put("MESSAGE", "수임 인증서는 사용할 수 없습니다.");

            runOnUiThread(() -> completion.accept(ret));

            return;
        }

        byte[] pinBytes;
        try {
            pinBytes = pin.getData();
        } catch (KSException ksException) {
            pin.clear();

            ret.put("CODE", "NL710");
            ret.put("MESSAGE", "pwd error");

            runOnUiThread(() -> completion.accept(ret));

            return;
        }

        // pin is cleared as soon as the certificate arrives; the remaining work needs only the
        // decrypted key.
        final BiConsumer<ExportedCertificate[], Boolean> onCertificateReceived = (response, isAcceptance) -> {
            pin.clear();

            Runnable onDeleted = () -> {
                ret.put("CODE", "CMP202");
                ret.put("MESSAGE", "인증서가 폐기되었습니다.");

                runOnUiThread(() -> completion.accept(ret));
            };

            Consumer<Exception> onDeleteProblem = exception -> {
                ret.put("CODE", "NL712");
                ret.put("MESSAGE", "delete cloud cert fail");

                runOnUiThread(() -> completion.accept(ret));
            };

            new Thread() {
                @Override
                public void run() {
                    // Revoke at the CA first, then remove the certificate from the cloud
                    byte[] priKey = decryptPriKey(secureData.getData(response[0].getKey()), secureData.getData(response[0].getSecret()));
                    Hashtable<String, Object> result = cmp.revoke(response[0].getCertificate(), priKey, isTest);

                    // Constant-first equals also copes with a missing CODE. A result without
                    // CMP202 is posted as is, and the cloud copy then remains.
                    if (!"CMP202".equals(result.get("CODE"))) {
                        runOnUiThread(() -> completion.accept(result));

                        return;
                    }

                    // Deletion results become CMP202 with a success message, or NL712 when the
                    // client fails.
                    client.deleteCertificate(new String[]{identifier}, onDeleted, onDeleteProblem);
                }
            }.start();
        };

        Consumer<Exception> onFailure = exception -> {
            pin.clear();

            if (exception instanceof IncorrectPasscodeException) {
                ret.put("CODE", "NL711");
                ret.put("MESSAGE", "invalid pin");
            } else if (exception instanceof CloudAPIException) {
                CloudAPIException cloudException = (CloudAPIException) exception;

                if (cloudException.getCode() == CloudAPIException.PinLock) {
                    ret.put("CODE", "NL715");
                    ret.put("MESSAGE", "pin is locked");
                } else {
                    ret.put("CODE", "NL716");
                    ret.put("MESSAGE", "cloud error[" + cloudException.getCode() + "]");
                }
            } else {
                ret.put("CODE", "NL717");
                ret.put("MESSAGE", "exception [" + exception.getClass().getName() + "]");
            }

            runOnUiThread(() -> completion.accept(ret));
        };

        client.getCertificate(new String[]{identifier}, pinBytes, secureData, onCertificateReceived, onFailure);
    }

    /**
     * Stores cmp's issued certificate in the cloud with templateIssueParam as the certificate
     * password and pin as the PIN; a successful issue must have filled cmp first.
     */
    public void saveCloud(ProtectedData pin, Runnable completion, Consumer<Exception> failure) {
        saveCloud(templateIssueParam, pin, completion, failure);
    }

    /**
     * Copies cert and key, and the KM pair when both parts exist, so importCertificate receives
     * arrays separate from cmp's own. With no issued cert or key, pin is cleared and failure is
     * called directly with a KSException.
     */
    private void saveCloud(final ProtectedData password, final ProtectedData pin, final Runnable completion, final Consumer<Exception> failure) {
        KSCmpExt cmp = this.cmp;
        if (cmp == null) {
            runOnUiThread(() -> failure.accept(new KSException("Client 객체를 먼저 초기화 후 다시 시도해주세요.")));

            return;
        }

        if (cmp.cert != null && cmp.key != null) {
            final Runnable onSuccess = () -> {
                pin.clear();

                runOnUiThread(completion);
            };

            final Consumer<Exception> onFailure = exception -> {
                pin.clear();

                runOnUiThread(() -> failure.accept(exception));
            };

            // Hand over copies of the issued certificate and keys
            byte[] cert = this.cmp.cert;
            byte[] certCopy = new byte[cert.length];
            System.arraycopy(cert, 0, certCopy, 0, cert.length);

            byte[] key = this.cmp.key;
            byte[] keyCopy = new byte[key.length];
            System.arraycopy(key, 0, keyCopy, 0, key.length);

            KSCmpExt issuedCmp = this.cmp;
            byte[] kmcert = issuedCmp.kmcert;
            byte[] kmCertCopy;
            byte[] kmKeyCopy;
            // The KM pair travels only when both halves are present; otherwise both copies are
            // null and the two-part import is used.
            if (kmcert != null && issuedCmp.kmkey != null) {
                kmCertCopy = new byte[kmcert.length];
                System.arraycopy(kmcert, 0, kmCertCopy, 0, kmcert.length);

                byte[] kmkey = this.cmp.kmkey;
                kmKeyCopy = new byte[kmkey.length];
                System.arraycopy(kmkey, 0, kmKeyCopy, 0, kmkey.length);
            } else {
                kmCertCopy = null;
                kmKeyCopy = null;
            }

            // importCertificate clears password and pin on every outcome, so after this call
            // templateIssueParam, when passed as password, is cleared too.
            importCertificate(certCopy, keyCopy, kmCertCopy, kmKeyCopy, password, pin, onSuccess, onFailure);

            return;
        }

        // Reached only when cmp holds no cert or key; unlike the other errors here, failure runs
        // on the current thread.
        pin.clear();

        failure.accept(new KSException("인증서 발급을 먼저 진행해주세요."));
    }

    /**
     * RENEW is used by updateCloud; updateLocal sets CONVERSION_RENEW, which onUpdateResult checks
     * before saving a renewed certificate to the cloud as well.
     */
    public enum RenewalType { RENEW, CONVERSION_RENEW }
    /**
     * Passed to showStatus: SWITCH_ISSUE from issueLocal and SWITCH_UPDATE from updateLocal.
     */
    public enum Status { SWITCH_ISSUE, SWITCH_UPDATE }
    /**
     * checkValidCode sends NUMBER codes to checkValidPin and every other code type to
     * checkValidPwd.
     */
    public enum CodeType { NUMBER, QWERTY }
    /**
     * Returns cmp's own array, not a copy, so a later cmpClear affects what the caller holds.
     */
    public byte[] getIssuedCert() throws KSException {
        if (cmp == null) throw new KSException("Client 객체를 먼저 초기화 후 다시 시도해주세요.");
        if (cmp.cert == null || cmp.key == null) throw new KSException("인증서 발급을 먼저 진행해주세요.");
        return cmp.cert;
    }

    /**
     * Safe to call before init or twice; each part is cleared only when it exists.
     */
    public void cmpClear() {
        if (cmp != null) cmp.clearCert();
        if (templateIssueParam != null) templateIssueParam.clear();
    }
    /**
     * Chooses the four-part save by testing both KM arrays for null, unlike the public saveLocal,
     * which trusts cmp.hasKM.
     */
    private boolean saveLocal(byte[] cert, byte[] key, byte[] kmCert, byte[] kmKey) {
        return ((kmCert != null) && (kmKey != null)) ? KSCertificateManager.saveCertAndKey(cert, key, kmCert, kmKey, c) : KSCertificateManager.saveCertAndKey(cert, key, c);
    }
    // 발급된 인증서를 Local에 저장하는 함수
    public boolean saveLocal() {
        if (cmp == null) return false;
        if (cmp.cert == null || cmp.key == null) return false; // 저장할 인증서나 키 쌍이 없으면 실패 처리

        // hasKM alone decides the four-part save here, and the device context comes from init.
        if (cmp.hasKM) return KSCertificateManager.saveCertAndKey(cmp.cert, cmp.key, cmp.kmcert, cmp.kmkey, c);
        else return KSCertificateManager.saveCertAndKey(cmp.cert, cmp.key, c);
    }
    /**
     * Removes the issued pair from the device store; updateLocal's complete1Y calls it when the
     * renewed validity exceeds 1000 days.
     */
    public boolean deleteLocal() {
        if (cmp == null) return false;
        if (cmp.cert == null || cmp.key == null) return false;

        if (cmp.hasKM) return KSCertificateManager.deleteCertAndKey(cmp.cert, cmp.key, cmp.kmcert, cmp.kmkey, c);
        else return KSCertificateManager.deleteCertAndKey(cmp.cert, cmp.key, c);
    }
    /**
     * Only a CODE of -4100 whose MESSAGE starts with SKM_CA_0001 or SKM_CA_0002 starts billing;
     * every other result goes to completion directly on the calling thread. Callers pass a retry
     * as onProcessor, and that retry's own onProcessor reports cancellation, so billing leads to
     * at most one retry.
     */
    final void procCMPResult(Hashtable<String, Object> cmpResult,
                             boolean isIssue, String refNum,
                             Runnable onProcessor,
                             Consumer<Hashtable<String, Object>> completion) {
        String cmpCode = (String) cmpResult.get("CODE");

        // CODE and MESSAGE are cast to String, so a table missing either value does not get past
        // these checks.
        if (cmpCode.equalsIgnoreCase("-4100")) {
            String cmpMsg = (String) cmpResult.get("MESSAGE");

            if (cmpMsg.startsWith("SKM_CA_0001") || cmpMsg.startsWith("SKM_CA_0002")) {
                // opp is set only when the message contains "SK_MC"; otherwise the previous value,
                // possibly null, goes into BillInfo.
                if (cmpMsg.contains("SK_MC")) opp = "SK_MC";

                // Billing is shown on the main thread; the proceed runnable is the caller's retry,
                // and the cancel runnable posts CC303.
                runOnUiThread(() -> delegateRef.doBill(
                        new BillInfo(isIssue, opcParam.get(), refNum, opp, ""),
                        () -> onProcessor.run(),
                        () -> {
                            Hashtable<String, Object> ret = new Hashtable<>();
                            ret.put("CODE", "CC303");
                            ret.put("MESSAGE", "빌링을 취소하였습니다.");
                            runOnUiThread(() -> completion.accept(ret));
                        },
                        isRealServer()));
            } else completion.accept(cmpResult);
        } else completion.accept(cmpResult);
    }

    /**
     * Picks the test or real host by isTest, with port 4099, timeout 300 and key usage 1, then
     * runs the full form below.
     */
    @Deprecated
    public void issueLocal(String refNum,
                           String acceptCode,
                           int keySize,
                           boolean isTest,
                           Consumer<Hashtable<String, Object>> completion) {
        String ip;
        if (isTest) ip = "203.0.113.11";
        else ip = "203.0.113.12";
        int port = 4099;
        int timeout = 300;
        int keyUsage = 1;
        issueLocal(refNum, acceptCode, ip, port, timeout, keySize, keyUsage, completion);
    }
    /**
     * Issues a certificate with a user-entered code on worker threads. Depending on checkDDay and
     * the cloud connection, it asks for a NUMBER PIN to store in the cloud or a QWERTY password
     * for the device, then runs cmp.issue, and a billing prompt may allow one retry. Every outcome
     * goes through complete, which clears the entered code, attaches CERT, wipes cmp and posts the
     * table.
     */
    @Deprecated
    public void issueLocal(final String refNum,
                           final String authCode,
                           String host,
                           final int port,
                           final int timeout,
                           final int keySize,
                           final int keyUsage,
                           final Consumer<Hashtable<String, Object>> completion) {

        AtomicReference<CodeType> codeType = new AtomicReference<>();
        AtomicReference<ProtectedData> protectedData = new AtomicReference<>();

        // Reset first so a value left by an earlier flow does not reach this flow's billing.
        opcParam.set(null);

        if (cmp == null) {
            Hashtable<String, Object> ret = new Hashtable<>();
            ret.put("CODE", "CC319");
            ret.put("MESSAGE", "Client 객체를 먼저 초기화 후 다시 시도해주세요.");
            runOnUiThread(() -> completion.accept(ret));
            return;
        }

        // The separator is set here and again before each issue call on the worker threads.
        cmp.setIssueCmpSeparator("SK_MC_ISSUE");

        // Runs once per outcome; CERT is attached only when cmp still holds a certificate, before
        // cmpClear wipes it.
        Consumer<Hashtable<String, Object>> complete = (ret) -> {
            if (protectedData.get() != null) protectedData.get().clear();

            if(cmp.cert != null) {
                try {
                    ret.put("CERT", new KSCertificateExt(new KSCertificate(cmp.cert, "")));
                } catch (KSException e) {
                    e.printStackTrace();
                }
            }

            cmpClear();

            runOnUiThread(() -> completion.accept(ret));
        };

        // Without a delegate no code can be requested, and the call returns without ever calling
        // completion.
        if (delegateRef == null) return;

        byte[] rand = new byte[16];
        new SecureRandom().nextBytes(rand);
        byte[] hex = KSHex.encodeUpper(rand).getBytes();

        // Generated after the delegate check, so an early return leaves the previous value in
        // place.
        templateIssueParam = new SecureData(hex);


        Consumer<Hashtable<String, Object>> requestProcessor = new Consumer<Hashtable<String, Object>>() {
            @Override
            public void accept(Hashtable<String, Object> cmpResult) {
                String cmpCode = (String) cmpResult.get("CODE");

                // CMP200 leads to saving, and every other code is reported unchanged.
                if (cmpCode.equalsIgnoreCase("CMP200")) {
                    // 발급 성공
                    if (codeType.get() == CodeType.NUMBER) {
                        saveCloud(protectedData.get(), () -> complete.accept(cmpResult), (ex) -> {
                            ex.printStackTrace();

                            Hashtable<String, Object> ret = new Hashtable<>();
                            ret.put("CODE", "CC302");
                            ret.put("MESSAGE", "클라우드 인증서 저장에 실패했습니다.");
                            complete.accept(ret);
                        });
                    } else {
                        // A QWERTY password stores the certificate on the device; a false result
                        // is reported as CC301.
                        if (!saveCertLocal(protectedData.get())) {
                            Hashtable<String, Object> ret = new Hashtable<>();
                            ret.put("CODE", "CC301");
                            ret.put("MESSAGE", "휴대폰 인증서 저장에 실패했습니다.");
                            complete.accept(ret);
                        } else complete.accept(cmpResult);
                    }
                } else complete.accept(cmpResult);
            }
        };

        // Receives the user's code; invalid codes end the flow through complete with
        // checkValidCode's table.
        Consumer<ProtectedData> callback = new Consumer<ProtectedData>() {
            @Override
            public void accept(ProtectedData data) {
                protectedData.set(data);

                // codeType was set just before requireCode, so the check matches the prompt that
                // was shown.
                Hashtable<String, Object> ret = checkValidCode(data, codeType.get());
                if (ret != null) {
                    complete.accept(ret);
                    return;
                }

                // 별도 스레드에서 발급 요청
                Thread thread = new Thread(() -> {
                    Hashtable<String, Object> cmpResult;

                    try {
                        cmp.setIssueCmpSeparator("SK_MC_ISSUE");
                        cmpResult = cmp.issue(
                                refNum,
                                authCode,
                                templateIssueParam.getData(),
                                host,
                                port,
                                timeout,
                                keySize,
                                keyUsage);
                    } catch (KSException e) {
                        Hashtable<String, Object> ret_ = new Hashtable<>();
                        ret_.put("CODE", "CC305");
                        ret_.put("MESSAGE", "비밀번호 복호화에 실패했습니다.");
                        complete.accept(ret_);
                        return;
                    }

                    Hashtable<String, Object> finalCmpResult = cmpResult;
                    // Billing's proceed runs the same issue again on a new thread; if that attempt
                    // also needs billing, proceed then reports CC303 instead of trying a third
                    // time.
                    procCMPResult(finalCmpResult, true, refNum,
                            () -> {
                                Thread thread_ = new Thread(() -> {
                                    Hashtable<String, Object> cmpResult_ = new Hashtable<>();
                                    try {
                                        cmp.setIssueCmpSeparator("SK_MC_ISSUE");
                                        cmpResult_ = cmp.issue(
                                                refNum,
                                                authCode,
                                                templateIssueParam.getData(),
                                                host,
                                                port,
                                                timeout,
                                                keySize,
                                                keyUsage);
                                    } catch (KSException e) {
                                        Hashtable<String, Object> ret_ = new Hashtable<>();
                                        ret_.put("CODE", "CC305");
                                        ret_.put("MESSAGE", "비밀번호 복호화에 실패했습니다.");
                                        complete.accept(ret_);
                                        return;
                                    }

                                    Hashtable<String, Object> finalCmpResult_ = cmpResult_;
                                    procCMPResult(finalCmpResult_, true, refNum,
                                            () -> {
                                                Hashtable<String, Object> ret_ = new Hashtable<>();
                                                ret_.put("CODE", "CC303");
                                                ret_.put("MESSAGE", "빌링을 취소하였습니다.");
                                                complete.accept(ret_);
                                            },
                                            requestProcessor);
                                });
                                thread_.start();
                            }, requestProcessor);

                });
                thread.start();
            }
        };

        // Runs when the user cancels the code prompt and reports CC304.
        Runnable failure = () -> {
            Hashtable<String, Object> ret = new Hashtable<>();
            ret.put("CODE", "CC304");
            ret.put("MESSAGE", "비밀번호 입력을 취소했습니다.");
            complete.accept(ret);
        };

        Runnable runnable = () -> {
            // checkDDay performs network I/O, which is why this runnable runs on its own thread.
            if (!checkDDay()) {
                opcParam.set(null);

                codeType.set(CodeType.QWERTY);
                runOnUiThread(() -> delegateRef.requireCode(codeType.get(), callback, failure));
            } else {
                // A successful connect marks the cloud channel with "CL4" and asks for a numeric
                // PIN.
                client.connect(
                        // onSuccess
                        () -> {
                            opcParam.set("CL4");

                            codeType.set(CodeType.NUMBER);
                            runOnUiThread(() -> delegateRef.requireCode(codeType.get(), callback, failure));
                        },
                        // onFailure
                        (e) -> {
                            codeType.set(CodeType.QWERTY);
                            opcParam.set(null);

                            // Connect failure offers to continue on the device: continuing asks
                            // for a QWERTY password, and cancelling reports CC314.
                            runOnUiThread(() -> delegateRef.showStatus(
                                    Status.SWITCH_ISSUE,
                                    "클라우드 연결이 취소되어 인증서를 앱내에 저장합니다.",
                                    () -> delegateRef.requireCode(codeType.get(), callback, failure),
                                    () -> {
                                        Hashtable<String, Object> ret = new Hashtable<>();
                                        ret.put("CODE", "CC314");
                                        ret.put("MESSAGE", "인증서 발급을 취소하였습니다.");
                                        complete.accept(ret);
                                    }));

                        });
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }


    /**
     * Picks the test or real host by isTest, with port 4099 and timeout 300, then runs the full
     * form.
     */
    public void updateLocal(byte[] originCert,
                            byte[] originKey,
                            ProtectedData originKeyPassword,
                            int keySize,
                            boolean isTest,
                            Consumer<Hashtable<String, Object>> completion) {
        String ip;
        if (isTest) ip = "203.0.113.11";
        else ip = "203.0.113.12";
        int port = 4099;
        int timeout = 300;

        updateLocal(originCert, originKey, originKeyPassword, ip, port, timeout, keySize, completion);
    }
    /**
     * Renews a device certificate. Before any network work it checks that originKeyPassword
     * decrypts originKey and reads the serial number, which becomes the billing reference.
     * runnable2 starts runUpdate on a worker thread, and results pass through onUpdateResult with
     * renewal type CONVERSION_RENEW.
     */
    public void updateLocal(byte[] originCert,
                            byte[] originKey,
                            ProtectedData originKeyPassword,
                            String host,
                            int port,
                            int timeout,
                            int keySize,
                            Consumer<Hashtable<String, Object>> completion) {
        opcParam.set(null);

        AtomicReference<CodeType> codeType = new AtomicReference<>();
        AtomicReference<ProtectedData> protectedData = new AtomicReference<>();
        // Per-call holders shared by the lambdas below; codeType changes to NUMBER only after a
        // successful cloud connect.
        AtomicReference<RenewalType> renewalTypeRef = new AtomicReference<>();

        codeType.set(CodeType.QWERTY);
        renewalTypeRef.set(RenewalType.CONVERSION_RENEW);

        byte[] rand = new byte[16];
        new SecureRandom().nextBytes(rand);
        byte[] hex = KSHex.encodeUpper(rand).getBytes();
        // Generated before the cmp check, so it is replaced even when the call fails at once.
        templateIssueParam = new SecureData(hex);

        if (cmp == null) {
            Hashtable<String, Object> ret = new Hashtable<>();
            ret.put("CODE", "CC319");
            ret.put("MESSAGE", "Client 객체를 먼저 초기화 후 다시 시도해주세요.");
            runOnUiThread(() -> completion.accept(ret));
            return;
        }

        // Ends every flow: it clears both passwords, attaches CERT if cmp holds one, wipes cmp and
        // posts the table.
        Consumer<Hashtable<String, Object>> complete = (ret_) -> {
            originKeyPassword.clear();

            if(cmp.cert != null) {
                try {
                    ret_.put("CERT", new KSCertificateExt(new KSCertificate(cmp.cert, "")));
                } catch (KSException e) {
                    e.printStackTrace();
                }
            }

            if (protectedData.get() != null) protectedData.get().clear();

            cmpClear();

            runOnUiThread(() -> completion.accept(ret_));
        };

        // Passed to onUpdateResult as the after-cloud-save callback. For example, validity of 1100
        // days spans 95,040,000,000 ms, over the limit, so the just-saved device copy is removed
        // again.
        Consumer<Hashtable<String, Object>> complete1Y = (ret_) -> {
            originKeyPassword.clear();

            if(cmp.cert != null) {
                try {
                    KSCertificateExt certificate = new KSCertificateExt(new KSCertificate(cmp.cert, ""));
                    // 유효기간이 1000일을 넘으면 인증서를 삭제한다.
                    Calendar after = Calendar.getInstance();
                    Calendar before = Calendar.getInstance();
                    after.setTime(certificate.getNotAfter());
                    before.setTime(certificate.getNotBefore());

                    long diff = after.getTimeInMillis() - before.getTimeInMillis();
                    if (diff > 86400000000L) deleteLocal();

                    ret_.put("CERT", certificate);
                } catch (KSException e) {
                    e.printStackTrace();
                }
            }

            if (protectedData.get() != null) protectedData.get().clear();
            cmpClear();

            runOnUiThread(() -> completion.accept(ret_));
        };

        // 원본 개인키 복호화 가능 여부 검사
        try {
            // The decrypted key is only tested for null and is not kept; a failed unwrap and a
            // failed decryption both report CC305.
            byte[] priKey = decryptPriKey(originKey, originKeyPassword.getData());
            if (priKey == null) {
                Hashtable<String, Object> ret = new Hashtable<>();
                ret.put("CODE", "CC305");
                ret.put("MESSAGE", "비밀번호 복호화에 실패했습니다.");
                complete.accept(ret);
                return;
            }
        } catch (KSException e) {
            Hashtable<String, Object> ret = new Hashtable<>();
            ret.put("CODE", "CC305");
            ret.put("MESSAGE", "비밀번호 복호화에 실패했습니다.");
            complete.accept(ret);
            return;
        }

        // 원본 인증서의 일련번호를 가져옴
        String serialNumberInt;
        // The serial number is read before any prompt so a malformed certificate ends the flow
        // with CC306 at once.
        try {
            KSCertificate cert = new KSCertificate(originCert, "");
            serialNumberInt = cert.getSerialNumberInt();
        } catch (KSException e) {
            Hashtable<String, Object> ret = new Hashtable<>();
            ret.put("CODE", "CC306");
            ret.put("MESSAGE", "인증서 추출에 실패했습니다.");
            complete.accept(ret);
            return;
        }

        // Binds this call's state into onUpdateResult, which receives each CMP result table.
        Consumer<Hashtable<String, Object>> keyCheckResultCallback = (ret) -> onUpdateResult(this, complete, codeType, originKeyPassword, protectedData,
                complete1Y, renewalTypeRef, ret);

        // Each run starts a new thread for runUpdate, so it can be triggered from the main thread.
        Runnable runnable2 = () -> {
            Thread thread = new Thread(() -> runUpdate(this,
                    originCert, originKey, originKeyPassword, host, port, timeout, renewalTypeRef,
                    serialNumberInt, complete, keyCheckResultCallback));
            thread.start();
        };

        // Given to requireCode as the cancel path; cancelling the PIN prompt still offers to renew
        // on the device.
        Runnable failure = () -> {
            codeType.set(CodeType.QWERTY);
            runOnUiThread(() -> delegateRef.showStatus(
                    Status.SWITCH_UPDATE,
                    "클라우드 연결이 취소되어 인증서를 앱내에 저장합니다.",
                    () -> {
                        opcParam.set(null);
                        runnable2.run();
                    },
                    () -> {
                        Hashtable<String, Object> ret = new Hashtable<>();
                        ret.put("CODE", "CC315");
                        ret.put("MESSAGE", "인증서 갱신을 취소하였습니다.");
                        complete.accept(ret);
                    }));
        };

        // A valid code continues with the renewal; an invalid one ends through complete with
        // checkValidCode's table.
        Consumer<ProtectedData> pwdCallback = new Consumer<ProtectedData>() {
            @Override
            public void accept(ProtectedData passwdProtectedData) {
                protectedData.set(passwdProtectedData);

                Hashtable<String, Object> ret = checkValidCode(passwdProtectedData, codeType.get());
                if (ret != null) {
                    complete.accept(ret);
                    return;
                }

                // 갱신 Start
                runnable2.run();
            }
        };

        // D-Day가 아니면 클라우드 연결 없이 바로 갱신
        new Thread(() -> {
        // This thread exists because checkDDay and client.connect may block.
        if (!checkDDay()) {
            opcParam.set(null);
            runnable2.run();
            return;
        }

        // On connect failure the same continue-or-cancel choice is offered directly, without
        // asking for a PIN.
        client.connect(
                // onSuccess
                () -> {
                    opcParam.set("CL4");

                    codeType.set(CodeType.NUMBER);
                    runOnUiThread(() -> delegateRef.requireCode(codeType.get(), pwdCallback, failure));
                },
                // onFailure
                (e) -> runOnUiThread(() -> delegateRef.showStatus(
                        Status.SWITCH_UPDATE,
                        "클라우드 연결이 취소되어 인증서를 앱내에 저장합니다.",
                        () -> {
                            opcParam.set(null);
                            runnable2.run();
                        },
                        () -> {
                            Hashtable<String, Object> ret = new Hashtable<>();
                            ret.put("CODE", "CC315");
                            ret.put("MESSAGE", "인증서 갱신을 취소하였습니다.");
                            complete.accept(ret);
                        })));
        }).start();
    }

    /**
     * NUMBER codes are validated as PINs by the client; any other type, including null, is
     * validated as a password.
     */
    private Hashtable<String, Object> checkValidCode(ProtectedData code, CodeType codeType) {
        if (codeType == CodeType.NUMBER)
            return checkValidPin(code);
        else
            return checkValidPwd(code);
    }

    /**
     * Only CMP201 is post-processed; any other result goes to onReceive unchanged. For CMP201 it
     * parses the renewed certificate from cmp, reporting CC306 if that is missing or unreadable,
     * and compares the validity span with the 1000-day limit to choose between device storage,
     * cloud storage and refusal.
     */
    public static void onUpdateResult(KSCertificateManagerExt self, Consumer<Hashtable<String, Object>> onReceive,
            AtomicReference<CodeType> codeType, ProtectedData pwd, AtomicReference<ProtectedData> newPwd,
            Consumer<Hashtable<String, Object>> onSaved, AtomicReference<RenewalType> renewalType,
            Hashtable<String, Object> result) {
        // The CODE is cast and compared case-insensitively, so a table must carry a String CODE.
        if (((String) result.get("CODE")).equalsIgnoreCase("CMP201")) {
            Hashtable<String, Object> toMsg = new Hashtable<>();
            KSCertificateExt cert;
            try {
                byte[] encodedCert = self.cmp.cert;
                if (encodedCert == null) {
                    toMsg.put("CODE", "CC306");
                    toMsg.put("MESSAGE", "인증서 추출에 실패했습니다.");
                    runOnUiThread(() -> onReceive.accept(toMsg));
                    return;
                }
                cert = new KSCertificateExt(new KSCertificate(encodedCert, ""));
            } catch (KSException e) {
                toMsg.put("CODE", "CC306");
                toMsg.put("MESSAGE", "로컬 인증서 저장에 실패했습니다.");
                runOnUiThread(() -> onReceive.accept(toMsg));
                return;
            }
            Calendar notAfter = Calendar.getInstance();
            Calendar notBefore = Calendar.getInstance();
            notAfter.setTime(cert.getNotAfter());
            notBefore.setTime(cert.getNotBefore());
            // 86400000000 ms = 1000 days of validity
            if (self.opcParam.get() != null) {
                // A 365-day certificate spans 31,536,000,000 ms, within the limit, so on the cloud
                // path it is also saved on the device.
                if (notAfter.getTimeInMillis() - notBefore.getTimeInMillis() <= 86400000000L) {
                    self.saveLocal();
                }
                if (codeType.get() == CodeType.NUMBER) {
                    // This is the private overload: the original key password becomes the
                    // certificate password and the user's PIN the cloud PIN; a failed cloud save
                    // falls back to saving on the device again.
                    self.saveCloud(pwd, newPwd.get(), () -> onSaved.accept(result), e -> {
                        self.saveLocal();
                        toMsg.put("CODE", "CC302");
                        toMsg.put("MESSAGE", "클라우드 인증서 저장에 실패했습니다.");
                        runOnUiThread(() -> onReceive.accept(toMsg));
                    });
                    return;
                }
                onReceive.accept(result);
                return;
            }
            // Without a cloud channel a longer certificate is refused with CC318 and nothing is
            // saved.
            if (notAfter.getTimeInMillis() - notBefore.getTimeInMillis() > 86400000000L) {
                toMsg.put("CODE", "CC318");
                toMsg.put("MESSAGE", "유효기간이 1년 2개월 보다 긴 인증서는 저장할 수 없습니다.");
                runOnUiThread(() -> onReceive.accept(toMsg));
                return;
            }
            self.saveLocal();
            // Reached after the device save; a CONVERSION_RENEW with a PIN also stores the
            // certificate in the cloud.
            if (renewalType.get() == RenewalType.CONVERSION_RENEW) {
                if (codeType.get() == CodeType.NUMBER) {
                    self.saveCloud(pwd, newPwd.get(), () -> onSaved.accept(result), e -> {
                        toMsg.put("CODE", "CC302");
                        toMsg.put("MESSAGE", "클라우드 인증서 저장에 실패했습니다.");
                        runOnUiThread(() -> onReceive.accept(toMsg));
                    });
                    return;
                }
                onReceive.accept(result);
                return;
            }
            onReceive.accept(result);
            return;
        }
        onReceive.accept(result);
    }

    // Runs the CMP update; when asked to run again it retries once, then reports the billing as cancelled.
    public static void runUpdate(KSCertificateManagerExt self, byte[] certData, byte[] keyData, ProtectedData pwd,
            String serverHost, int port, int webPort, AtomicReference<RenewalType> renewalType, String serialNum,
            Consumer<Hashtable<String, Object>> onCancel, Consumer<Hashtable<String, Object>> onResult) {
        // Runs synchronously on the calling thread, which runnable2 has already moved off the main
        // thread; the value received as webPort is updateLocal's timeout, and 256 is passed
        // unchanged to cmp.update.
        self.procCMPResult(self.cmp.update(certData, keyData, pwd, serverHost, port, webPort, 256, renewalType.get()), false, serialNum,
                () -> {
                    new Thread(() -> {
                        self.procCMPResult(self.cmp.update(certData, keyData, pwd, serverHost, port, webPort, 256, renewalType.get()), false,
                                serialNum, () -> {
                                    Hashtable<String, Object> toMsg = new Hashtable<>();
                                    toMsg.put("CODE", "NL707");
                                    toMsg.put("MESSAGE", "빌링을 취소하였습니다.");
                                    onCancel.accept(toMsg);
                                }, onResult);
                    }).start();
                }, onResult);
    }

    /**
     * Chooses the real or test host by realServer, with port 4099, web port 300 and key usage 1.
     */
    public void issueCloud(String refNum, String authCode, ProtectedData pwd, int keySize, boolean realServer, Consumer<Hashtable<String, Object>> onReceive) {
        this.issueCloud(refNum, authCode, pwd, realServer ? "203.0.113.10" : "203.0.113.20", 4099, 300, keySize, 1, onReceive);
    }

    /**
     * Cloud-only issuance with a PIN. It validates pwd as a NUMBER code, creates
     * templateIssueParam, connects, then issues on a worker thread with opcParam "CL7". CMP200
     * leads to saveCloud with templateIssueParam as password and pwd as PIN, and other outcomes
     * pass through _onReceive, which clears pwd, attaches CERT and wipes cmp.
     */
    public void issueCloud(String refNum, String authCode, ProtectedData pwd, String serverHost, int port, int webport, int keySize, int usekmc, Consumer<Hashtable<String, Object>> onReceive) {
        this.opcParam.set(null);

        if (this.cmp == null) {
            Hashtable<String, Object> result = new Hashtable<>();
            result.put("CODE", "CC319");
            result.put("MESSAGE", "Client 객체를 먼저 초기화 후 다시 시도해주세요.");
            runOnUiThread(() -> onReceive.accept(result));
            return;
        }

        // The final step of most paths; the cloud-save failure and connect failure paths report to
        // onReceive without it.
        Consumer<Hashtable<String, Object>> _onReceive = (Hashtable<String, Object> result) -> {
            pwd.clear();
            var encodedCert = this.cmp.cert;
            if (encodedCert != null) {
                try {
                    var cert = new KSCertificate(encodedCert, "");
                    result.put("CERT", new KSCertificateExt(cert));
                } catch (KSException e) {
                    e.printStackTrace();
                }
            }
            this.cmpClear();
            runOnUiThread(() -> onReceive.accept(result));
        };

        // A null answer means the client accepted the PIN; otherwise the error table ends the
        // call.
        var checkCode = this.checkValidCode(pwd, CodeType.NUMBER);
        if (checkCode != null) {
            _onReceive.accept(checkCode);
            return;
        }

        // CMP200 triggers the cloud save; any other code, including billing-cancel tables, is
        // passed through unchanged.
        Consumer<Hashtable<String, Object>> _onSuccess = (result) -> {
            var code = (String) result.get("CODE");
            if (code.equalsIgnoreCase("CMP200")) {
                this.saveCloud(pwd, () -> {
                    _onReceive.accept(result);
                }, (e) -> {
                    var toMsg = new Hashtable<String, Object>();
                    toMsg.put("CODE", "CC302");
                    toMsg.put("MESSAGE", "클라우드 인증서 저장에 실패했습니다.");
                    runOnUiThread(() -> onReceive.accept(toMsg));
                });

            } else {
                _onReceive.accept(result);
            }
        };

        var rnd = new byte[16];
        new SecureRandom().nextBytes(rnd);
        this.templateIssueParam = new SecureData(KSHex.encodeUpper(rnd).getBytes());

        // Run only after a successful connect; the issue itself happens on a worker thread.
        var _onEnrolled = (Runnable) () -> {
            new Thread(() -> {
                // Set on the worker thread just before issuing so procCMPResult puts "CL7" into
                // BillInfo.
                this.opcParam.set("CL7");
                Hashtable<String, Object> ren = new Hashtable<>();
                try {
                    this.cmp.setIssueCmpSeparator("SK_MC3_ISSUE");
                    ren = this.cmp.issue(refNum, authCode, this.templateIssueParam.getData(), serverHost, port, webport, keySize, usekmc);
                } catch (KSException e) {
                    var toMsg = new Hashtable<String, Object>();
                    toMsg.put("CODE", "CC305");
                    toMsg.put("MESSAGE", "비밀번호 복호화에 실패했습니다.");
                    _onReceive.accept(toMsg);
                    return;
                }
                // Billing's proceed retries once on a new thread; a second billing request reports
                // CC303 instead.
                this.procCMPResult(
                        ren, true, refNum, () -> {
                            // retry once; a second request reports the billing as cancelled
                            new Thread(() -> {
                                Hashtable<String, Object> retry = new Hashtable<>();
                                try {
                                    this.cmp.setIssueCmpSeparator("SK_MC3_ISSUE");
                                    retry = this.cmp.issue(refNum, authCode, this.templateIssueParam.getData(), serverHost, port, webport, keySize, usekmc);
                                } catch (KSException e) {
                                    var toMsg = new Hashtable<String, Object>();
                                    toMsg.put("CODE", "CC305");
                                    toMsg.put("MESSAGE", "비밀번호 복호화에 실패했습니다.");
                                    _onReceive.accept(toMsg);
                                    return;
                                }
                                this.procCMPResult(
                                        retry, true, refNum, () -> {
                                            var toMsg = new Hashtable<String, Object>();
                                            toMsg.put("CODE", "CC303");
                                            toMsg.put("MESSAGE", "빌링을 취소하였습니다.");
                                            _onReceive.accept(toMsg);
                                        },
                                        _onSuccess);
                            }).start();
                        },
                        _onSuccess);
            }).start();
        };

        // A connect failure reports CC307 straight to onReceive on the client's callback thread,
        // without clearing pwd.
        this.client.connect(() -> {
            _onEnrolled.run();
        }, (e) -> {
            var toMsg = new Hashtable<String, Object>();
            toMsg.put("CODE", "CC307");
            toMsg.put("MESSAGE", "클라우드 연결에 실패했습니다.");
            onReceive.accept(toMsg);
        });
    }

    /**
     * Chooses the real or test host by realServer, with port 4099 and web port 300.
     */
    public void updateCloud(String id, ProtectedData pwd, int keySize, boolean realServer, Consumer<Hashtable<String, Object>> onReceive) {
        this.updateCloud(id, pwd, realServer ? "203.0.113.10" : "203.0.113.20", 4099, 300, keySize, onReceive);
    }


    /**
     * Renews a cloud certificate under the same PIN. It fetches the certificate with pwd, records
     * the old serial for billing, re-encrypts the private key under a fresh password and runs
     * cmp.update with RENEW on a worker thread. CMP201 then triggers saveCloud, and fetch errors
     * become CC309, CC310, CC311 or CC312 tables.
     */
    public void updateCloud(String id, ProtectedData pwd, String serverHost, int port, int webPort, int keySize, Consumer<Hashtable<String, Object>> onReceive) {
        this.opcParam.set(null);

        var result = new Hashtable<String, Object>();

        if (this.cmp == null) {
            result.put("CODE", "CC319");
            result.put("MESSAGE", "Client 객체를 먼저 초기화 후 다시 시도해주세요.");
            runOnUiThread(() -> onReceive.accept(result));
            return;
        }


        // The single exit for most outcomes: it clears pwd, attaches CERT when cmp holds one,
        // wipes cmp and posts the table.
        Consumer<Hashtable<String, Object>> _onReceive = (Hashtable<String, Object> ren) -> {
            pwd.clear();
            var encodedCert = this.cmp.cert;
            if (encodedCert != null) {
                try {
                    var cert = new KSCertificate(encodedCert, "");
                    ren.put("CERT", new KSCertificateExt(cert));
                } catch (KSException e) {
                    e.printStackTrace();
                }
            }
            this.cmpClear();
            runOnUiThread(() -> onReceive.accept(ren));
        };
        KSCertificateExt selected = null;

        boolean isEx = false;

        for (KSCertificateExt cert : this.certs) {
            if (cert.getId() != null && cert.getId().equals(id)) {
                isEx = true;
                selected = cert;
            }
        }
        // No matching id ends the call with CC308 before any network work.
        if (!isEx) {
            result.put("CODE", "CC308");
            result.put("MESSAGE", "잘못된 인증서 id가 입력되었습니다.");
            _onReceive.accept(result);
            return;
        }

        if (selected == null) {
            result.put("CODE", "CC316");
            result.put("MESSAGE", "인증서를 찾을 수 없습니다.");
            _onReceive.accept(result);
            return;
        }

        if (selected.isAcceptance()) {
            result.put("CODE", "CC317");
            result.put("MESSAGE", "수임 인증서는 사용할 수 없습니다.");
            _onReceive.accept(result);
            return;
        }

        AtomicReference<String> prevSerialNum = new AtomicReference<>();

        // Only CMP201 goes on to the cloud save; other tables, including billing results, pass
        // through unchanged.
        Consumer<Hashtable<String, Object>> onUpdated = (toMsg) -> {
            if (((String) toMsg.get("CODE")).equalsIgnoreCase("CMP201")) {
                this.saveCloud(pwd, () -> {
                    _onReceive.accept(toMsg);
                }, (e) -> {
                    var _toMsg = new Hashtable<String, Object>();
                    _toMsg.put("CODE", "CC302");
                    _toMsg.put("MESSAGE", "클라우드 인증서 저장에 실패했습니다.");
                    _onReceive.accept(_toMsg);
                });

            } else {
                _onReceive.accept(toMsg);
            }
        };

        // Its certs parameter hides the field; element 0 is the fetched certificate whose serial
        // number becomes the billing reference.
        BiConsumer<ExportedCertificate[], Boolean> onSuccess = (ExportedCertificate[] certs, Boolean passcodeSaved) -> {
            try {
                prevSerialNum.set(new KSCertificate(certs[0].getCertificate(), "").getSerialNumberInt());
            } catch (KSException e) {
                Hashtable<String, Object> toMsg = new Hashtable<>();
                toMsg.put("CODE", "CC306");
                toMsg.put("MESSAGE", "인증서 추출에 실패했습니다.");
                _onReceive.accept(toMsg);
                return;
            }
            var __prevSerialNum = prevSerialNum.get();
            var rnd = new byte[16];
            new SecureRandom().nextBytes(rnd);
            // templateIssueParam and the key's new password come from the same rnd bytes, so
            // cmp.update can open the re-encrypted key with templateIssueParam.
            this.templateIssueParam = new SecureData(KSHex.encodeUpper(rnd).getBytes());
            KSPkcs8Util p8util = new KSPkcs8Util();
            byte[] key;
            try {
                // A wrong stored secret shows up here as a KSException and is reported as CC306.
                key = p8util.changedPwdPrivateKey(secureData.getData(certs[0].getKey()), secureData.getData(certs[0].getSecret()), KSHex.encodeUpper(rnd).getBytes());
            } catch (KSException e) {
                Hashtable<String, Object> toMsg = new Hashtable<>();
                toMsg.put("CODE", "CC306");
                toMsg.put("MESSAGE", "인증서 비밀번호가 틀렸습니다.");
                _onReceive.accept(toMsg);
                return;
            }

            // The renewal runs off the client's callback thread because cmp.update is a blocking
            // call.
            var t = new Thread(() -> {
                var ren = this.cmp.update(certs[0].getCertificate(), key, this.templateIssueParam, serverHost, port, webPort, 256, RenewalType.RENEW);

                this.procCMPResult(ren, false, __prevSerialNum,
                        () -> {
                            var toMsg = new Hashtable<String, Object>();
                            toMsg.put("CODE", "CC303");
                            toMsg.put("MESSAGE", "빌링을 취소하였습니다.");
                            _onReceive.accept(toMsg);
                        },
                        onUpdated);
            });
            t.start();
        };

        // IncorrectPasscodeException gives CC309, a locked PIN CC310, other cloud errors CC311,
        // and anything else CC312.
        var onPostFailure = (Consumer<Exception>) (e) -> {
            pwd.clear();
            var toMsg = new Hashtable<String, Object>();
            if (e instanceof IncorrectPasscodeException) {
                toMsg.put("CODE", "CC309");
                toMsg.put("MESSAGE", "인증서 비밀번호가 틀렸습니다.");
            } else if (e instanceof CloudAPIException) {
                var _e = (CloudAPIException) e;
                if (_e.getCode() != CloudAPIException.PinLock) {
                    toMsg.put("CODE", "CC311");
                    toMsg.put("MESSAGE", "인증서 가져오기 중 오류가 발생했습니다.");
                } else {
                    toMsg.put("CODE", "CC310");
                    toMsg.put("MESSAGE", "인증서가 잠금 상태입니다.");
                }
            } else {
                toMsg.put("CODE", "CC312");
                toMsg.put("MESSAGE", "인증서 가져오기 중 오류가 발생했습니다.");
            }
            _onReceive.accept(toMsg);
        };

        // An unwrap failure of pwd is reported as CC305 before the client is called.
        try {
            this.client.getCertificate(
                    new String[]{id}, pwd.getData(), this.secureData, onSuccess, (e) -> {
                        onPostFailure.accept(e);
                    });
        } catch (KSException e) {
            var toMsg = new Hashtable<String, Object>();
            toMsg.put("CODE", "CC305");
            toMsg.put("MESSAGE", "비밀번호 복호화에 실패했습니다.");
            _onReceive.accept(toMsg);
        }
    }


    /**
     * Returns false only when checking is enabled and the server's dday value lies in the future.
     * Disabled checking, network errors, JSON errors and parse errors all count as true. The call
     * blocks on network I/O, so callers run it off the main thread.
     */
    public boolean checkDDay() {
        if (!this.checkDDay)
            return true;
        try {
            // The cast expects an HTTPS URL; caches are switched off for connections made
            // afterwards through setDefaultUseCaches.
            URLConnection conn = (HttpsURLConnection) new URL(this.dDayServerURL).openConnection();
            conn.setDefaultUseCaches(false);
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            StringBuffer sb = new StringBuffer();
            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }
            JSONObject json = new JSONObject(sb.toString());
            // The dday text is parsed with the device's default time zone because the
            // SimpleDateFormat has none set; the UTC calendars only compare the resulting
            // instants.
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.setTime((new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(json.getString("dday")));

            Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            now.setTime(new Date());
            // A dday equal to now is not after it, so the method answers true.
            if (c.after(now))
                return false;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Lets the client validate the PIN. InvalidPinException codes become CC313 with a message:
     * 10001 six-digit length limit, 10002 three or more identical digits, 10003 three or more
     * consecutive digits, anything else a general format message. An unwrap failure gives CC305,
     * and null means valid.
     */
    private Hashtable<String, Object> checkValidPin(ProtectedData pin) {
        Hashtable<String, Object> error = new Hashtable<>();

        try {
            client.isValidPin(pin.getData());
            return null;
        } catch (InvalidPinException e) {
            error.put("CODE", "CC313");

            switch (e.getCode()){

                case 10001:
                    error.put("MESSAGE", "PIN 길이 제한 (6자리)");
                    break;

                case 10002:
                    error.put("MESSAGE", "같은 숫자 3개이상 존재");
                    break;

                case 10003:
                    error.put("MESSAGE", "연속된 숫자가 3개 이상 존재");
                    break;

                default:
                    error.put("MESSAGE", "제한된 PIN 입력 형식");
                    break;

            }
            return error;
        } catch (com.selvetra.ks.KSException e) {
            error.put("CODE", "CC305");
            error.put("MESSAGE", "비밀번호 복호화에 실패했습니다.");
            return error;
        }
    }

    /**
     * Returns null for a usable password; an unwrap failure, null data or a KSException from
     * isValidPasswordEx all yield CC305, the last one with the exception's own message.
     */
    private Hashtable<String, Object> checkValidPwd(ProtectedData pin) {
        Hashtable<String, Object> error = new Hashtable<>();
        byte[] data = null;
        try {
            data = pin.getData();
		} catch (KSException e) {
            error.put("CODE", "CC305");
            error.put("MESSAGE", "비밀번호 복호화에 실패했습니다.");
            return error;
		}
        if(data == null){
            error.put("CODE", "CC305");
            error.put("MESSAGE", "비밀번호 복호화에 실패했습니다.");
            return error;
        }

        try {
            KSUtil.isValidPasswordEx(data);
        } catch (KSException e) {
            error.put("CODE", "CC305");
            error.put("MESSAGE", e.getMessage());
            return error;
        }

        return null;
    }

    /**
     * A stream keeps the last matching entry, as in the loop-based lookups. A missing id is posted
     * to the main thread, while the acceptance refusal calls failed directly on the caller's
     * thread.
     */
    public void unlockCertificate(String id, Runnable success, Consumer<Exception> failed) {
        var cert = this.certs.stream().filter(e -> e.getId() != null && e.getId().equals(id));
        KSCertificateExt[] candidate = new KSCertificateExt[] { null };
        cert.forEach(e -> candidate[0] = e);
        if(candidate[0] == null) {
            runOnUiThread(() -> {
                failed.accept(new com.selvetra.ks.KSException(-4002));
            });
            return;
        }

        if(candidate[0].isAcceptance()) {
            failed.accept(new UseAcceptanceCertException());
            return;
        }

        client.unlockCertificate(new String[] { id }, success, failed);
    }

    /**
     * Returns null instead of throwing, so callers map any decryption failure to -1001; a new
     * KSPkcs8Util is created for every call.
     */
    private byte[] decryptPriKey(byte[] keyData, byte[] secret) {
		KSPkcs8Util keyUtil = new KSPkcs8Util();
		try {
	  		return keyUtil.getDecryptedPrivateKey(keyData, secret);
		} catch (KSException e) {
	  		return null;
		}
  	}

    /** Rethrows any Throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The unchecked cast to T lets any Throwable leave the method: T is inferred as
        // RuntimeException at the call site, and erasure means no cast check happens at run time.
        throw (T) t;
    }

    /**
     * Always posts, even when already on the main thread, so the action runs later rather than
     * inline; a new Handler on the main looper is created for every call.
     */
    static void runOnUiThread(Runnable action){
        new Handler(Looper.getMainLooper()).post(action);
    }

    /**
     * An empty or null cnList returns the input list itself, not a copy. Otherwise an entry is
     * kept when its issuer CN equals a bar-separated token, ignoring case, and it is added once
     * per matching token, so "A|a" with issuer CN "A" adds it twice.
     */
    public static List<KSCertificateExt> cnCertFilter(List<KSCertificateExt> certs, String cnList) throws KSException {

        List<KSCertificateExt> retval = new ArrayList();
        if(null == cnList || cnList.equals("")) {
            retval = certs;
        } else {
            // The bar is escaped because split takes a regular expression; "|" alone splits into
            // an empty array, which returns the empty result.
            String[] temp = cnList.split("\\|");
            if(null == temp || temp.length == 0 ){
                return retval;
            }
            for(int i=0; i<certs.size(); i++) {
                KSCertificateExt cert = certs.get(i);
                int k=0;
                for(k=0; k<temp.length; k++){
                    if(cert.getIssuerCn().equalsIgnoreCase(temp[k])){
                        retval.add(cert);
                    }
                }
            }
        }
        return retval;
    }

    /**
     * Unlike the List overload, an empty or null cnList yields an empty list rather than the
     * input; testing "".equals first also handles null without an exception.
     */
    public static Iterable<KSCertificateExt> cnCertFilter(Iterable<KSCertificateExt> certs, String cnList) {
        var retval = new ArrayList<KSCertificateExt>();
        if("".equals(cnList) || cnList == null) return retval;
        String[] temp = cnList.split("\\|");
        if(temp == null || temp.length == 0) return retval;
        for(var cert : certs) {
            for(var s : temp) {
                if(cert.getIssuerCn().equalsIgnoreCase(s)) retval.add(cert);
            }
        }
        return retval;
    }

    /**
     * Matches the full issuer string, ignoring case, against each bar-separated token; an empty or
     * null issuerList gives an empty list.
     */
    public static Iterable<KSCertificateExt> issuerCertFilter(Iterable<KSCertificateExt> certs, String issuerList){
        var retval = new ArrayList<KSCertificateExt>();
        if("".equals(issuerList) || issuerList == null) {
            return retval;
        } else {
            String[] temp = issuerList.split("\\|");
            if(temp == null|| temp.length == 0 ){
                return retval;
            }
            for(var cert : certs) {
                for(var s : temp){
                    if(cert.getIssuer().equalsIgnoreCase(s)){
                        retval.add(cert);
                    }
                }
            }
        }
        return retval;
    }

    /**
     * An empty or null issuerList returns the very Vector passed in; otherwise a new Vector holds
     * one entry per matching token.
     */
    public static Vector<KSCertificateExt> issuerCertFilter(Vector<KSCertificateExt> certs, String issuerList) throws KSException {

        Vector<KSCertificateExt> retval = new Vector();
        if(null == issuerList || issuerList.equals("")) {
            retval = certs;
        } else {
            String[] temp = issuerList.split("\\|");
            if(null == temp || temp.length == 0 ){
                return retval;
            }
            for(int i=0; i<certs.size(); i++) {
                KSCertificateExt cert = certs.get(i);
                int k=0;
                for(k=0; k<temp.length; k++){
                    if(cert.getIssuer().equalsIgnoreCase(temp[k])){
                        retval.add(cert);
                    }
                }
            }
        }
        return retval;
    }

    /**
     * Compares each entry's getObjectId with each token, ignoring case; an empty or null list of
     * OIDs yields an empty list.
     */
    public static Iterable<KSCertificateExt> policyOidCertFilter(Iterable<KSCertificateExt> certs, String oidList){
        var retval = new ArrayList<KSCertificateExt>();
        if("".equals(oidList) || oidList == null) {
            return retval;
        } else {
            String[] temp = oidList.split("\\|");
            if(temp == null || temp.length == 0 ){
                return retval;
            }
            for(var cert : certs) {
                for(var s : temp) {
                    if(cert.getObjectId().equalsIgnoreCase(s)){
                        retval.add(cert);
                    }
                }
            }
        }
        return retval;
    }

    /**
     * Vector form: an empty or null oidList hands back the input Vector itself, and otherwise
     * entries repeat once per matching token.
     */
    public static Vector<KSCertificateExt> policyOidCertFilter(Vector<KSCertificateExt> certs, String oidList) throws KSException {

        Vector<KSCertificateExt> retval = new Vector();
        if(null == oidList || oidList.equals("")) {
            retval = certs;
        } else {
            String[] temp = oidList.split("\\|");
            if(null == temp || temp.length == 0 ){
                return retval;
            }
            for(int i=0; i<certs.size(); i++) {
                KSCertificateExt cert = certs.get(i);
                int k=0;
                for(k=0; k<temp.length; k++){
                    if(cert.getObjectId().equalsIgnoreCase(temp[k])){
                        retval.add(cert);
                    }
                }
            }
        }
        return retval;
    }

    /**
     * Null input gives an empty Vector; only entries for which isExpired() is false are copied, in
     * their original order.
     */
    public static Vector<KSCertificateExt> FilterByExpiredTime(Vector<KSCertificateExt> certs){
        Vector<KSCertificateExt> ret = new Vector();
        if (null != certs){
            for (int i=0; i<certs.size(); i++)
            {
                //만료인증서 미포함
                if (!certs.get(i).isExpired())
                  ret.add(certs.get(i));
            }
        }
        return ret;
    }

    /**
     * certs must not be null here, unlike the Vector overload; non-expired entries are kept in
     * order.
     */
    public static Iterable<KSCertificateExt> FilterByExpiredTime(Iterable<KSCertificateExt> certs){
        var ret = new ArrayList<KSCertificateExt>();
        for(var cert : certs) {
            if(!cert.isExpired()) ret.add(cert);
        }
        return ret;
    }

    /**
     * Synchronous signing from the client's cached certificate, with no network call, no
     * main-thread post and no bill trail. Errors are thrown: -4002 for an unknown id, -4005 when
     * not cached, -1001 for key decryption and -1101 for a native failure.
     */
    public byte[] CMSSignCache(String id, byte[] message, ProtectedData passcode) throws KSException, IncorrectPasscodeException, InvalidCertificateException {
        boolean anyMatch = false;
        for (KSCertificateExt e : certs) {
            if (e.getId() != null && e.getId().equals(id))
                anyMatch = true;
        }

        if(!anyMatch){
            passcode.clear();
            throw new com.selvetra.ks.KSException(-4002);
        }

        ExportedCertificate[] certs;
        // The unwrap happens before the cache lookup; passcode is cleared on the not-cached path
        // and right after a successful lookup.
        byte[] decrypted = passcode.getData();
        try {
            certs = client.getCachedCertificate(new String[] { id }, decrypted, secureData);
        } catch (NotCachedCertificateException e) {
            passcode.clear();
            throw new com.selvetra.ks.KSException(-4005);
        }
        passcode.clear();
        byte[] priKey = decryptPriKey(secureData.getData(certs[0].getKey()), secureData.getData(certs[0].getSecret()));
        if (priKey == null) throw new KSException(-1001);
        byte[] signature = new byte[message.length + 4096];
        int sigLen = KSNative.getInstance().CMSSign(signature, message, certs[0].getCertificate(), priKey);
        if (sigLen < 0) throw new KSException(-1101);
        byte[] outSignature = new byte[sigLen];
        System.arraycopy(signature, 0, outSignature, 0, sigLen);
        return outSignature;
    }

    /**
     * Stops at the first null item (-4001) or native failure (-1101) and discards the signatures
     * made so far, unlike the asynchronous multi signers, which post the error and continue.
     */
    public Vector<byte[]> CMSMultiSignCache(String id, Vector<byte[]> message, ProtectedData passcode) throws KSException, IncorrectPasscodeException, InvalidCertificateException {

        Vector<byte[]> retval = new Vector<byte[]>();

        boolean anyMatch = false;
        for (KSCertificateExt e : certs) {
            if (e.getId() != null && e.getId().equals(id))
                anyMatch = true;
        }

        if(!anyMatch){
            passcode.clear();
            throw new com.selvetra.ks.KSException(-4002);
        }

        ExportedCertificate[] certs;

        byte[] decrypted = passcode.getData();
        try {
            certs = client.getCachedCertificate(new String[] { id }, decrypted, secureData);
        } catch (NotCachedCertificateException e) {
            passcode.clear();
            throw new com.selvetra.ks.KSException(-4005);
        }
        passcode.clear();
        byte[] priKey = decryptPriKey(secureData.getData(certs[0].getKey()), secureData.getData(certs[0].getSecret()));
        if (priKey == null) throw new KSException(-1001);

        // Every signature uses the same decrypted key and certificate, and output order follows
        // input order.
        for(byte[] messageData : message) {
            if(messageData != null) {
                byte[] signature = new byte[messageData.length + 4096];
                int sigLen = KSNative.getInstance().CMSSign(signature, messageData, certs[0].getCertificate(), priKey);
                if (sigLen < 0) throw new KSException(-1101);
                byte[] outSignature = new byte[sigLen];
                System.arraycopy(signature, 0, outSignature, 0, sigLen);
                retval.add(outSignature);
            } else {
                throw new KSException(-4001);
            }
        }

        return retval;
    }

    /**
     * Cached BriefSign for one buffer; the 20 is passed unchanged as in briefSign, and failures
     * are thrown as in CMSSignCache.
     */
    public byte[] briefSignCache(String id, byte[] message, ProtectedData passcode) throws KSException, IncorrectPasscodeException, InvalidCertificateException {
        boolean anyMatch = false;
        for (KSCertificateExt e : certs) {
            if (e.getId() != null && e.getId().equals(id))
                anyMatch = true;
        }

        if(!anyMatch){
            passcode.clear();
            throw new com.selvetra.ks.KSException(-4002);
        }

        ExportedCertificate[] certs;
        byte[] decrypted = passcode.getData();
        try {
            certs = client.getCachedCertificate(new String[] { id }, decrypted, secureData);
        } catch (NotCachedCertificateException e) {
            passcode.clear();
            throw new com.selvetra.ks.KSException(-4005);
        }
        passcode.clear();
        byte[] priKey = decryptPriKey(secureData.getData(certs[0].getKey()), secureData.getData(certs[0].getSecret()));
        if (priKey == null) throw new KSException(-1001);
        byte[] signature = new byte[message.length + 4096];
        int sigLen = KSNative.getInstance().BriefSign(signature, message, certs[0].getCertificate(), priKey, 20);
        if (sigLen < 0) throw new KSException(-1101);
        byte[] outSignature = new byte[sigLen];
        System.arraycopy(signature, 0, outSignature, 0, sigLen);
        return outSignature;
    }

    /**
     * Cached multi-buffer BriefSign; a null entry or native failure throws and no partial vector
     * is returned.
     */
    public Vector<byte[]> briefMultiSignCache(String id, Vector<byte[]> message, ProtectedData passcode) throws KSException, IncorrectPasscodeException, InvalidCertificateException {

        Vector<byte[]> retval = new Vector<byte[]>();
        boolean anyMatch = false;
        for (KSCertificateExt e : certs) {
            if (e.getId() != null && e.getId().equals(id))
                anyMatch = true;
        }

        if(!anyMatch){
            passcode.clear();
            throw new com.selvetra.ks.KSException(-4002);
        }

        ExportedCertificate[] certs;

        byte[] decrypted = passcode.getData();
        try {
            certs = client.getCachedCertificate(new String[] { id }, decrypted, secureData);
        } catch (NotCachedCertificateException e) {
            passcode.clear();
            throw new com.selvetra.ks.KSException(-4005);
        }
        passcode.clear();
        byte[] priKey = decryptPriKey(secureData.getData(certs[0].getKey()), secureData.getData(certs[0].getSecret()));
        if (priKey == null) throw new KSException(-1001);

        for(byte[] messageData : message) {
            if(messageData != null) {
                byte[] signature = new byte[messageData.length + 4096];
                int sigLen = KSNative.getInstance().BriefSign(signature, messageData, certs[0].getCertificate(), priKey, 20);
                if (sigLen < 0) throw new KSException(-1101);
                byte[] outSignature = new byte[sigLen];
                System.arraycopy(signature, 0, outSignature, 0, sigLen);
                retval.add(outSignature);
            } else {
                throw new KSException(-4001);
            }
        }

        return retval;
    }

    /**
     * Cached KoscomSign for one buffer; koscomCMSSignExt relies on its exceptions to decide
     * whether to fall back to the network flow.
     */
    public byte[] koscomCMSSignCache(String id, byte[] message, ProtectedData passcode) throws KSException, IncorrectPasscodeException, InvalidCertificateException {
        boolean anyMatch = false;
        for (KSCertificateExt e : certs) {
            if (e.getId() != null && e.getId().equals(id))
                anyMatch = true;
        }

        if(!anyMatch){
            passcode.clear();
            throw new com.selvetra.ks.KSException(-4002);
        }

        ExportedCertificate[] certs;
        byte[] decrypted = passcode.getData();
        try {
            certs = client.getCachedCertificate(new String[] { id }, decrypted, secureData);
        } catch (NotCachedCertificateException e) {
            passcode.clear();
            throw new com.selvetra.ks.KSException(-4005);
        }
        passcode.clear();
        byte[] priKey = decryptPriKey(secureData.getData(certs[0].getKey()), secureData.getData(certs[0].getSecret()));
        if (priKey == null) throw new KSException(-1001);
        byte[] signature = new byte[message.length + 4096];
        int sigLen = KSNative.getInstance().KoscomSign(signature, message, certs[0].getCertificate(), priKey);
        if (sigLen < 0) throw new KSException(-1101);
        byte[] outSignature = new byte[sigLen];
        System.arraycopy(signature, 0, outSignature, 0, sigLen);
        return outSignature;
    }

    /**
     * Cached multi-buffer KoscomSign; koscomCMSMultiSignExt treats an empty returned vector,
     * possible only for empty input, as a failure.
     */
    public Vector<byte[]> koscomCMSMultiSignCache(String id, Vector<byte[]> message, ProtectedData passcode) throws KSException, IncorrectPasscodeException, InvalidCertificateException {

        Vector<byte[]> retval = new Vector<byte[]>();
        boolean anyMatch = false;
        for (KSCertificateExt e : certs) {
            if (e.getId() != null && e.getId().equals(id))
                anyMatch = true;
        }

        if(!anyMatch){
            passcode.clear();
            throw new com.selvetra.ks.KSException(-4002);
        }

        ExportedCertificate[] certs;

        byte[] decrypted = passcode.getData();
        try {
            certs = client.getCachedCertificate(new String[] { id }, decrypted, secureData);
        } catch (NotCachedCertificateException e) {
            passcode.clear();
            throw new com.selvetra.ks.KSException(-4005);
        }
        passcode.clear();
        byte[] priKey = decryptPriKey(secureData.getData(certs[0].getKey()), secureData.getData(certs[0].getSecret()));
        if (priKey == null) throw new KSException(-1001);

        for(byte[] messageData : message) {
            if(messageData != null) {
                byte[] signature = new byte[messageData.length + 4096];
                int sigLen = KSNative.getInstance().KoscomSign(signature, messageData, certs[0].getCertificate(), priKey);
                if (sigLen < 0) throw new KSException(-1101);
                byte[] outSignature = new byte[sigLen];
                System.arraycopy(signature, 0, outSignature, 0, sigLen);
                retval.add(outSignature);
            } else {
                throw new KSException(-4001);
            }
        }

        return retval;
    }

    /**
     * Cached KoscomBriefSign for one buffer; the same -4002, -4005, -1001 and -1101 exceptions
     * apply.
     */
    public byte[] koscomBriefSignCache(String id, byte[] message, ProtectedData passcode) throws KSException, IncorrectPasscodeException, InvalidCertificateException {
        boolean anyMatch = false;
        for (KSCertificateExt e : certs) {
            if (e.getId() != null && e.getId().equals(id))
                anyMatch = true;
        }

        if(!anyMatch){
            passcode.clear();
            throw new com.selvetra.ks.KSException(-4002);
        }

        ExportedCertificate[] certs;
        byte[] decrypted = passcode.getData();
        try {
            certs = client.getCachedCertificate(new String[] { id }, decrypted, secureData);
        } catch (NotCachedCertificateException e) {
            passcode.clear();
            throw new com.selvetra.ks.KSException(-4005);
        }
        passcode.clear();
        byte[] priKey = decryptPriKey(secureData.getData(certs[0].getKey()), secureData.getData(certs[0].getSecret()));
        if (priKey == null) throw new KSException(-1001);
        byte[] signature = new byte[message.length + 4096];
        int sigLen = KSNative.getInstance().KoscomBriefSign(signature, message, certs[0].getCertificate(), priKey);
        if (sigLen < 0) throw new KSException(-1101);
        byte[] outSignature = new byte[sigLen];
        System.arraycopy(signature, 0, outSignature, 0, sigLen);
        return outSignature;
    }

    /**
     * Cached multi-buffer KoscomBriefSign; all items must be non-null, or -4001 is thrown at the
     * first null one.
     */
    public Vector<byte[]> koscomBriefMultiSignCache(String id, Vector<byte[]> message, ProtectedData passcode) throws KSException, IncorrectPasscodeException, InvalidCertificateException {

        Vector<byte[]> retval = new Vector<byte[]>();

        boolean anyMatch = false;
        for (KSCertificateExt e : certs) {
            if (e.getId() != null && e.getId().equals(id))
                anyMatch = true;
        }

        if(!anyMatch){
            passcode.clear();
            throw new com.selvetra.ks.KSException(-4002);
        }

        ExportedCertificate[] certs;

        byte[] decrypted = passcode.getData();
        try {
            certs = client.getCachedCertificate(new String[] { id }, decrypted, secureData);
        } catch (NotCachedCertificateException e) {
            passcode.clear();
            throw new com.selvetra.ks.KSException(-4005);
        }
        passcode.clear();
        byte[] priKey = decryptPriKey(secureData.getData(certs[0].getKey()), secureData.getData(certs[0].getSecret()));
        if (priKey == null) throw new KSException(-1001);

        for(byte[] messageData : message) {
            if(messageData != null) {
                byte[] signature = new byte[messageData.length + 4096];
                int sigLen = KSNative.getInstance().KoscomBriefSign(signature, messageData, certs[0].getCertificate(), priKey);
                if (sigLen < 0) throw new KSException(-1101);
                byte[] outSignature = new byte[sigLen];
                System.arraycopy(signature, 0, outSignature, 0, sigLen);
                retval.add(outSignature);
            } else {
                throw new KSException(-4001);
            }
        }

        return retval;
    }

    /**
     * Cached CMSSignHash: bigData is the input and hashData goes in the attribute slot of the
     * native call, with output capacity derived from bigData alone.
     */
    public byte[] CMSSignHashCache(String id, byte[] bigData, byte[] hashData, ProtectedData passcode) throws KSException, IncorrectPasscodeException, InvalidCertificateException {
        boolean anyMatch = false;
        for (KSCertificateExt e : certs) {
            if (e.getId() != null && e.getId().equals(id))
                anyMatch = true;
        }

        if(!anyMatch){
            passcode.clear();
            throw new com.selvetra.ks.KSException(-4002);
        }

        ExportedCertificate[] certs;
        byte[] decrypted = passcode.getData();
        try {
            certs = client.getCachedCertificate(new String[] { id }, decrypted, secureData);
        } catch (NotCachedCertificateException e) {
            passcode.clear();
            throw new com.selvetra.ks.KSException(-4005);
        }
        passcode.clear();
        byte[] priKey = decryptPriKey(secureData.getData(certs[0].getKey()), secureData.getData(certs[0].getSecret()));
        if (priKey == null) throw new KSException(-1001);
        byte[] signature = new byte[bigData.length + 4096];
        int sigLen = KSNative.getInstance().CMSSignHash(signature, bigData, hashData, certs[0].getCertificate(), priKey);
        if (sigLen < 0) throw new KSException(-1101);
        byte[] outSignature = new byte[sigLen];
        System.arraycopy(signature, 0, outSignature, 0, sigLen);
        return outSignature;
    }

    private void checkInitCmp() {
    }

    public boolean saveCertLocal(ProtectedData pwFileAbs) {
        return false;
    }

    /**
     * policyOID is passed in the attribute slot of CMSSignHash for every item; the first null item
     * or native failure throws and drops earlier signatures.
     */
    public Vector<byte[]> CMSMultiSignHashCache(String id, Vector<byte[]> randoms, byte[] policyOID, ProtectedData password) throws KSException, IncorrectPasscodeException, InvalidCertificateException {
        Vector<byte[]> sigs = new Vector<>();

        boolean check = false;
        for (KSCertificateExt cert : certs) {
            if (cert.getId() != null && cert.getId().equals(id)) check = true;
        }

        if (!check) {
            password.clear();
            throw new KSException(-4002);
        }

        byte[] passwordBytes = password.getData();
        ExportedCertificate[] exportedCerts = null;
        try {
            exportedCerts = client.getCachedCertificate(new String[]{id}, passwordBytes, secureData);
        } catch (NotCachedCertificateException e) {
            password.clear();
            throw new KSException(-4005);
        }
        password.clear();
        byte[] prikey = decryptPriKey(secureData.getData(exportedCerts[0].getKey()), secureData.getData(exportedCerts[0].getSecret()));

        if (prikey == null) {
            throw new KSException(-1001);
        }

        for (byte[] rand : randoms) {
            if (rand == null) throw new KSException(-4001);
            byte[] sld = new byte[rand.length + 4096];
            int len = KSNative.getInstance().CMSSignHash(sld, rand, policyOID, exportedCerts[0].getCertificate(), prikey);
            if (len < 0) throw new KSException(-1101);
            // 주어진 길이만큼 서명 값을 복사
            byte[] ret = new byte[len];
            System.arraycopy(sld, 0, ret, 0, len);
            sigs.add(ret);
        }

        return sigs;
    }

    /**
     * Cached BriefSignHash for one value; the output buffer is the value's length plus 4096 and
     * the result is trimmed to the returned length.
     */
    public byte[] briefSignHashCache(String id, byte[] random, ProtectedData password) throws KSException, IncorrectPasscodeException, InvalidCertificateException {

        boolean check = false;
        for (KSCertificateExt cert : certs) {
            if (cert.getId() != null && cert.getId().equals(id)) check = true;
        }
        if (!check) {
            password.clear();
            throw new KSException(-4002);
        }

        byte[] passwordBytes = password.getData();
        ExportedCertificate[] exportedCerts = null;
        try {
            exportedCerts = client.getCachedCertificate(new String[]{id}, passwordBytes, secureData);
        } catch (NotCachedCertificateException e) {
            password.clear();
            throw new KSException(-4005);
        }
        password.clear();
        byte[] prikey = decryptPriKey(secureData.getData(exportedCerts[0].getKey()), secureData.getData(exportedCerts[0].getSecret()));
        if (prikey == null) {
            throw new KSException(-1001);
        }
        byte[] sld = new byte[random.length + 4096];
        int len = KSNative.getInstance().BriefSignHash(sld, random, exportedCerts[0].getCertificate(), prikey);
        if (len < 0) throw new KSException(-1101);
        // 주어진 길이만큼 서명 값을 복사
        byte[] ret = new byte[len];
        System.arraycopy(sld, 0, ret, 0, len);
        return ret;

    }

    /**
     * The result vector is allocated before the id check, but it is returned only when every item
     * signs.
     */
    public Vector<byte[]> briefMultiSignHashCache(String id, Vector<byte[]> randomlist, ProtectedData password) throws KSException, IncorrectPasscodeException, InvalidCertificateException {
        boolean check = false;
        for (KSCertificateExt cert : certs) {
            if (cert.getId() != null && cert.getId().equals(id)) check = true;
        }
        Vector<byte[]> list = new Vector<>();
        if (!check) {
            password.clear();
            throw new KSException(-4002);
        }

        byte[] passwordBytes = password.getData();
        ExportedCertificate[] exportedCerts = null;
        try {
            exportedCerts = client.getCachedCertificate(new String[]{id}, passwordBytes, secureData);
        } catch (NotCachedCertificateException e) {
            password.clear();
            throw new KSException(-4005);
        }
        password.clear();
        byte[] prikey = decryptPriKey(secureData.getData(exportedCerts[0].getKey()), secureData.getData(exportedCerts[0].getSecret()));
        if (prikey == null) {
            throw new KSException(-1001);
        }
        for (byte[] random : randomlist) {
            if (random == null) throw new KSException(-4001);

            byte[] sld = new byte[random.length + 4096];
            int len = KSNative.getInstance().BriefSignHash(sld, random, exportedCerts[0].getCertificate(), prikey);
            if (len < 0) throw new KSException(-1101);
            // 주어진 길이만큼 서명 값을 복사
            byte[] ret = new byte[len];
            System.arraycopy(sld, 0, ret, 0, len);
            list.add(ret);
        }
        return list;
    }


    /**
     * Cached KoscomSignHash with policyOID in the attribute slot; a single value in, one trimmed
     * signature out.
     */
    public byte[] koscomCMSSignHashCache(String id, byte[] randomValue, byte[] policyOID, ProtectedData password) throws KSException, IncorrectPasscodeException, InvalidCertificateException {

        boolean check = false;
        for (KSCertificateExt cert : certs) {
            if (cert.getId() != null && cert.getId().equals(id)) check = true;
        }

        if (!check) {
            password.clear();
            throw new KSException(-4002);
        }

        byte[] passwordBytes = password.getData();
        ExportedCertificate[] exportedCerts = null;
        try {
            exportedCerts = client.getCachedCertificate(new String[]{id}, passwordBytes, secureData);
        } catch (NotCachedCertificateException e) {
            password.clear();
            throw new KSException(-4005);
        }
        password.clear();
        byte[] prikey = decryptPriKey(secureData.getData(exportedCerts[0].getKey()), secureData.getData(exportedCerts[0].getSecret()));

        if (prikey == null) {
            throw new KSException(-1001);
        }
        byte[] sld = new byte[randomValue.length + 4096];
        int len = KSNative.getInstance().KoscomSignHash(sld, randomValue, policyOID, exportedCerts[0].getCertificate(), prikey);
        if (len < 0) throw new KSException(-1101);
        // 주어진 길이만큼 서명 값을 복사
        byte[] ret = new byte[len];
        System.arraycopy(sld, 0, ret, 0, len);
        return ret;

    }

    /**
     * Multi-value KoscomSignHash with one shared policyOID; any failure throws and returns
     * nothing.
     */
    public Vector<byte[]> koscomCMSMultiSignHashCache(String id, Vector<byte[]> randoms, byte[] policyOID, ProtectedData password) throws KSException, IncorrectPasscodeException, InvalidCertificateException {
        Vector<byte[]> sigs = new Vector<>();

        boolean check = false;
        for (KSCertificateExt cert : certs) {
            if (cert.getId() != null && cert.getId().equals(id)) check = true;
        }

        if (!check) {
            password.clear();
            throw new KSException(-4002);
        }

        byte[] passwordBytes = password.getData();
        ExportedCertificate[] exportedCerts = null;
        try {
            exportedCerts = client.getCachedCertificate(new String[]{id}, passwordBytes, secureData);
        } catch (NotCachedCertificateException e) {
            password.clear();
            throw new KSException(-4005);
        }
        password.clear();
        byte[] prikey = decryptPriKey(secureData.getData(exportedCerts[0].getKey()), secureData.getData(exportedCerts[0].getSecret()));

        if (prikey == null) {
            throw new KSException(-1001);
        }

        for (byte[] rand : randoms) {
            if (rand == null) {
                throw new KSException(-4001);
            }
            byte[] sld = new byte[rand.length + 4096];
            int len = KSNative.getInstance().KoscomSignHash(sld, rand, policyOID, exportedCerts[0].getCertificate(), prikey);
            if (len < 0) {
                throw new KSException(-1101);
            }
            // 주어진 길이만큼 서명 값을 복사
            byte[] ret = new byte[len];
            System.arraycopy(sld, 0, ret, 0, len);
            sigs.add(ret);
        }

        return sigs;
    }

    /**
     * signingTime is converted with String.getBytes() for each item and given to
     * CMSSignWithSigningTime; a null signingTime fails at the first item.
     */
    public Vector<byte[]> CMSMultiSignWithSigningTimeCache(String id, Vector<byte[]> objs, ProtectedData password, String signingTime) throws KSException, IncorrectPasscodeException, InvalidCertificateException {
        Vector<byte[]> sigs = new Vector<>();

        boolean check = false;
        for (KSCertificateExt cert : certs) {
            if (cert.getId() != null && cert.getId().equals(id)) check = true;
        }

        if (!check) {
            password.clear();
            throw new KSException(-4002);
        }

        byte[] passwordBytes = password.getData();
        ExportedCertificate[] exportedCerts = null;
        try {
            exportedCerts = client.getCachedCertificate(new String[]{id}, passwordBytes, secureData);
        } catch (NotCachedCertificateException e) {
            password.clear();
            throw new KSException(-4005);
        }
        password.clear();
        byte[] prikey = decryptPriKey(secureData.getData(exportedCerts[0].getKey()), secureData.getData(exportedCerts[0].getSecret()));

        if (prikey == null) {
            throw new KSException(-1001);
        }

        for (byte[] obj : objs) {
            if (obj == null) throw new KSException(-4001);

            byte[] sld = new byte[obj.length + 4096];
            int len = KSNative.getInstance().CMSSignWithSigningTime(sld, obj, exportedCerts[0].getCertificate(), prikey, signingTime.getBytes());
            if (len < 0) throw new KSException(-1101);
            // 주어진 길이만큼 서명 값을 복사
            byte[] ret = new byte[len];
            System.arraycopy(sld, 0, ret, 0, len);
            sigs.add(ret);
        }

        return sigs;
    }

    /**
     * Returns the issuer organization as bytes first, followed by one signature per object, so
     * callers must skip element 0 to reach the signatures; a certificate parse failure throws -213
     * before any signing.
     */
    public Vector<byte[]> MydataSignCache(String id, Vector<byte[]> objs, ProtectedData password, String signingTime) throws KSException, IncorrectPasscodeException, InvalidCertificateException {
        Vector<byte[]> sigs = new Vector<>();
        boolean check = false;
        for (KSCertificateExt cert : certs) {
            if (cert.getId() != null && cert.getId().equals(id)) check = true;
        }
        if (!check) {
            password.clear();
            throw new KSException(-4002);
        }

        byte[] passwordBytes = password.getData();
        ExportedCertificate[] exportedCerts = null;
        try {
            exportedCerts = client.getCachedCertificate(new String[]{id}, passwordBytes, secureData);
        } catch (NotCachedCertificateException e) {
            password.clear();
            throw new KSException(-4005);
        }
        password.clear();
        byte[] prikey = decryptPriKey(secureData.getData(exportedCerts[0].getKey()), secureData.getData(exportedCerts[0].getSecret()));

        if (prikey == null) {
            throw new KSException(-1001);
        }

        KSCertificate cert;
        try {
            cert = new KSCertificate(exportedCerts[0].getCertificate(),"");
        } catch (Exception e) {
            e.printStackTrace();
            throw new KSException(-213);
        }
        // String.getBytes() uses the platform default charset, which decides how the issuer text
        // is encoded.
        sigs.add(cert.getIssuerOrg().getBytes());
        for (byte[] obj : objs) {
            if (obj == null) throw new KSException(-4001);

            byte[] sld = new byte[obj.length + 4096];
            int len = KSNative.getInstance().CMSSignWithSigningTime(sld, obj, exportedCerts[0].getCertificate(), prikey, signingTime.getBytes());
            if (len < 0) throw new KSException(-1101);
            // 주어진 길이만큼 서명 값을 복사
            byte[] ret = new byte[len];
            System.arraycopy(sld, 0, ret, 0, len);
            sigs.add(ret);
        }

        return sigs;
    }

    /**
     * Cached CMSSignHashWithSigningTime for one value; unlike the asynchronous form, failures
     * throw and no trail is recorded.
     */
    public byte[] CMSSignHashWithSigningTimeCache(String id, byte[] randomValue, ProtectedData password) throws KSException, IncorrectPasscodeException, InvalidCertificateException {

        boolean check = false;
        for (KSCertificateExt cert : certs) {
            if (cert.getId() != null && cert.getId().equals(id)) check = true;
        }

        if (!check) {
            password.clear();
            throw new KSException(-4002);
        }

        byte[] passwordBytes = password.getData();
        ExportedCertificate[] exportedCerts = null;
        try {
            exportedCerts = client.getCachedCertificate(new String[]{id}, passwordBytes, secureData);
        } catch (NotCachedCertificateException e) {
            password.clear();
            throw new KSException(-4005);
        }
        password.clear();
        byte[] prikey = decryptPriKey(secureData.getData(exportedCerts[0].getKey()), secureData.getData(exportedCerts[0].getSecret()));

        if (prikey == null) {
            throw new KSException(-1001);
        }
        byte[] sld = new byte[randomValue.length + 4096];
        int len = KSNative.getInstance().CMSSignHashWithSigningTime(sld, randomValue, exportedCerts[0].getCertificate(), prikey);
        if (len < 0) throw new KSException(-1101);
        // 주어진 길이만큼 서명 값을 복사
        byte[] ret = new byte[len];
        System.arraycopy(sld, 0, ret, 0, len);
        return ret;

    }

    /**
     * Signs each value with CMSSignHashWithSigningTime; the first null value throws -4001.
     */
    public Vector<byte[]> CMSMultiSignHashWithSigningTimeCache(String id, Vector<byte[]> objs, ProtectedData password) throws KSException, IncorrectPasscodeException, InvalidCertificateException {
        Vector<byte[]> sigs = new Vector<>();

        boolean check = false;
        for (KSCertificateExt cert : certs) {
            if (cert.getId() != null && cert.getId().equals(id)) check = true;
        }

        if (!check) {
            password.clear();
            throw new KSException(-4002);
        }

        byte[] passwordBytes = password.getData();
        ExportedCertificate[] exportedCerts = null;
        try {
            exportedCerts = client.getCachedCertificate(new String[]{id}, passwordBytes, secureData);
        } catch (NotCachedCertificateException e) {
            password.clear();
            throw new KSException(-4005);
        }
        password.clear();
        byte[] prikey = decryptPriKey(secureData.getData(exportedCerts[0].getKey()), secureData.getData(exportedCerts[0].getSecret()));

        if (prikey == null) {
            throw new KSException(-1001);
        }

        for (byte[] obj : objs) {
            if (obj == null) throw new KSException(-4001);

            byte[] sld = new byte[obj.length + 4096];
            int len = KSNative.getInstance().CMSSignHashWithSigningTime(sld, obj, exportedCerts[0].getCertificate(), prikey);
            if (len < 0) throw new KSException(-1101);
            // 주어진 길이만큼 서명 값을 복사
            byte[] ret = new byte[len];
            System.arraycopy(sld, 0, ret, 0, len);
            sigs.add(ret);
        }

        return sigs;
    }

    /**
     * Cached counterpart of getRandom; a null from KSPkcs8Util.getRandom is thrown as -1001.
     */
    public byte[] getRandomCache(String id, ProtectedData password) throws KSException, IncorrectPasscodeException, InvalidCertificateException {

        boolean check = false;
        for (KSCertificateExt cert : certs) {
            if (cert.getId() != null && cert.getId().equals(id)) check = true;
        }

        if (!check) {
            password.clear();
            throw new KSException(-4002);
        }
        // Get Private key
        byte[] passwordData = password.getData();
        ExportedCertificate[] exportedCerts = null;
        try {
            exportedCerts = client.getCachedCertificate(new String[]{id}, passwordData, secureData);
        } catch (NotCachedCertificateException e) {
            password.clear();
            throw new KSException(-4005);
        }
        password.clear();
        KSPkcs8Util pkcs8Util = new KSPkcs8Util();
        byte[] random = pkcs8Util.getRandom(secureData.getData(exportedCerts[0].getKey()), secureData.getData(exportedCerts[0].getSecret()));
        if (random == null) {
            throw new KSException(-1001);
        }

        // The returned array is a separate copy of the extracted value.
        byte[] obj = new byte[random.length];
        System.arraycopy(random, 0, obj, 0, random.length);
        return obj;
    }

    /**
     * Returns the raw selfUserByteVerify result instead of throwing on mismatch; the asynchronous
     * selfUserVerify treats 0 as success. password unlocks the cache and sign is the value
     * checked, and both are cleared only after verification.
     */
    public int selfUserVerifyCache(String id, ProtectedData sign, ProtectedData password) throws KSException, IncorrectPasscodeException, InvalidCertificateException {

        boolean check = false;
        for (KSCertificateExt cert : certs) {
            if (cert.getId() != null && cert.getId().equals(id)) check = true;
        }

        if (!check) {
            password.clear();
            sign.clear();
            throw new KSException(-4002);
        }

        // get private key
        byte[] passwordData = password.getData();
        byte[] signData = sign.getData();

        ExportedCertificate[] exportedCerts = null;
        try {
            exportedCerts = client.getCachedCertificate(new String[]{id}, passwordData, secureData);
        } catch (NotCachedCertificateException e) {
            password.clear();
            sign.clear();
            throw new KSException(-4005);
        }

        KSPkcs8Util pkcs8Util = new KSPkcs8Util();
        // The order mirrors selfUserVerify: certificate, key, the value checked, then the secret.
        int ret = pkcs8Util.selfUserByteVerify(exportedCerts[0].getCertificate(), secureData.getData(exportedCerts[0].getKey()), signData, secureData.getData(exportedCerts[0].getSecret()));
        password.clear();
        sign.clear();
        return ret;
    }

    // return : 인증서 byte[]
    public byte[] getCertificate(String id) {

        // Returns null when the certificate is not cached; certs is not consulted.
        try {
            return client.getCachedCertBinary(new String[]{id});
        } catch (NotCachedCertificateException e) {
            return null;
        }
    }


    // return : 공개키 byte[]
    public byte[] getPublicKey(byte[] cert) {
        // Null input or a parse failure gives null; otherwise the subject public key bytes from
        // KSX509Util.
        if (cert == null) return null;

        try {
            KSX509Util x509Util = new KSX509Util(cert);
            return x509Util.getSubjectPublicKey_ByteArray();
        } catch (KSException e) {
            return null;
        }
    }

    /**
     * Tries koscomCMSSignCache first and reports 0 as the second value. On a KSException or
     * IncorrectPasscodeException with isRetried false, it reloads certs and runs the network
     * koscomCMSSign, reporting 1; with isRetried true the error is posted. The cache success path
     * calls onSuccess directly.
     */
    public void koscomCMSSignExt(String id, byte[] signRandom, ProtectedData password, boolean isRetried, BiConsumer<byte[], Integer> onSuccess, Consumer<Exception> onFail) {
        try {
            // The cache call gets its own SecureData built from the unwrapped bytes, so its
            // internal clear leaves password intact for the fallback.
            byte[] sign = koscomCMSSignCache(id, signRandom, new SecureData(password.getData()));
            if (sign != null) {
                password.clear();
                onSuccess.accept(sign, 0);
            } else {
                password.clear();
                onFail.accept(new KSException(-1101));
            }
        } catch (KSException | IncorrectPasscodeException e) {
            if (isRetried) {
                password.clear();
                runOnUiThread(() -> onFail.accept(e));
            } else {
                // Reload the certificate list and sign again without the cache
                certs.clear();
                // The reload uses the acceptance-inclusive list whatever includingAcceptance
                // holds, then retries through the network signer.
                client.getCertificateListInfo((list, status) -> {
                    for (CertificateInfo certificateInfo : list) {
                        certs.add(new KSCertificateExt(certificateInfo, status, BioSharedPreferences.getInstance().hasBio(certificateInfo.getId())));
                    }
                    this.koscomCMSSign(id, signRandom, password, cmsSign -> runOnUiThread(() -> onSuccess.accept(cmsSign, 1)), onFail);
                }, onFail);
            }
        } catch (InvalidCertificateException e) {
            password.clear();
            runOnUiThread(() -> onFail.accept(e));
        }
    }

    /**
     * Multi-item counterpart: the cache result is reported with 0, and an empty result counts as
     * failure -1101. The fallback reloads certs and runs koscomCMSMultiSign, reporting 1 and
     * dropping the issuer value it returns.
     */
    public void koscomCMSMultiSignExt(String id, Vector<byte[]> signRandomList, ProtectedData password, boolean isRetried, BiConsumer<Vector<byte[]>, Integer> onSuccess, Consumer<Exception> onFail) {
        Vector<byte[]> signList = new Vector<>();
        try {
            signList = koscomCMSMultiSignCache(id, signRandomList, password);
            if (!signList.isEmpty()) {
                password.clear();
                onSuccess.accept(signList, 0);
            } else {
                password.clear();
                onFail.accept(new KSException(-1101));
            }
        } catch (KSException | IncorrectPasscodeException e) {
            if (isRetried) {
                password.clear();
                runOnUiThread(() -> onFail.accept(e));
            } else {
                // Reload the certificate list and sign again without the cache
                certs.clear();
                // certs is rebuilt from the cloud list before the fallback because the network
                // signer looks the id up there.
                client.getCertificateListInfo((list, status) -> {
                    for (CertificateInfo certificateInfo : list) {
                        certs.add(new KSCertificateExt(certificateInfo, status, BioSharedPreferences.getInstance().hasBio(certificateInfo.getId())));
                    }
                    this.koscomCMSMultiSign(id, signRandomList, password, (certId, cmsList) -> runOnUiThread(() -> onSuccess.accept(cmsList, 1)), onFail);
                }, onFail);
            }
        } catch (InvalidCertificateException e) {
            password.clear();
            runOnUiThread(() -> onFail.accept(e));
        }
    }

    /**
     * Returns the index of the first entry whose subject equals subjectDN ignoring case, or -1;
     * the index refers to the current certs list.
     */
    public int getCertIdxBySubjectDN(String subjectDN) throws KSException {
        for (int i = 0; i < certs.size(); i++) {
            if (certs.get(i).getSubject().equalsIgnoreCase(subjectDN))
                return i;
        }
        return -1;
    }

    /**
     * A pass-through: both results come from the client's callback thread, with no post to the
     * main thread.
     */
    public void getNationCodeList(Consumer<NationData[]> onSuccess, Consumer<Exception> onFail) {
        client.getNationCodeList(nation -> {
            onSuccess.accept(nation);
        }, exception -> {
            onFail.accept(exception);
        });
    }
}
