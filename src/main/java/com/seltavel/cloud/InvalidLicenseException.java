package com.seltavel.cloud;

/** The app's api key / site code are not accepted for the cloud service. */
public class InvalidLicenseException extends Exception {
    public InvalidLicenseException(String message) {
        super(message);
    }
}
