package com.seltavel.cloud.request;

/** Answer with only the result code and message. */
public class PhoneNumberProofResponse extends BaseResponse {
}
