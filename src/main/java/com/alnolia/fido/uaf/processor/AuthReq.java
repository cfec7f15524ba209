package com.alnolia.fido.uaf.processor;

import com.alnolia.fido.uaf.application.StatusCode;
import com.alnolia.fido.uaf.exception.InvalidException;
import com.alnolia.fido.uaf.exception.UAFException;
import com.alnolia.fido.uaf.protocol.AuthenticationRequest;
import com.alnolia.fido.uaf.protocol.AuthenticatorInfo;
import com.alnolia.fido.uaf.protocol.ChannelBinding;
import com.alnolia.fido.uaf.protocol.FinalChallengeParams;
import com.alnolia.fido.uaf.protocol.Policy;
import com.alnolia.fido.uaf.protocol.TrustedFacets;

/**
 * Description: 이 클래스는  AuthenticationRequest 클래스의 래퍼 클래스이다.
 */
public class AuthReq {
    private TrustedFacets trustedFacets;
    private boolean trustedFacetsMalformed;
    private AuthenticationRequest authReq = new AuthenticationRequest();
    private AuthenticatorInfo[] authInfos = null;
    private String fcp; //Final Challenge Params

    public AuthenticationRequest getAuthReq() {
        return authReq;
    }

    public void setAuthenticatorInfos(AuthenticatorInfo[] authInfos) {
        this.authInfos = authInfos;
    }

    /**
     * A parse failure clears the facet list. It is marked malformed only when JSON was given, so
     * null skips the facet check while bad JSON makes process reject every facet.
     */
    public void setTrustedFacets(String trustedFacetsJSON) {
        try {
            trustedFacets = TrustedFacets.fromJSON(trustedFacetsJSON);
            trustedFacetsMalformed = false;
        } catch (UAFException e) {
            e.printStackTrace();
            trustedFacets = null;
            trustedFacetsMalformed = trustedFacetsJSON != null;
        }
    }

    public String getAppID() {
        return authReq.getHeader().getAppID();
    }

    public String getChallenge() {
        return authReq.getChallenge();
    }

    public String getFinalChallengeParams() {
        return fcp;
    }

    public String getOperation() {
        return authReq.getHeader().getOp().toString();
    }

    public Policy getPolicy() {
        return authReq.getPolicy();
    }

    public boolean isPolicyEmpty() {
        return authReq.getPolicy().isEmpty();
    }

    /**
     * parse and set region for message received
     *
     * @param authReqMsg AuthRequest message received
     * @throws UAFException tri-process error
     */
    public void parseMessage(String authReqMsg) throws UAFException {
        try {
            authReq.fromJSON(authReqMsg);
        } catch (Exception e) {
            // Any parsing failure becomes status 1400 carrying the parser's message.
            throw new UAFException(StatusCode.BAD_REQUEST, e.getMessage());
        }
    }


    /**
     * parse and process authentication request after facetID check
     *
     * @param facetID   facet id to be checked
     * @param chnBnding channel binding data
     * @return authenticator infos matching the policy, or null if the policy has no accepted list
     * @throws UAFException    tri-process error
     * @throws InvalidException process error
     */
    public AuthenticatorInfo[][] process(String facetID, String chnBnding) throws UAFException, InvalidException {
        ChannelBinding cb;
        FinalChallengeParams fcParams;

        // The order is validation, then the facet check, then building the final challenge params.
        // fcp is assigned only after the earlier steps pass.
        authReq.validate();
        // Both facet rejections use code 7, which UAFException shows as "Untrusted Facet ID".
        if (trustedFacetsMalformed) {
            throw new UAFException(7);
        }
        if (trustedFacets != null) {
            if (trustedFacets.verifyFacetID(facetID) == false) {
                throw new UAFException(7);
            }
        }

        cb = new ChannelBinding();
        // Without channel binding data an empty ChannelBinding is still embedded.
        if (chnBnding != null)
            cb.fromJSON(chnBnding);

            /*
             * Header의 AppId가 없다면 Facet ID로 셋팅
	         */
        fcParams = new FinalChallengeParams();
        // A null or empty header AppID is replaced by the facet ID.
        String str = authReq.getHeader().getAppID();
        if (str != null) {
            if (str.length() != 0)
                fcParams.setAppID(str);
            else
                fcParams.setAppID(facetID);
        } else {
            fcParams.setAppID(facetID);
        }

        fcParams.setChallenge(authReq.getChallenge());
        fcParams.setFacetID(facetID);

        fcParams.setChannelBinding(cb);
        fcp = fcParams.toJSON();

        // return authReq message match
        Policy policy = authReq.getPolicy();

        // With no accepted list this returns null before matching, although fcp has already been
        // set.
        if (policy.getAccepted() == null) {
            return null;
        }
        return policy.findMatches(authInfos, "Auth");
    }
}
