/*
 * Records speech on a background thread, posts the raw PCM to the STT server, and reports each
 * step as a result code to callbacks run on the main thread. running and listenThread together
 * guard a session: startEngine sets both, stopEngine clears running, and the listening thread
 * checks both, so a stopped or replaced session reports nothing more. initEngine must be called
 * for the API client to exist. Without it, results still reach the callbacks, but no NLU or
 * result-page request follows and recognized audio is not uploaded. A recognized utterance goes to
 * NLU unless custom logic is switched on.
 */
package com.zentetro.sdk.core;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.zentetro.sdk.ZentetroConfig;
import com.zentetro.sdk.data.response.NLUResultResponse;
import com.zentetro.sdk.presentation.ZentetroViewModel;
import com.zentetro.sdk.utils.Logger;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 음성 엔진: 마이크로 녹음해 STT 서버에서 글자로 받고, 결과 코드를 등록된 콜백에 메인 스레드로 전달한다.
 * 10001 듣기 시작, 10002 녹음 끝, 10003 멈춤, 10006 인식 결과, 10012 네트워크 오류.
 */
public class ZentetroEngine {

    /**
     * A class, not an interface, whose onResult does nothing; subclasses override it to receive
     * codes.
     */
    public static class Callback {
        public void onResult(int resultCode, Object data) {
        }
    }

    private static final int SAMPLE_RATE = 16000;
    /**
     * Threshold for isMaxFailCount; only addFailCount raises the count, and a successful
     * recognition resets it to zero.
     */
    private static final int MAX_FAIL_COUNT = 3;

    private final Context context;
    /**
     * Copy-on-write, so the main-thread loop in onAPIResult can run while other threads add or
     * remove callbacks.
     */
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ZentetroAPI api;
    /**
     * volatile because the listening thread reads these fields while the caller's thread changes
     * them.
     */
    private volatile boolean running;
    private volatile Thread listenThread;
    private int failCount;

    public ZentetroEngine(Context context) {
        this.context = context;
    }

    public void initEngine() {
        api = new ZentetroAPI(context, new ZentetroAPI.APICallback() {
            @Override
            public void onAPIResult(int requestCode, Object param) {
                ZentetroEngine.this.onAPIResult(requestCode, param);
            }
        });
    }

    public void addCallBack(Callback callback) {
        // Null callbacks and callbacks already registered are ignored.
        if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
    }

    public void removeCallBack(Callback callback) {
        callbacks.remove(callback);
    }

    public void clearCallBack() {
        callbacks.clear();
    }

