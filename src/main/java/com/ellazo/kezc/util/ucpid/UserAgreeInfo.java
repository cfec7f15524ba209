package com.ellazo.kezc.util.ucpid;

/**
 * The personal items the user agrees to hand on in a UCPID consent: real name, gender, nationality,
 * birth date and CI.
 */
public class UserAgreeInfo {
    private boolean realName;
    private boolean gender;
    private boolean nationalInfo;
    private boolean birthDate;
    private boolean ci;

    public void setRealName(boolean realName) { this.realName = realName; }

    public void setGender(boolean gender) { this.gender = gender; }

    public void setNationalInfo(boolean nationalInfo) { this.nationalInfo = nationalInfo; }

    public void setBirthDate(boolean birthDate) { this.birthDate = birthDate; }

    public void setCi(boolean ci) { this.ci = ci; }

    /**
     * The items as the bits of a BIT STRING, first item in the top bit: realName(0), gender(1),
     * nationalInfo(2), birthDate(3), ci(4).
     */
    public byte[] genData() {
        int bits = 0;
        if (realName) bits |= 0x80;
        if (gender) bits |= 0x40;
        if (nationalInfo) bits |= 0x20;
        if (birthDate) bits |= 0x10;
        if (ci) bits |= 0x08;
        return new byte[] { (byte) bits };
    }
}
