package com.alnolia.biotp.data;

/**
 * Every getter returns null unchanged for a null field; a non-null field is returned decoded, as
 * a new String, so getters never hand out the stored object itself.
 */
public class Devices extends BaseData
{
  private String alias;
  private String deviceAppId;
  private String deviceType;
  private String disabled;
  private String expiredDateTime;
  private String model;
  private String regDateTime;
  private String updateDateTime;

  public String getAlias( )
  {
    // The null check keeps decode from ever being called with null.
    if ( alias == null )
      return alias;

    return decode(alias);
  }

  public String getDeviceAppId( )
  {
    if ( deviceAppId == null )
      return deviceAppId;

    return decode(deviceAppId);
  }

  public String getDeviceType( )
  {
    if ( deviceType == null )
      return deviceType;

    return decode(deviceType);
  }

  public String getDisabled( )
  {
    if ( disabled == null )
      return disabled;

    return decode(disabled);
  }

  public String getExpiredDateTime( )
  {
    if ( expiredDateTime == null )
      return expiredDateTime;

    return decode(expiredDateTime);
  }

  public String getModel( )
  {
    if ( model == null )
      return model;

    return decode(model);
  }

  public String getRegDateTime( )
  {
    if ( regDateTime == null )
      return regDateTime;

    return decode(regDateTime);
  }

  public String getUpdateDateTime( )
  {
    if ( updateDateTime == null )
      return updateDateTime;

    return decode(updateDateTime);
  }
}