    /** Hands a result to every callback on the main thread; NLU results go on to their page. */
    public void onAPIResult(int code, Object data) {
        // Calls from other threads post themselves again to the main thread, so callbacks and the
        // API hand-off run only there; in that case this call returns before delivery.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> onAPIResult(code, data));
            return;
        }
        for (Callback callback : callbacks) {
            callback.onResult(code, data);
        }
        // Callbacks are told even when initEngine has not run; only the follow-up API calls need
        // api.
        if (api == null) return;
        // UTTERANCE data is taken to be the spoken text and sent for NLU; data for 201 must be an
        // NLUResultResponse, or the cast throws.
        if (code == ZentetroViewModel.CODE.UTTERANCE && !ZentetroConfig.useCustomLogic) {
            api.getNLPData((String) data);
        } else if (code == 201) {
            api.getResultPage((NLUResultResponse) data);
        }
    }

    public void addFailCount() {
        failCount++;
    }

    public boolean isMaxFailCount() {
        // With MAX_FAIL_COUNT at 3, this is true after the third addFailCount since the last
        // successful recognition.
        return failCount >= MAX_FAIL_COUNT;
    }

    public boolean isRunning() {
        return running;
    }

    public void startEngine() {
        // A second start while a session is listening is ignored.
        if (running) return;
        Thread thread = new Thread(this::listen, "zentetro-stt");
        // listenThread is set before running and before start, so the new thread's first check
        // already sees itself as current; 10001 is dispatched before recording begins.
        listenThread = thread;
        running = true;
        onAPIResult(10001, null);
        thread.start();
    }

    /** Stops listening; what was recorded so far is dropped. */
    public void stopEngine() {
        if (!running) return;
        // Clearing running makes the record loop exit at its next check; listen then sees running
        // is false and drops the audio without sending 10002.
        running = false;
        onAPIResult(10003, null);
    }

    public void release() {
        // Unlike stopEngine, this sends no 10003 and removes every callback, so a recording in
        // progress ends without any report.
        running = false;
        callbacks.clear();
    }

    private void listen() {
        byte[] pcm;
        try {
            pcm = record();
        } catch (RuntimeException e) {
            Logger.error(e);
            // Only the current session reports a failure, and it does so as 10003, the same code
            // as a user stop.
            if (running && listenThread == Thread.currentThread()) {
                running = false;
                onAPIResult(10003, null);
            }
            return;
        }
        // Drops the audio if stopEngine ran, or a newer startEngine replaced this thread, while
        // recording was under way.
        if (!running || listenThread != Thread.currentThread()) return;
        // running is cleared before recognition, so startEngine can begin a new session while this
        // one is still waiting on the server.
        running = false;
        onAPIResult(10002, null);
        try {
            // The PCM is also written to the cache directory under a name with a timestamp, and
            // that file's path is what uploadAudioFile receives.
            File file = new File(context.getCacheDir(), "stt_" + System.currentTimeMillis() + ".pcm");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(pcm);
            }
            String text = recognize(pcm);
            // An empty text, including an answer with no text field, is reported as 10003 and does
            // not reset failCount.
            if (text.isEmpty()) {
                onAPIResult(10003, null);
                return;
            }
            // Resets the failure counter, so isMaxFailCount counts only the failures since the
            // last success.
            failCount = 0;
            onAPIResult(10006, text);
            if (api != null) {
                // Uploads only after 10006 is dispatched, and only when initEngine has created
                // api; the recognized text fills two of the argument positions.
                api.uploadAudioFile(ZentetroConfig.sttUrl + "/api/stt", text, text, file.getPath(), "STT", "APP");
            }
        } catch (Exception e) {
            // Any failure in this block becomes 10012: writing the file, the HTTP call, a non-2xx
            // STT answer or bad JSON.
            Logger.error(e);
            onAPIResult(10012, null);
        }
    }

    /** 16 kHz mono 16-bit PCM, little endian, for at most recordSeconds or until stopped. */
    private byte[] record() {
        // The buffer is at least 3200 bytes, which at 16 kHz 16-bit mono is 1600 samples, or 0.1 s
        // of audio. A negative error code from getMinBufferSize also ends up as 3200.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 3200);
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The buffer holds shorts, so it has half as many elements as bufferSize has bytes.
        short[] buffer = new short[bufferSize / 2];
        int total = 0;
        // max counts samples, not bytes: with recordSeconds at 3 it is 48000 samples, or at most
        // 96000 bytes.
        int max = SAMPLE_RATE * ZentetroConfig.recordSeconds;
        try {
            recorder.startRecording();
            while (running && listenThread == Thread.currentThread() && total < max) {
                // The read size is capped by the samples still allowed, so total never passes max;
                // for example, with 47000 already read and a 1600-sample buffer, the last read
                // asks for 1000.
                int read = recorder.read(buffer, 0, Math.min(buffer.length, max - total));
                // Zero or a negative error code ends recording with whatever was gathered so far.
                if (read <= 0) break;
                for (int i = 0; i < read; i++) {
                    // Sample 0x1234 is written as 0x34 and then 0x12.
                    out.write(buffer[i] & 0xff);
                    out.write((buffer[i] >> 8) & 0xff);
                }
                total += read;
            }
            // release is in finally, so the recorder is freed even when startRecording or read
            // throws; stop is skipped in that case.
            recorder.stop();
        } finally {
            recorder.release();
        }
        return out.toByteArray();
    }

    /** Sends the audio to the STT server; its answer is {"text": "..."}. */
    private String recognize(byte[] pcm) throws Exception {
        // A new client is built for each call, with a 30-second read timeout; the connect timeout
        // is OkHttp's default.
        OkHttpClient client = new OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).build();
        // Posts to sttUrl plus /stt, while the upload in listen uses sttUrl plus /api/stt.
        Request request = new Request.Builder()
                .url(ZentetroConfig.sttUrl + "/stt")
                .post(RequestBody.create(pcm, MediaType.parse("audio/l16; rate=16000")))
                .build();
        try (Response response = client.newCall(request).execute()) {
            // A non-2xx code or a missing body throws, and listen turns that into 10012.
            if (!response.isSuccessful() || response.body() == null) {
                throw new java.io.IOException("STT " + response.code());
            }
            // A missing text field gives an empty string, which listen reports as 10003.
            return new JSONObject(response.body().string()).optString("text", "");
        }
    }
}
