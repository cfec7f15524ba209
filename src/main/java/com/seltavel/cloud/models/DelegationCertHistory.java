/*
 * Records one use of a delegated certificate: the customer and service involved, the connecting
 * device, the user's name and when it happened. Lombok generates only getters and no constructor
 * takes values, so the fields depend on the JSON mapping declared by JsonName and FieldConverter.
 */
package com.seltavel.cloud.models;

import com.seltavel.cloud.converter.DateTimeConverter;
import com.seltavel.cloud.converter.FieldConverter;
import com.seltavel.cloud.converter.JsonName;
import com.seltavel.cloud.converter.NameAdapter;
import com.seltavel.cloud.converter.PlainStringAdapter;

import java.util.Date;

import lombok.Getter;

@Getter
public class DelegationCertHistory {

  /**
   * 이용기관명
   */
  @FieldConverter(value = PlainStringAdapter.class)
  @JsonName(value = "customer_name")
  private String customerName;

  /**
   * 이용기관와 연계되어 부여받은 업무이름
   */
  @FieldConverter(value = PlainStringAdapter.class)
  @JsonName(value = "service_name")
  private String serviceName;

  /**
   * 기기정보
   */
  @FieldConverter(value = PlainStringAdapter.class)
  @JsonName(value = "connect_device")
  private String device;

  /**
   * 사용자 이름
   */
  @FieldConverter(value = NameAdapter.class)
  @JsonName(value = "name")
  private String name;

  @FieldConverter(value = DateTimeConverter.class)
  @JsonName(value = "date")
  private Date date;
}
