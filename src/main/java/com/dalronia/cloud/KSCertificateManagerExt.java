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

/**
 * Wraps the cloud Client and the on-device certificate loader. Every list method clears and
 * refills the single shared certs list and hands that same instance to its callback, so a later
 * list call empties a list a caller may still hold. CMSSign also looks ids up in it.
 */
public class KSCertificateManagerExt {

    public interface Delegate {
        void requireCode(CodeType type, Consumer<ProtectedData> cb, Runnable r);
        void showStatus(Status st, String msg, Runnable r, Runnable c);
        void doBill(BillInfo info, Runnable cb, Runnable r, boolean isSign);
    }

    private static final String AppInfoCertListIncludingAcceptance = "Cloud NPKI Cert List Including Acceptance";
    private static final String AppInfoCheckDDay = "Cloud NPKI D-Day Server Check";
    private static final String AppInfodDayServerURL = "Cloud NPKI D-Day Server URL";
    KSCmpExt cmp = null;

    public final Client client = new Client();

    ProtectedData templateIssueParam = null;
    public List<KSCertificateExt> certs = new ArrayList<>();

    SecureDataImpl secureData = new SecureDataImpl();
    private Context c = null;

    public boolean checkDDay = false;
    public String dDayServerURL = null;
    public boolean includingAcceptance = true;


    private String opp = null;
    AtomicReference<String> opcParam = new AtomicReference<>(null);

    private Delegate delegateRef = null;


