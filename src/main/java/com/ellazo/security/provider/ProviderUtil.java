package com.ellazo.security.provider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;

/**
 * The device's security salt: 20 random bytes made on first use and kept in a file of the app's
 * temporary directory, so the values derived from it stay the same on this device.
 */
public class ProviderUtil {
    private static final String SALT_FILE = "ellazo_security.salt";
    private static final int SALT_LENGTH = 20;

    public static synchronized byte[] getSecuritySalt() throws IOException {
        File f = new File(System.getProperty("java.io.tmpdir"), SALT_FILE);
        if (f.isFile() && f.length() == SALT_LENGTH) {
            return Files.readAllBytes(f.toPath());
        }
        byte[] salt = new byte[SALT_LENGTH];
        new SecureRandom().nextBytes(salt);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(salt);
        }
        return salt;
    }
}
