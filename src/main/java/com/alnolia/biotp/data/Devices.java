package com.alnolia.biotp.data;

/**
 * Every getter returns null unchanged for a null field; a non-null field is passed through a and
 * wrapped in a new String, so getters never hand out the stored object itself.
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
    // The null check keeps a from ever being called with null.
    if ( alias == null )
      return alias;

    return new String( a(alias) );
  }

  public String getDeviceAppId( )
  {
    if ( deviceAppId == null )
      return deviceAppId;

    return new String( a(deviceAppId) );
  }

  public String getDeviceType( )
  {
    if ( deviceType == null )
      return deviceType;

    return new String( a(deviceType) );
  }

  public String getDisabled( )
  {
    if ( disabled == null )
      return disabled;

    return new String( a(disabled) );
  }

  public String getExpiredDateTime( )
  {
    if ( expiredDateTime == null )
      return expiredDateTime;

    return new String( a(expiredDateTime) );
  }

  public String getModel( )
  {
    if ( model == null )
      return model;

    return new String( a(model) );
  }

  public String getRegDateTime( )
  {
    if ( regDateTime == null )
      return regDateTime;

    return new String( a(regDateTime) );
  }

  public String getUpdateDateTime( )
  {
    if ( updateDateTime == null )
      return updateDateTime;

    return new String( a(updateDateTime) );
  }
}