    /**
     * Same as init(context, true).
     */
    public KSCertificateManagerExt init(Context context) throws InvalidLicenseException {
        return init(context, true);
    }
    /**
     * Must run before any other method: it sets the Context used by the local loader and
     * initialises BioSharedPreferences, whose getInstance() the list and sign paths rely on. Any
     * Throwable raised here goes through sneakyThrow.
     */
    public KSCertificateManagerExt init(Context context, boolean checkRootAndSPass) throws InvalidLicenseException {
        try {
            this.c = context;
            this.client.init(context, checkRootAndSPass);

            BioSharedPreferences.init(this.c);

            // Repeated init calls keep the existing KSCmpExt instead of replacing it.
            if (this.cmp == null) {
                cmp = new KSCmpExt();
            }

            // The three settings come from the application's manifest meta-data.
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo ai = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            Bundle bundle = ai.metaData;

            // If a key is absent, checkDDay becomes false and includingAcceptance stays true,
            // because getBoolean uses its default.
            this.checkDDay = bundle.getBoolean(AppInfoCheckDDay);
            this.dDayServerURL = bundle.getString(AppInfodDayServerURL);
            this.includingAcceptance = bundle.getBoolean(AppInfoCertListIncludingAcceptance, true);

            // A missing or empty URL both fall back to the built-in endpoint.
            if (dDayServerURL == null || dDayServerURL.length() == 0) {
                this.dDayServerURL = "https://center.dday-server.example:8700/dday/dday.json";
            }

            return this;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public KSCertificateManagerExt setCMPDelegate(Delegate cmpDelegate) {
        this.delegateRef = cmpDelegate;
        return this;
    }

    public KSCertificateManagerExt setClientDelegate(Client.Delegate clientDelegate) {
        this.client.setDelegate(clientDelegate);
        return this;
    }

    /**
     * Loads only device-stored certificates. The callback runs on the UI thread once loading is
     * done, even if some or all certificates failed to load.
     */
    public void getUserCertificateListLocal(Consumer<List<KSCertificateExt>> cb, Consumer<Exception> onError){

        certs.clear();

        try {
            // A loader failure is only logged, so the callback gets whatever was added before it,
            // possibly an empty list.
            for (KSCertificate cert : KSCertificateLoader.getUserCertificateList(c)) {
                try {
                    // A certificate that cannot be wrapped is logged and skipped, and the rest
                    // still load.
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
     * Whether acceptance certificates are included follows the includingAcceptance field set in
     * init. The list is filled asynchronously, and both success and onError are driven by the
     * client.
     */
    public void getUserCertificateListCloud(Consumer<List<KSCertificateExt>> cb, Consumer<Exception> onError){
        certs.clear();

        if (includingAcceptance) {
            this.client.getCertificateListInfo(
                    new BiConsumer<CertificateInfo[], Boolean>() {
                        @Override
                        public void accept(CertificateInfo[] infos, Boolean is) {
                            for (CertificateInfo info : infos) {
                                certs.add(new KSCertificateExt(info, is, BioSharedPreferences.getInstance().hasBio(info.getId())));
                            }

                            // Pruning runs only when the list includes acceptance certificates.
                            // With a personal-only list, every acceptance certificate's bio entry
                            // would be missing from infos and would be deleted.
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
                        public void accept(CertificateInfo[] infos, Boolean is) {
                            for (CertificateInfo info : infos) {
                                certs.add(new KSCertificateExt(info, is, BioSharedPreferences.getInstance().hasBio(info.getId())));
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
        BioSharedPreferences.getInstance().getAllBioId().stream()
                .filter(cert -> Arrays.stream(infos).noneMatch(info -> info.getId().equals(cert)))
                .forEach(cert -> BioSharedPreferences.getInstance().removeBio(cert));
    }

    /**
     * The local certificates go in first and the cloud ones are appended after them in the same
     * list. The local part is added synchronously, before the cloud request starts.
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
                        public void accept(CertificateInfo[] infos, Boolean is) {
                            for (CertificateInfo info : infos) {
                                certs.add(new KSCertificateExt(info, is, BioSharedPreferences.getInstance().hasBio(info.getId())));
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
                        public void accept(CertificateInfo[] infos, Boolean is) {
                            for (CertificateInfo info : infos) {
                                certs.add(new KSCertificateExt(info, is, BioSharedPreferences.getInstance().hasBio(info.getId())));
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
     * Serves the client's cached list unless it is null, empty or forceGetFromNetwork is set. The
     * date passed to cb is the download date of the first entry that has one, or the current time
     * if none does.
     */
    public void getCertificateListInfoCache(boolean forceGetFromNetwork, BiConsumer<List<KSCertificateExt>, Date> cb, Consumer<Exception> onError) {
        certs.clear();

        CertificateInfo[] infos = this.client.getCertificateListInfoCache();
        // An empty cache always triggers a network fetch, so an account with no certificates never
        // gets a cache hit.
        if (infos == null || infos.length == 0 || forceGetFromNetwork) {
            if (includingAcceptance) {
                this.client.getCertificateListInfo(
                        new BiConsumer<CertificateInfo[], Boolean>() {
                            @Override
                            public void accept(CertificateInfo[] infos, Boolean is) {
                                Date downloadDate = null;
                                for (CertificateInfo info : infos) {
                                    // Only the first non-null date is kept; later entries' dates
                                    // are ignored.
                                    if (downloadDate == null) {
                                        downloadDate = info.getDownloadDate();
                                    }
                                    certs.add(new KSCertificateExt(info, is, BioSharedPreferences.getInstance().hasBio(info.getId())));
                                }
                                checkAcceptanceCertBio(infos);

                                Date finalDownloadDate = downloadDate;
                                // With no entries, or no dated entries, the caller sees the
                                // current time.
                                runOnUiThread(() -> cb.accept(certs, finalDownloadDate == null ? new Date() : finalDownloadDate));
                            }
                        },
                        onError
                );
            } else {
                this.client.getCertificateListInfoPersonalOnly(
                        new BiConsumer<CertificateInfo[], Boolean>() {
                            @Override
                            public void accept(CertificateInfo[] infos, Boolean is) {
                                Date downloadDate = null;
                                for (CertificateInfo info : infos) {
                                    if (downloadDate == null) {
                                        downloadDate = info.getDownloadDate();
                                    }
                                    certs.add(new KSCertificateExt(info, is, BioSharedPreferences.getInstance().hasBio(info.getId())));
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
            // Cache hit: the callback still goes through runOnUiThread, but no network call is
            // made, and the bio pruning done after a network fetch is skipped.
            Date downloadDate = null;
            for (CertificateInfo info : infos) {
                if (downloadDate == null) {
                    downloadDate = info.getDownloadDate();
                }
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
     * Same as the single-argument overload, but the includingAcceptance parameter overrides the
     * field from init for this call only.
     */
    public void getUserCertificateListCloud(boolean includingAcceptance, Consumer<List<KSCertificateExt>> cb, Consumer<Exception> onError){

        certs.clear();

        if (includingAcceptance) {
            this.client.getCertificateListInfo(
                    new BiConsumer<CertificateInfo[], Boolean>() {
                        @Override
                        public void accept(CertificateInfo[] infos, Boolean is) {
                            for (CertificateInfo info : infos) {
                                certs.add(new KSCertificateExt(info, is, BioSharedPreferences.getInstance().hasBio(info.getId())));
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
                        public void accept(CertificateInfo[] infos, Boolean is) {
                            for (CertificateInfo info : infos) {
                                certs.add(new KSCertificateExt(info, is, BioSharedPreferences.getInstance().hasBio(info.getId())));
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
     * Local certificates first, then cloud ones. The includingAcceptance parameter overrides the
     * field from init for this call.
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
                        public void accept(CertificateInfo[] infos, Boolean is) {
                            for (CertificateInfo info : infos) {
                                certs.add(new KSCertificateExt(info, is, BioSharedPreferences.getInstance().hasBio(info.getId())));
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
                        public void accept(CertificateInfo[] infos, Boolean is) {
                            for (CertificateInfo info : infos) {
                                certs.add(new KSCertificateExt(info, is, BioSharedPreferences.getInstance().hasBio(info.getId())));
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
     * Unlike the overload without includingAcceptance, the cache read also follows the flag: a
     * personal-only request reads the personal-only cache.
     */
    public void getCertificateListInfoCache(boolean forceGetFromNetwork, boolean includingAcceptance, BiConsumer<List<KSCertificateExt>, Date> cb, Consumer<Exception> onError) {
        certs.clear();

        CertificateInfo[] infos = includingAcceptance ? this.client.getCertificateListInfoCache() : this.client.getCertificateListInfoCachePersonalOnly();
        if (infos == null || infos.length == 0 || forceGetFromNetwork) {
            if (includingAcceptance) {
                this.client.getCertificateListInfo(
                        new BiConsumer<CertificateInfo[], Boolean>() {
                            @Override
                            public void accept(CertificateInfo[] infos, Boolean is) {
                                Date downloadDate = null;
                                for (CertificateInfo info : infos) {
                                    if (downloadDate == null) {
                                        downloadDate = info.getDownloadDate();
                                    }
                                    certs.add(new KSCertificateExt(info, is, BioSharedPreferences.getInstance().hasBio(info.getId())));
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
                            public void accept(CertificateInfo[] infos, Boolean is) {
                                Date downloadDate = null;
                                for (CertificateInfo info : infos) {
                                    if (downloadDate == null) {
                                        downloadDate = info.getDownloadDate();
                                    }
                                    certs.add(new KSCertificateExt(info, is, BioSharedPreferences.getInstance().hasBio(info.getId())));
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
     * Entries are built with the second constructor argument false, unlike the list calls that
     * pass the client's flag.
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
     * Entries are built with false as the second constructor argument, like getDelegationCertList.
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
     * secureData is passed to the client with the request.
     */
    public void reqDelegationCert(String[] _certs, byte[] policy, AquireAcceptanceUserInfo info, Runnable cb, Consumer<Exception> onError) {
        this.client.reqDelegationCert(_certs, policy, this.secureData, info, cb, onError);
    }

    /**
     * A single id is sent as a one-element array.
     */
    public void acceptanceCert(String id, byte[] policy, Consumer<Boolean> cb, Consumer<Exception> onError) {
        this.client.acceptanceCert(new String[] {id}, policy, this.secureData, cb, onError);
    }

    public void cancelAcceptanceCert(String id, Runnable cb, Consumer<Exception> onError) {
        this.client.cancelAcceptanceCert(new String[] {id}, cb, onError);
    }

    public void getDelegationCertHistory(String id, Consumer<DelegationCertHistory[]> cb, Consumer<Exception> onError) {
        this.client.getDelegationCertHistory(new String[] {id}, cb, onError);
    }

    public void disconnectDelegation(String signToken, String id, Runnable cb, Consumer<Exception> onError) {
        this.client.disconnectDelegation(signToken, new String[] {id}, cb, onError);
    }

    /**
     * The local bio entry is removed before the server call, so it is gone even if the deletion
     * then fails through onError.
     */
    public void delAcceptanceCert(String id, Runnable cb, Consumer<Exception> onError) {
        if (BioSharedPreferences.getInstance().hasBio(id)) {
            BioSharedPreferences.getInstance().removeBio(id);
        }

        this.client.delAcceptanceCert(new String[] {id}, cb, onError);
    }

    /**
     * id is looked up in certs, so a list method must have filled it first. An id missing from the
     * last fetched list is reported as error -4002. On every exit path, whether not found,
     * unreadable policy, success or client error, policy is cleared and the outcome is delivered
     * through runOnUiThread.
     */
    public void CMSSign(String id, byte[] orignalData, ProtectedData policy, Consumer<byte[]> cb, Consumer<Exception> onError) {
        boolean found = false;
        KSCertificateExt certExt = null;
        // The loop does not stop at a match, so with duplicate ids the last matching entry is
        // used. Entries whose id is null can never match.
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
            // If the protected policy cannot be read, the error goes to onError and no request is
            // sent.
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

        // The flag is read once here, so the callbacks below do not touch certs again after the
        // request is sent.
        boolean isAccept = certExt.isAcceptance();
        Consumer<byte[]> onSuccess = new Consumer<byte[]>() {
            @Override
            public void accept(byte[] signedData) {
                policy.clear();
                // After a successful signature with an acceptance certificate, that certificate's
                // stored bio entry is removed.
                if (isAccept) {
                    if (BioSharedPreferences.getInstance().hasBio(id)) {
                        BioSharedPreferences.getInstance().removeBio(id);
                    }
                }
                runOnUiThread(() -> cb.accept(signedData));
            }
        };
        Consumer<Exception> onError2 = new Consumer<Exception>() {
            @Override
            public void accept(Exception e) {
                policy.clear();
                runOnUiThread(() -> onError.accept(e));
            }
        };

        // Acceptance certificates go through getAcceptanceCert and all others through
        // getCertificate. Both receive the id as a one-element array.
        if (!isAccept) {
            this.client.getCertificate(new String[] { id }, plainPolicy, this.secureData, onSuccess, onError2);
        } else {
            this.client.getAcceptanceCert(new String[] { id }, plainPolicy, this.secureData, onSuccess, onError2);
        }
    }
}
