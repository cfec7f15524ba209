/*
 * Plain holder for a parsed NLU result; only utterance can be changed after parsing, through its
 * setter.
 */
package com.zentetro.sdk.data.response;

import java.util.ArrayList;

/** 자연어 이해 결과: 의도, 개체, 결과 화면 주소, 안내 음성 */
public class NLUResultResponse {
    private String intent;
    private String url;
    private String utterance;
    private String tts;
    private String ttsText;
    /**
     * Not initialised here, so it stays null unless whatever parses the response fills it in.
     */
    private ArrayList<Entities> entities;

    public String getIntent() { return intent; }
    public String getUrl() { return url; }
    public String getUtterance() { return utterance; }
    public void setUtterance(String utterance) { this.utterance = utterance; }
    public String getTts() { return tts; }
    public String getTtsText() { return ttsText; }
    public ArrayList<Entities> getEntities() { return entities; }
}
