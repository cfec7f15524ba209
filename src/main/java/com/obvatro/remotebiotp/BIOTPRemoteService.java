/*
 * Binds to a service in another app, sends it encrypted requests through a Messenger and turns its
 * replies into listener callbacks. Call bind() first; a request() made before onServiceConnected
 * is stored and replayed when the connection arrives. Each request becomes a '#'-joined string,
 * which is SHA-256 hashed and encrypted natively with a device-derived key, the hash as IV and the
 * current time as id. The time and hash travel with the ciphertext. ResponseHandler checks the
 * return codes, decrypts with the same key derivation, parses the '#' fields and reports success
 * or an error code.
 */
package com.obvatro.remotebiotp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.HashMap;

/**
 * OTP REMOTE Service 라이브러리
 *
 */
public class BIOTPRemoteService {

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; request() uses it only while
     * bound is true.
     */
    public Messenger serviceMessenger = null;
    /**
     * Attached as replyTo on each request so that replies arrive at ResponseHandler. Its
     * no-argument Handler ties to the constructing thread's Looper, so this object must be created
     * on a thread that has one.
     */
    public final Messenger replyMessenger = new Messenger(new ResponseHandler());
    /**
     * True from onServiceConnected until a disconnect or unbind(); it decides whether request()
     * sends now or stores the request.
     */
    public boolean bound = false;
    public BIOTPRemoteListener listener;
    public Context context;
    /**
     * Holds at most one request waiting for the connection; a second request() before connecting
     * overwrites the first.
     */
    private BIOTPConstants.Action pendingAction;
    private HashMap<String, String> pendingMap;
    /**
     * Result of bindService; unbind() calls unbindService only when it is true, so repeated
     * unbind() calls do nothing.
     */
    private boolean registered = false;

    /**
     * The Message.what value that marks every request sent to the service.
     */
    public static final int MSG_REQUEST = 2000;

