/*
 * TTS response whose items field holds one TTSResponse, plus BaseModel's common fields.
 */
package com.zentetro.sdk.data.response;

public class TTSModel extends BaseModel {
    private TTSResponse items;

    public TTSResponse getItems() {
        return items;
    }
}
