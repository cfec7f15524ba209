// Stand-in for the outside mobile OTP app's remote service (package com.obvatro.unitycert, service
// com.obvatro.remotebiotp.RemoteService), an app that can't be had here. It takes the encrypted
// requests BIOTPRemoteService sends (ACTION#USER#DEVICE#PACKAGE#ACPT_DT#ACPT_NO), decrypts them with the
// device key both apps derive, and answers ACTION#DEVICE#USER#0000 (for REQUEST_OTP with the encrypted
// OTP and a six-digit time-based OTP, hex), encrypted the same way. A test hands binder() to
// Robolectric's bindService for that component.
package otpapp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.obvatro.remotebiotp.BIOTPCipher;
import com.obvatro.remotebiotp.DeviceInfo;
import com.obvatro.remotebiotp.HexConvert;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class OtpAppService {
    private final byte[] key;
    /** The OTPs issued, newest last. */
    public final List<String> issued = new CopyOnWriteArrayList<>();
    private final Messenger messenger;

    public OtpAppService(Context context) {
        key = DeviceInfo.createDeviceKey(context).getKey();
        messenger = new Messenger(new Handler(Looper.getMainLooper(), this::handle));
    }

    public IBinder binder() {
        return messenger.getBinder();
    }

    private boolean handle(Message msg) {
        Bundle data = msg.getData();
        long time = data.getLong("time");
        byte[] plain = BIOTPCipher.decryptMessage(data.getByteArray("enc_message"), key, data.getByteArray("verify_message"), time);
        Bundle reply = new Bundle();
        reply.putLong("time", time);
        if (plain == null) {
            reply.putString("return_code", "0002");
        } else {
            String[] req = (new String(plain) + "#").split("#", -1);
            String answer = req[0] + "#" + req[2] + "#" + req[1] + "#0000";
            if ("REQUEST_OTP".equals(req[0])) {
                String otp = otp(req[1], time / 30000);
                issued.add(otp);
                byte[] encOtp = BIOTPCipher.encryptMessage(otp.getBytes(), key, BIOTPCipher.digest(otp.getBytes(), "SHA-256"), time);
                answer += "#" + HexConvert.asHex(encOtp) + "#" + HexConvert.asHex(otp.getBytes());
            }
            byte[] verify = BIOTPCipher.digest(answer.getBytes(), "SHA-256");
            reply.putString("return_code", "0000");
            reply.putByteArray("enc_message", BIOTPCipher.encryptMessage(answer.getBytes(), key, verify, time));
            reply.putByteArray("verify_message", verify);
        }
        Message out = Message.obtain();
        out.setData(reply);
        try {
            msg.replyTo.send(out);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /** HOTP (RFC 4226) of the time step, keyed by device key and user. */
    private String otp(String user, long step) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((HexConvert.asHex(key) + user).getBytes(), "HmacSHA1"));
            byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
            int o = h[h.length - 1] & 0xf;
            int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
            return String.format("%06d", bin % 1000000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
