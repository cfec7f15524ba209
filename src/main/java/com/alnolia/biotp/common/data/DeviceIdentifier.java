package com.alnolia.biotp.common.data;

/**
 * 단말기 ID를 생성하기 위한 정보를 추상화한 클래스
 * @see DeviceID
 */
public class DeviceIdentifier
{
	/**
	 * 단말기 ID를 구성하는 바이너리 정보
	 */
    private byte[] deviceId;
    
    /**
     * 단말기 ID의 종류 코드
     */
    private String deviceCode;
    
    /**
     * 단말기 ID 클래스의 생성자
     * @param deviceId 단말기 ID 구성 정보
     * @param dType 단말기 ID의 종류와 관련된 정보
     */
    public DeviceIdentifier( byte[] deviceId, String dType )
    {
        // The array is kept by reference, not copied, so later changes to the caller's array show
        // through getDeviceId, which returns the same instance.
        this.deviceId   = deviceId;
        this.deviceCode = dType;
    }
    
    public String getDeviceCode()
    {
        return this.deviceCode;
    }
    
    public byte[] getDeviceId()
    {
        return this.deviceId;
    }

    public void setDeviceCode( String deviceCode )
    {
        this.deviceCode = deviceCode;
    }

    public void setDeviceId( byte[] deviceId )
    {
        this.deviceId = deviceId;
    }
}
