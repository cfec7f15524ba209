package com.seltavel.cloud.request;

/** Countries whose phone numbers the service accepts. */
@RequestType("REQ_NATION_CODE")
public class NationCodeRequest extends BaseRequest<NationCodeResponse> {
}
