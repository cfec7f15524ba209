/*
 * Serves as the checked exception for relying-party protocol failures, carrying only a detail
 * message, and separately offers a static lookup that turns a numeric status code into a readable
 * name.
 */
package com.alnolia.biotp.fido.message.exception;

public class RPException extends Exception{
    
    private static final long serialVersionUID = 1L;
    
    public RPException (String detailMessage) {
        super(detailMessage);
    }

    /**
     * Codes 0 to 8 and 255 map to fixed names; any other value, such as 9 or -1, matches no case
     * and keeps the default text set just above.
     */
    public static String getErrorMessage (short errorCode){
        String returnString = "Not Defined Error";
        
        switch (errorCode){
            case 0:
                returnString = "NO_ERROR";
                break;
            case 1:
                returnString = "WAIT_USER_ACTION";
                break;
            case 2:
                returnString = "INSECURE_TRANSPORT";
                break;
            case 3:
                returnString = "USER_CANCELLED";
                break;
            case 4:
                returnString = "UNSUPPORTED_VERSION";
                break;
            case 5:
                returnString = "NO_SUITABLE_AUTHENTICATOR";
                break;
            case 6:
                returnString = "PROTOCOL_ERROR";
                break;
            case 7:
                returnString = "UNTRUSTED_FACET_ID";
                break;
            case 8:
                returnString = "Finger Auth Failed";
                break;
            case 255:
                returnString = "UNKNOWN";
                break;
        }
        return returnString;
    }
}
