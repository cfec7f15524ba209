package com.dalronia.cloud;

import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSException;
import com.selvetra.ks.KSHex;
import com.selvetra.ks.KSPkcs8Util;
import com.dalronia.securedata.ProtectedData;
import com.dalronia.securedata.SecureData;
import com.seltavel.cloud.Client;
import com.seltavel.cloud.CloudAPIException;
import com.seltavel.cloud.IncorrectPasscodeException;
import com.seltavel.cloud.models.ExportedCertificate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class KSCertificateManagerExt {
    KSCmpExt cmp = null;
    public final Client client = new Client();
    ProtectedData templateIssueParam = null;
    public List<KSCertificateExt> certs = new ArrayList<KSCertificateExt>();
    SecureDataImpl secureData = new SecureDataImpl();
    public boolean checkDDay = false;
    public String dDayServerURL = null;
    AtomicReference<String> opcParam = new AtomicReference<String>(null);

    public enum RenewalType {
        RENEW,
        CONVERSION_RENEW
    }

    public enum CodeType {
        NUMBER, QWERTY
    }

    private Hashtable<String, Object> checkValidCode(ProtectedData code, CodeType codeType) {
        if (codeType == CodeType.NUMBER)
            return checkValidPin(code);
        else
            return checkValidPwd(code);
    }

    public static void onUpdateResult(KSCertificateManagerExt self, Consumer<Hashtable<String, Object>> onReceive,
            AtomicReference<CodeType> codeType, ProtectedData pwd, AtomicReference<ProtectedData> newPwd,
            Consumer<Hashtable<String, Object>> onSaved, AtomicReference<RenewalType> renewalType,
            Hashtable<String, Object> result) {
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
                result.put("MESSAGE", "로컬 인증서 저장에 실패했습니다.");
                runOnUiThread(() -> onReceive.accept(toMsg));
                return;
            }
            Calendar notAfter = Calendar.getInstance();
            Calendar notBefore = Calendar.getInstance();
            notAfter.setTime(cert.getNotAfter());
            notBefore.setTime(cert.getNotBefore());
            // 86400000000 ms = 1000 days of validity
            if (self.opcParam.get() != null) {
                if (notAfter.getTimeInMillis() - notBefore.getTimeInMillis() <= 86400000000L) {
                    self.saveLocal();
                }
                if (codeType.get() == CodeType.NUMBER) {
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
            if (notAfter.getTimeInMillis() - notBefore.getTimeInMillis() > 86400000000L) {
                toMsg.put("CODE", "CC318");
                toMsg.put("MESSAGE", "유효기간이 1년 2개월 보다 긴 인증서는 저장할 수 없습니다.");
                runOnUiThread(() -> onReceive.accept(toMsg));
                return;
            }
            self.saveLocal();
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

    public void issueCloud(String refNum, String authCode, ProtectedData pwd, int keySize, boolean realServer, Consumer<Hashtable<String, Object>> onReceive) {
        this.issueCloud(refNum, authCode, pwd, realServer ? "203.0.113.10" : "203.0.113.20", 4099, 300, keySize, 1, onReceive);
    }

    public void issueCloud(String refNum, String authCode, ProtectedData pwd, String serverHost, int port, int webport, int keySize, int usekmc, Consumer<Hashtable<String, Object>> onReceive) {
        this.opcParam.set(null);

        if (this.cmp == null) {
            Hashtable<String, Object> result = new Hashtable<>();
            result.put("CODE", "CC319");
            result.put("MESSAGE", "Client 객체를 먼저 초기화 후 다시 시도해주세요.");
            runOnUiThread(() -> onReceive.accept(result));
            return;
        }

        var _self = this;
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
            _self.cmpClear();
            runOnUiThread(() -> onReceive.accept(result));
        };

        var checkCode = this.checkValidCode(pwd, CodeType.NUMBER);
        if (checkCode != null) {
            _onReceive.accept(checkCode);
            return;
        }

        Consumer<Hashtable<String, Object>> _onSuccess = (result) -> {
            var code = (String) result.get("CODE");
            if (code.equalsIgnoreCase("CMP200")) {
                _self.saveCloud(pwd, () -> {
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

        var _onEnrolled = (Runnable) () -> {
            new Thread(() -> {
                _self.opcParam.set("CL7");
                Hashtable<String, Object> ren = new Hashtable<>();
                try {
                    _self.cmp.setIssueCmpSeparator("SK_MC3_ISSUE");
                    ren = _self.cmp.issue(refNum, authCode, _self.templateIssueParam.getData(), serverHost, port, webport, keySize, usekmc);
                } catch (KSException e) {
                    var toMsg = new Hashtable<String, Object>();
                    toMsg.put("CODE", "CC305");
                    toMsg.put("MESSAGE", "비밀번호 복호화에 실패했습니다.");
                    _onReceive.accept(toMsg);
                }
                _self.procCMPResult(
                        ren, true, refNum, () -> {
                            // retry once; a second request reports the billing as cancelled
                            new Thread(() -> {
                                Hashtable<String, Object> retry = new Hashtable<>();
                                try {
                                    _self.cmp.setIssueCmpSeparator("SK_MC3_ISSUE");
                                    retry = _self.cmp.issue(refNum, authCode, _self.templateIssueParam.getData(), serverHost, port, webport, keySize, usekmc);
                                } catch (KSException e) {
                                    var toMsg = new Hashtable<String, Object>();
                                    toMsg.put("CODE", "CC305");
                                    toMsg.put("MESSAGE", "비밀번호 복호화에 실패했습니다.");
                                    _onReceive.accept(toMsg);
                                }
                                _self.procCMPResult(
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

        this.client.connect(() -> {
            _onEnrolled.run();
        }, (e) -> {
            var toMsg = new Hashtable<String, Object>();
            toMsg.put("CODE", "CC307");
            toMsg.put("MESSAGE", "클라우드 연결에 실패했습니다.");
            onReceive.accept(toMsg);
        });
    }

    public void updateCloud(String id, ProtectedData pwd, int keySize, boolean realServer, Consumer<Hashtable<String, Object>> onReceive) {
        this.updateCloud(id, pwd, realServer ? "203.0.113.10" : "203.0.113.20", 4099, 300, keySize, onReceive);
    }


    public void updateCloud(String id, ProtectedData pwd, String serverHost, int port, int webPort, int keySize, Consumer<Hashtable<String, Object>> onReceive) {
        this.opcParam.set(null);

        var _self = this;
        var result = new Hashtable<String, Object>();

        if (this.cmp == null) {
            result.put("CODE", "CC319");
            result.put("MESSAGE", "Client 객체를 먼저 초기화 후 다시 시도해주세요.");
            runOnUiThread(() -> onReceive.accept(result));
            return;
        }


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
            _self.cmpClear();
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

        Consumer<Hashtable<String, Object>> onUpdated = (toMsg) -> {
            if (((String) toMsg.get("CODE")).equalsIgnoreCase("CMP201")) {
                _self.saveCloud(pwd, () -> {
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
            _self.templateIssueParam = new SecureData(KSHex.encodeUpper(rnd).getBytes());
            KSPkcs8Util p8util = new KSPkcs8Util();
            byte[] key;
            try {
                key = p8util.changedPwdPrivateKey(secureData.getData(certs[0].getKey()), secureData.getData(certs[0].getSecret()), KSHex.encodeUpper(rnd).getBytes());
            } catch (KSException e) {
                Hashtable<String, Object> toMsg = new Hashtable<>();
                toMsg.put("CODE", "CC306");
                toMsg.put("MESSAGE", "인증서 비밀번호가 틀렸습니다.");
                _onReceive.accept(toMsg);
                return;
            }

            var t = new Thread(() -> {
                var ren = _self.cmp.update(certs[0].getCertificate(), key, _self.templateIssueParam, serverHost, port, webPort, 256, RenewalType.RENEW);

                _self.procCMPResult(ren, false, __prevSerialNum,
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

        var onPostFailure = (Consumer<Exception>) (e) -> {
            pwd.clear();
            var toMsg = new Hashtable<String, Object>();
            if (e instanceof IncorrectPasscodeException) {
                toMsg.put("CODE", "CC309");
                toMsg.put("MESSAGE", "인증서 비밀번호가 틀렸습니다.");
            } else if (e instanceof CloudAPIException) {
                var _e = (CloudAPIException) e;
                if (_e.getCode() != 5180) {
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


    public boolean checkDDay() {
        if (!this.checkDDay)
            return true;
        try {
            URLConnection conn = (HttpsURLConnection) new URL(this.dDayServerURL).openConnection();
            conn.setDefaultUseCaches(false);
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            StringBuffer sb = new StringBuffer();
            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }
            JSONObject json = new JSONObject(sb.toString());
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.setTime((new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(json.getString("dday")));

            Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            now.setTime(new Date());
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

}
