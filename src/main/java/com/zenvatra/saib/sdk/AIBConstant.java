/*
 * Holds the interaction codes and canned JSON replies used by AIBTask, plus two enums that turn a
 * raw code from the core into a typed value. Each enum lookup scans its members in declaration
 * order and returns a fallback member when nothing matches, so a lookup never yields null. The
 * JSON strings are the replies handed back to the core: queued while an answer is pending, error
 * when a reply cannot be used, and an empty object as a last resort.
 */
package com.zenvatra.saib.sdk;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/* Container : AIBConstant */
public interface AIBConstant {
    String KW_CLOUD_CERT_INTERACTION_CODE = "0400";
    String KW_CLOUD_CERTTYPE = "CERTTYPE";
    String KW_CLOUD_CERTTYPE_VALUE = "3";
    String KW_CLOUD_INPUTS = "INPUTS";
    String KW_INTERACTION_ERROR_MSG = "{\"ISSUCCESS\":\"N\",\"STATUS\":\"DONE\",\"RESULTMSG\":\"ERROR\"}";
    String KW_INTERACTION_QUEUED_MSG = "{\"STATUS\":\"QUEUED\"}";
    String KW_MULTI_CLOUD_CERT_INTERACTION_CODE = "M0400";
    String KW_INTERACTION_DEFAULT_MSG = "{}";
    String KW_BIO_CERT_INTERACTION_CODE = "0401";
    String KW_BIO_CERTTYPE_VALUE = "4";
    String KW_MULTI_BIO_CERT_INTERACTION_CODE = "M0401";

    enum InteractionEventResponseCode {
        /**
         * CANCEL has two raw codes, so it is held as a list like the others.
         */
        CANCEL(Arrays.asList("#98#", "#99#"), "CANCEL", false),
        RETRY(Collections.singletonList("#97#"), "RETRY", false),
        SUCCESS(Collections.singletonList("undefined"), "SUCCESS", true);

        private List< String > responseCodes;
        private String message;
        private boolean isSuccess;

        InteractionEventResponseCode(List< String > responseCodes, String message, boolean isSuccess) {
            this.responseCodes = responseCodes;
            this.message = message;
            this.isSuccess = isSuccess;
        }

        public String getMessage() {
            return message;
        }

        public boolean isSuccess() {
            return isSuccess;
        }

        /**
         * Any code that is not listed, including null, falls through to SUCCESS; for example
         * "#98#" gives CANCEL, "#97#" gives RETRY and "#00#" gives SUCCESS.
         */
        public static InteractionEventResponseCode getEventResponseTypeByCode(String code) {
            for (InteractionEventResponseCode type : values()) {
                for (String responseCode : type.responseCodes) {
                    if (responseCode.equals(code))
                        return type;
                }
            }

            return SUCCESS;
        }
    }

    enum InteractionEventType {
        /**
         * eventType is the AIBResult type number that AIBTask gives a new interaction; RESULT's -1
         * is never used that way, because AIBTask handles INTERACTION_RESULT on its own path.
         */
        RESULT(Collections.singletonList("INTERACTION_RESULT"), -1),
        CAPTCHA(Collections.singletonList("0100"), 2),
        SMS(Collections.singletonList("0200"), 3),
        /**
         * DEFAULT's 7 is the type that AIBTask requires before it queues a cloud certificate
         * interaction.
         */
        DEFAULT(Collections.singletonList("undefined"), 7);

        int eventType;
        List<String> actionType;

        InteractionEventType(List<String> actionType, int eventType) {
            this.actionType = actionType;
            this.eventType  = eventType;
        }

        /**
         * Null or an unknown action gives DEFAULT; for example "0400" maps to DEFAULT with type 7,
         * and "0200" maps to SMS with type 3.
         */
        public static InteractionEventType getEventTypeByAction(String action) {
            for (InteractionEventType type : values()) {
                for (String actionType : type.actionType) {
                    if (actionType.equals(action))
                        return type;
                }
            }

            return DEFAULT;
        }
    }
}
