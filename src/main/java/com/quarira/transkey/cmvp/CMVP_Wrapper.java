package com.quarira.transkey.cmvp;

import android.content.Context;

import com.quarira.transkey.Global;
import com.quarira.transkey.LogTags;
import com.quarira.transkey.sha.DebugHasher;
import com.quarira.transkey.util.Logger2;

public class CMVP_Wrapper {
    private static CMVP_Wrapper instance = new CMVP_Wrapper();
    private TransKeyCMVP transKeyCmvp = null;
    private Boolean initialized = false;
    private static int cipherMode = 2;
    private static int blockSize = 16;

    public int getRandomIntData( int range )
    {
        Logger2.logInfo(LogTags.decode(""), DebugHasher.decode(""));
        byte[] data = getRandomData(4);
        int retVal = byteArrayToInt(data);
        retVal = Math.abs(retVal)%range;
        return retVal;
    }

    private CMVP_Wrapper(){
        Logger2.logInfo(LogTags.decode(""), DebugHasher.decode(""));
        transKeyCmvp = new TransKeyCMVP();
    }

    // 암호화
    public byte[] encryptData(byte[] data, int dataLen, byte[] key) throws NullPointerException{
        Logger2.logInfo(LogTags.decode(""), DebugHasher.decode(""));
        Logger2.logInfo(LogTags.decode(""), DebugHasher.decode(""));
        Logger2.logInfo(LogTags.decode(""), DebugHasher.decode(""));
        CMVP_Wrapper.printHex(LogTags.decode(""), data);
        CMVP_Wrapper.printHex(DebugHasher.decode(""), key);

        Logger2.logInfo(LogTags.decode(""), DebugHasher.decode("")+dataLen);
        Logger2.logInfo(LogTags.decode(""), DebugHasher.decode(""));
        Logger2.logInfo(LogTags.decode(""), DebugHasher.decode("")+blockSize);
        byte[] encrypted = transKeyCmvp.encryptData(data, dataLen, cipherMode, key, blockSize);
        Logger2.logInfo(LogTags.decode(""), DebugHasher.decode(""));
        return encrypted;
    }

    // 비밀키 생성
    public byte[] GenerateSecureKey() {
        Logger2.logInfo(LogTags.decode(""), DebugHasher.decode(""));
        byte[] encKey = transKeyCmvp.GenerateSeedKey();
        return encKey;
    }

    public static void printHex(String name, byte[] bytes) {
        if (bytes == null) {
            LogTags.decode("");
            new StringBuilder().insert(0, DebugHasher.decode("")).append(name)
                    .append(LogTags.decode(""));
            return;
        }

        if (Global.debug ) {
            if(name!=null)
            {
                DebugHasher.decode("");
                new StringBuilder().insert(0, LogTags.decode("")).append(name)
                        .append(DebugHasher.decode("")).append(bytes.length)
                        .append(LogTags.decode(""));
                hexDump(bytes);
            }
        }
    }

    public int byteArrayToInt(byte[] b) {
        int value = 0;

        if (b.length == 4) {
            return value = ((b[0] << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff));
        } else if (b.length == 2) {
            return value = ((b[0] & 0xff) << 8) | (b[1] & 0xff);
        }
        return value;
    }

    private static boolean isNonPrintable(char ch) {
        return ch <= '\u009f' && (ch <= '\u001f' || ch >= '\u007f');
    }
    private static char toDigit(int num, int radix) {
        if (num >= radix || num < 0) {
            return '\u0000';
        }
        if (radix < 2 || radix > 36) {
            return '\u0000';
        }
        return (char) (num < 10 ? num + 48 : num + 87);
    }
    private static void hexDump( byte[] data ) {

        if( Global.debug ) {
            final int BYTE_PER_LINE = 16;

            int dataLen = data.length;
            int head = 0;
            int tail = 0;

            tail = dataLen / BYTE_PER_LINE;

            DebugHasher.decode("");
            LogTags.decode("");
            DebugHasher.decode("");
            LogTags.decode("");
            for(int j = 0; j <= tail; j++) {            // for only one loop is needed, when tail is 0
                StringBuilder result = new StringBuilder(83);

                head =  j * BYTE_PER_LINE;

                int thisLineLen = Math.min( BYTE_PER_LINE, dataLen - head );

                for (int i = 0; i < thisLineLen; i++){
                    {
                        char[] tmp = new char[2];
                        tmp[0] = toDigit((data[head + i] >> 4) & 0x0F, 0x10);
                        tmp[1] = toDigit(data[head + i] & 0x0F, 0x10);

                        result	.append(Character.toUpperCase(tmp[0]))
                                .append(Character.toUpperCase(tmp[1]))
                                .append(':');
                    }
                }



                for (int k = BYTE_PER_LINE; k >= thisLineLen; k--)
                    result.append(DebugHasher.decode(""));

                for(int k = 0; k < thisLineLen; k++){
                    {
                        if (isNonPrintable((char) data[head + k])) {
                            result.append('.');
                        } else {
                            result.append((char) data[head + k]);
                        }
                    }
                }

                LogTags.decode("");
                new StringBuilder().insert(0, DebugHasher.decode("")).append(result);
            }
        }

    }

    // ====================================================================================================================//
    // =========================================== 아래는 복호화 함수 ======================================================//
    // ====================================================================================================================//

    // 복호화
    public byte[] decryptData(byte[] data, int dataLen, byte[] key) {
        byte[] decrypted = transKeyCmvp.decryptData(data, dataLen, cipherMode, key, blockSize);
        Logger2.logInfo(LogTags.decode(""), DebugHasher.decode(""));
        return decrypted;
    }

    // ====================================================================================================================//
    // =========================================== 아래는 초기화 함수 =====================================================//
    // ====================================================================================================================//

    // 초기화 함수
    @Deprecated
    public Boolean initilze_Module(Context context)
    {
        if(initialized == false){
            initialized = transKeyCmvp.init(context);
        }
        return initialized;
    }

    public Boolean init(Context context) {
        return initilze_Module(context);
    }

    public Boolean isInitialized() {
        return initialized;
    }

    // ====================================================================================================================//
    // ======================================== 아래는 랜덤 바이트 생성 함수 ================================================//
    // ====================================================================================================================//

    public byte[] getRandomData(int byteSize){
        byte[] randomData;
        randomData = transKeyCmvp.getRandom(byteSize);
        return randomData;
    }

    public static CMVP_Wrapper getInstance(){
        return instance;
    }
}
