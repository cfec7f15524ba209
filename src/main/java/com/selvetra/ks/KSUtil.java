package com.selvetra.ks;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/** Files of the NPKI folder layout and small helpers. */
public class KSUtil {
    public static final String NPKI = "NPKI";
    public static final String SIGN_CERT = "signCert.der";
    public static final String SIGN_KEY = "signPri.key";
    public static final String KM_CERT = "kmCert.der";
    public static final String KM_KEY = "kmPri.key";

    private static final KSTranslator translator = new KSTranslator();

    public static KSTranslator getTranslator() {
        return translator;
    }

    /** The NPKI folders searched for user certificates: the app's own (the data dir's, as the app names it) first, then shared storage. */
    public static File[] getNpkiRoots(Context context) {
        return new File[] {
                new File(context.getApplicationInfo().dataDir, NPKI),
                new File(Environment.getExternalStorageDirectory(), NPKI)
        };
    }

    public static byte[] readFile(String path) throws IOException {
        File f = new File(path);
        return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    }

    public static void writeFile(File f, byte[] data) throws IOException {
        File parent = f.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("mkdir " + parent);
        }
        Files.write(f.toPath(), data);
    }

    /** index: the certificate's folder. */
    public static String makeSignCertFilePath(String index) {
        return new File(index, SIGN_CERT).getPath();
    }

    public static String makeKeyFilePath(String index) {
        return new File(index, SIGN_KEY).getPath();
    }

    /** Folder of a certificate path, whether the path names the folder or its signCert.der. */
    public static File certDir(String path) {
        File f = new File(path);
        return f.isFile() ? f.getParentFile() : f;
    }

    public static void removeBytes(byte[] data) {
        if (data != null) Arrays.fill(data, (byte) 0);
    }

    /**
     * Password rule of a certificate key: 10 to 56 characters with letters, digits and a special
     * character. Throws -1007 otherwise.
     */
    public static void isValidPasswordEx(byte[] password) throws KSException {
        if (password == null || password.length < 10 || password.length > 56) throw new KSException(-1007);
        boolean letter = false, digit = false, special = false;
        for (byte b : password) {
            char c = (char) (b & 0xff);
            if (Character.isLetter(c)) letter = true;
            else if (Character.isDigit(c)) digit = true;
            else if (c > 0x20 && c < 0x7f) special = true;
        }
        if (!(letter && digit && special)) throw new KSException(-1007);
    }

    static boolean deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        return f.delete();
    }
}
