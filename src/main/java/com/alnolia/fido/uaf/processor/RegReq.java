/*
 * Wraps a UAF registration request for the client side. parseMessage fills the request from JSON,
 * and the setters supply the authenticator list and trusted facets. process validates the request,
 * matches the policy against the authenticators, checks the facet ID, and builds the final
 * challenge params JSON that getFinalChallengeParams then returns.
 */
package com.alnolia.fido.uaf.processor;

import com.alnolia.fido.uaf.application.StatusCode;
import com.alnolia.fido.uaf.exception.InvalidException;
import com.alnolia.fido.uaf.exception.UAFException;
import com.alnolia.fido.uaf.protocol.AuthenticatorInfo;
import com.alnolia.fido.uaf.protocol.ChannelBinding;
import com.alnolia.fido.uaf.protocol.FinalChallengeParams;
import com.alnolia.fido.uaf.protocol.Policy;
import com.alnolia.fido.uaf.protocol.RegistrationRequest;
import com.alnolia.fido.uaf.protocol.TrustedFacets;

/**
 * Description: 이 클래스는  RegistrationRequest 클래스의 래퍼 클래스이다.
 */
public class RegReq {
    private TrustedFacets trustedFacets;
    /**
     * Set only when non-null facet JSON fails to parse. A null JSON leaves trustedFacets null and
     * this flag false, so process skips the facet check.
     */
    private boolean trustedFacetsMalformed;
    private RegistrationRequest regReq = new RegistrationRequest();
    private AuthenticatorInfo[] authInfos;
    private String fcp; //Final Challenge Params

    /**
     * parse and set region for message received
     *
     * @param regReqMsg RegistrationRequest message received
     * @throws UAFException tri-process error
     */
    public void parseMessage(String regReqMsg) throws UAFException {
        try {
            regReq.fromJSON(regReqMsg);
        } catch (Exception e) {
            throw new UAFException(StatusCode.BAD_REQUEST, e.getMessage());
        }
    }

    public void setAuthenticatorInfos(AuthenticatorInfo[] authInfos) {
        // The length is read, so a null array throws here. The caller's array is stored as is.
        int size = authInfos.length;
        AuthenticatorInfo[] infos = new AuthenticatorInfo[size];
        this.authInfos = authInfos;
    }

    public void setTrustedFacets(String trustedFacets) {
        try {
            this.trustedFacets = TrustedFacets.fromJSON(trustedFacets);
            this.trustedFacetsMalformed = false;
        } catch (UAFException e) {
            e.printStackTrace();
            this.trustedFacets = null;
            // This tests the method parameter, which hides the field of the same name.
            this.trustedFacetsMalformed = trustedFacets != null;
        }
    }

    public String getAppID() {
        return regReq.getHeader().getAppID();
    }

    public String getOperation() {
        return regReq.getHeader().getOp().toString();
    }

    public String getChallenge() {
        return regReq.getChallenge();
    }

    public Policy getPolicy() {
        return regReq.getPolicy();
    }

    public RegistrationRequest getRegisterRequest() {
        return regReq;
    }

    public String getFinalChallengeParams() {
        return fcp;
    }

    /**
     * parse and process registration request promptly after facet id check
     *
     * @param facetID         facet id to be checked
     * @param channelBindings channel binding data
     * @return authenticator infos matching the policy
     * @throws UAFException    tri-process error
     * @throws InvalidException process error
     */
    public AuthenticatorInfo[][] process(String facetID, String channelBindings) throws UAFException, InvalidException {
        ChannelBinding cb;
        FinalChallengeParams fcParams;
        String str;

        regReq.validate();

        Policy policy = regReq.getPolicy();
        // Matches are computed before the facet checks, so a facet failure below discards them.
        AuthenticatorInfo[][] authinfo2d = policy.findMatches(authInfos, "Reg");

        if (trustedFacetsMalformed) {
            // Code 7 makes the exception message "Untrusted Facet ID" through ErrorCode.
            throw new UAFException(7);
        }
        if (trustedFacets != null) {
            if (trustedFacets.verifyFacetID(facetID) == false) {
                throw new UAFException(7);
            }
        }

        cb = new ChannelBinding();
        if (channelBindings != null)
            cb.fromJSON(channelBindings);

            /*
             * Header의 AppId가 없다면 Facet ID로 셋팅
	         */
        fcParams = new FinalChallengeParams();
        // A null or empty header app ID falls back to the facet ID. For example, an appID of ""
        // with facet "android:x" sets the app ID to "android:x".
        str = regReq.getHeader().getAppID();
        if (str != null) {
            if (str.length() != 0)
                fcParams.setAppID(str);
            else
                fcParams.setAppID(facetID);
        } else {
            fcParams.setAppID(facetID);
        }
        fcParams.setChallenge(regReq.getChallenge());
        fcParams.setFacetID(facetID);

        fcParams.setChannelBinding(cb);
        // Until process reaches here, getFinalChallengeParams returns null.
        fcp = fcParams.toJSON();

        return authinfo2d;
    }
}