    public BIOTPRemoteService(Context context, BIOTPRemoteListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Binding is asynchronous: true means only that the bind started, and the Messenger arrives
     * later in onServiceConnected.
     */
    public boolean bind() {

        ComponentName name = new ComponentName(BIOTPConstants.PACKAGE_NAME, BIOTPConstants.BIND_SERVICE_NAME);
        Intent intent = new Intent();
        intent.setComponent(name);

        // On Android 14 and above, BIND_ALLOW_ACTIVITY_STARTS is added so the bound service may
        // start activities; BIND_AUTO_CREATE on its own creates the service if it isn't running.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            registered = context.bindService(intent, serviceConnection, Context.BIND_ALLOW_ACTIVITY_STARTS | Context.BIND_AUTO_CREATE);
        else
            registered = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        return registered;
    }

    /**
     * Sends immediately when bound; otherwise keeps the action and map for onServiceConnected to
     * replay.
     */
    public void request(BIOTPConstants.Action action, HashMap<String, String> hashMap) {
        if(bound == true)
        {
            // Derived again on each call from the same device data, so it equals the key that
            // ResponseHandler derives for decryption.
            DeviceKey key=DeviceInfo.createDeviceKey(context);
            String requestMessage=buildRequestMessage(action, hashMap);
            // One timestamp serves as the native cipher id and is also sent in the bundle, so the
            // reply side has the same value.
            long time=System.currentTimeMillis();
            // The 32-byte SHA-256 of the plaintext is used as the IV and also sent as
            // verify_message; getBytes uses the platform default charset.
            byte[] verifyMessage = BIOTPCipher.digest(requestMessage.getBytes(), "SHA-256");
            byte[] enc_message = BIOTPCipher.encryptMessage(requestMessage.getBytes(),  key.getKey(),verifyMessage, time);

            // On encryption failure the listener gets CODE_0001 and no message is sent.
            if(enc_message==null)
            {
                if(listener!=null)
                {
                    listener.handleErrorInfo(BIOTPReturnCode.CODE_0001.getReturnCode());
                }
                return;
            }

            Message req_msg = Message.obtain(null, MSG_REQUEST);
            req_msg.replyTo = replyMessenger;

            Bundle req_bundle = new Bundle();
            req_bundle.putLong(BIOTPConstants.PARAM_TIME, time);
            req_bundle.putByteArray(BIOTPConstants.PARAM_ENC_MESSAGE, enc_message);
            req_bundle.putByteArray(BIOTPConstants.PARAM_VERIFY_MESSAGE, verifyMessage);

            req_msg.setData(req_bundle);

            // A RemoteException is only printed; the listener gets no callback for a failed send.
            try {
                serviceMessenger.send(req_msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else
        {
            // Not connected yet: only this latest request is kept.
            pendingAction = action;
            pendingMap = hashMap;
        }
    }


    public void unbind() {
        if (registered) {
            context.unbindService(serviceConnection);
            registered = false;
            bound = false;
        }
    }

    /**
     * Created in the field initializer, so the same connection object is passed to both
     * bindService and unbindService.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing bound sends later request() calls back to the pending path.
            serviceMessenger=null;
            bound=false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceMessenger = new Messenger(service);
            bound=true;
            if (pendingAction != null) {
                // Copied and cleared before replaying, so a later reconnect does not resend the
                // request; bound is already true, so request() sends at once.
                BIOTPConstants.Action action = pendingAction;
                HashMap<String, String> map = pendingMap;
                pendingAction = null;
                pendingMap = null;
                request(action, map);
            }
        }
    };

    /**
     * Checks the reply in order: a missing bundle code gives 0005; any code other than 0000 is
     * passed through; a missing payload gives 0005; failed decryption gives 0002; failed parsing
     * gives 0006; then the respCode inside the decrypted text decides success.
     */
    public class ResponseHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            Bundle data = msg.getData();

            String return_code=data.getString(BIOTPConstants.PARAM_RETURN_CODE);

            if(return_code==null)
            {
                listener.handleErrorInfo(BIOTPReturnCode.CODE_0005.getReturnCode());
                return;
            }

            if(!BIOTPReturnCode.CODE_0000.getReturnCode().equals(return_code))
            {
                listener.handleErrorInfo(return_code);
                return;
            }

            byte[] enc_message = data.getByteArray(BIOTPConstants.PARAM_ENC_MESSAGE);
            byte[] verify_message = data.getByteArray(BIOTPConstants.PARAM_VERIFY_MESSAGE);
            if(enc_message==null || verify_message==null)
            {
                listener.handleErrorInfo(BIOTPReturnCode.CODE_0005.getReturnCode());
                return;
            }

            DeviceKey key=DeviceInfo.createDeviceKey(context);

            // getLong yields 0 when the key is absent, and that 0 is then used as the decryption
            // id.
            long time=data.getLong(BIOTPConstants.PARAM_TIME);

            byte[] message = BIOTPCipher.decryptMessage(enc_message, key.getKey(),verify_message, time);

            if(message==null)
            {
                listener.handleErrorInfo(BIOTPReturnCode.CODE_0002.getReturnCode());
                return;
            }

            // Decoded with the platform default charset, the same one the request side used in
            // getBytes.
            String response=new String(message);

            /*
             * 전달된 ACTION, DEVICE_ID, CUSTOMER_NUMBER, RESP_CODE, ENC_OTP, OTP로부터 BIOTPResponseData를 생성한다.
             */
            BIOTPResponseData biotpResponseData = parseResponse(response);

            if(biotpResponseData==null)
            {
                listener.handleErrorInfo(BIOTPReturnCode.CODE_0006.getReturnCode());
                return;
            }

            // This second code comes from the decrypted text and can differ from the outer bundle
            // code, which was already 0000 at this point.
            return_code = biotpResponseData.getRespCode();

            if (return_code.equals(BIOTPReturnCode.CODE_0000.getReturnCode())) {
                listener.handleSuccess(biotpResponseData);
            } else {
                listener.handleErrorInfo(return_code);
            }
        }
    }

    /**
     * BIOTPRequestMessage 생성 및 컨버팅
     */
    public final String buildRequestMessage(BIOTPConstants.Action action, HashMap<String, String> hashMap) {

        // hashMap must not be null; entries that are missing or null become empty strings, so no
        // field is sent as "null".
        String user=hashMap.get(BIOTPConstants.DATA_USER_ID);
        String acpt_dt=hashMap.get(BIOTPConstants.DATA_ACPT_DT);
        String acpt_no=hashMap.get(BIOTPConstants.DATA_ACPT_NO);

        DeviceKey key = DeviceInfo.createDeviceKey(context);
        BIOTPRequestMessage request_message=new BIOTPRequestMessage();
        request_message.setAction(action.name());
        request_message.setUserId(user==null?"":user);
        request_message.setAcptDt(acpt_dt==null?"":acpt_dt);
        request_message.setAcptNo(acpt_no==null?"":acpt_no);
        // A 32-byte SHA-256 key gives 64 uppercase hex characters, e.g. bytes 0x0A,0xFF give
        // "0AFF".
        request_message.setDeviceId(HexConvert.asHex(key.getKey()));
        request_message.setPackageName(context.getPackageName());

        return request_message.toString();
    }

    /**
     * 응답 데이터를 BIOTPResponseData 생성 및 컨버팅
     */
    public final BIOTPResponseData parseResponse(String response) {
        try {
            // Expected layout is action#deviceId#customerNumber#respCode, plus encOtp#otp in hex
            // for REQUEST_OTP. For example "REQUEST_OTP#D#C#0000#0A1B#2C3D" gives encOtp
            // {0x0A,0x1B} and otp {0x2C,0x3D}.
            String[] datas = response.split("#");
            BIOTPResponseData biotpResponseData = new BIOTPResponseData();
            biotpResponseData.setAction(datas[0]);
            biotpResponseData.setDeviceId(datas[1]);
            biotpResponseData.setCustomerNumber(datas[2]);
            biotpResponseData.setRespCode(datas[3]);

            //OTP발급인경우 ENC_OTP, OTP 값을 설정
            String action = biotpResponseData.getAction();
            // With exactly five fields, datas[5] throws and the method returns null. A lowercase
            // hex field makes asByte return null without throwing.
            if (action.equals(BIOTPConstants.Action.REQUEST_OTP.name()) && datas.length > 4) {
                biotpResponseData.setEncOtp(HexConvert.asByte(datas[4]));
                biotpResponseData.setOtp(HexConvert.asByte(datas[5]));
            } else {
                biotpResponseData.setEncOtp((byte[]) null);
                biotpResponseData.setOtp((byte[]) null);
            }
            return biotpResponseData;
        } catch (Exception e) {
            // Any exception, such as fewer than four fields, ends in a null return, which the
            // handler reports as CODE_0006.
            e.printStackTrace();
        }
        return null;
    }
}
