/*
 * Holds a name, phone number, birthday, nation code and auto-connect flag. It is built through the
 * constructor or through the builder, whose public fields are set directly before build() is
 * called. The constructor rejects a null name or phoneNumber with NullPointerException, while
 * birthday and nationCode may be null.
 */
package com.seltavel.cloud;

import java.util.Date;

public class AcquiredUserInfo {
    public final String name;
    public final String phoneNumber;
    public final Date birthday;
    /**
     * The only non-final field, so it can still be changed after construction through
     * setNationCode.
     */
    public String nationCode;
    public final boolean autoConnect;

    public static AcquiredUserInfo.AcquiredUserInfoBuilder builder() {
        return new AcquiredUserInfo.AcquiredUserInfoBuilder();
    }

    public Date getBirthday() {
        return this.birthday;
    }

    public String getName() {
        return this.name;
    }

    public String getNationCode() {
        return this.nationCode;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public boolean isAutoConnect() {
        return this.autoConnect;
    }

    public void setNationCode(String nationCode) {
        this.nationCode = nationCode;
    }

    public AcquiredUserInfo(String name, String phoneNumber, Date birthday, String nationCode, boolean autoConnect) {
        if (name == null) {
            throw new NullPointerException("name is marked non-null but is null");
        } else if (phoneNumber == null) {
            throw new NullPointerException("phoneNumber is marked non-null but is null");
        } else {
            this.name = name;
            this.phoneNumber = phoneNumber;
            // The Date is stored as given rather than copied, so later changes to the caller's
            // Date object show through getBirthday.
            this.birthday = birthday;
            this.nationCode = nationCode;
            this.autoConnect = autoConnect;
        }
    }

    /**
     * Fields start as null and false, and build() adds no checks of its own. Leaving name or
     * phoneNumber unset therefore fails only in the constructor.
     */
    public static class AcquiredUserInfoBuilder {
        public String name;
        public String phoneNumber;
        public Date birthday;
        public String nationCode;
        public boolean autoConnect;

        public AcquiredUserInfo build() {
            return new AcquiredUserInfo(this.name, this.phoneNumber, this.birthday, this.nationCode, this.autoConnect);
        }

        @Override
        public String toString() {
            return "AcquiredUserInfo.AcquiredUserInfoBuilder(name=" + this.name + ", phoneNumber=" + this.phoneNumber + ", birthday=" + this.birthday + ", nationCode=" + this.nationCode + ", autoConnect=" + this.autoConnect + ")";
        }
    }
}
