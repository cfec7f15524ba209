/*
 * Puts the text under "text" and adds "talkbotId" only when an id is given.
 */
package com.zentetro.sdk.data.request;

import com.zentetro.sdk.utils.network.TranJson;

public class NLURequest extends TranJson {
    public NLURequest(String text) {
        put("text", text);
    }

    public NLURequest(String text, String talkbotId) {
        this(text);
        if (talkbotId != null) put("talkbotId", talkbotId);
    }
}
