/*
 * Wraps a UAF authentication response for the server side. parseMessage decodes and validates the
 * JSON, requires the Auth operation, parses the final challenge params, then copies the assertions
 * and parses their TLV. Before verify, the caller supplies registered keys by key ID, metadata
 * statements by AAID, the server's final challenge params and, optionally, transactions. verify
 * checks the client's final challenge params against the server's, then checks each assertion with
 * its registered key. It returns the assertions that pass, or null if none pass.
 */
package com.alnolia.fido.uaf.processor;

import com.alnolia.fido.uaf.application.StatusCode;
import com.alnolia.fido.uaf.exception.InvalidException;
import com.alnolia.fido.uaf.exception.UAFException;
import com.alnolia.fido.uaf.metadata.MetadataStatement;
import com.alnolia.fido.uaf.protocol.AAIDList;
import com.alnolia.fido.uaf.protocol.AuthenticationResponse;
import com.alnolia.fido.uaf.protocol.AuthenticatorSignAssertion;
import com.alnolia.fido.uaf.protocol.FinalChallengeParams;
import com.alnolia.fido.uaf.protocol.Operation;
import com.alnolia.fido.uaf.protocol.ServerData;
import com.alnolia.fido.uaf.protocol.Transaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Description: 이 클래스는 AuthenticationResponse 클래스의 래퍼 클래스이다.
 */
public class AuthResp {
    /**
     * Passed to FinalChallengeParams.verify. It starts false, and turnChannelBindingOff sets it
     * false again.
     */
    private boolean channelBindingOn;
    private ArrayList<AuthenticatorSignAssertion> assertions;
    private AuthenticationResponse authResp = null;
    private FinalChallengeParams fcp;
    private FinalChallengeParams fcpFromServer;
    /**
     * Keyed by key ID; each entry supplies the public key, key format and signature algorithm
     * copied onto a matching assertion.
     */
    private Map<String, AuthPubKey> pubkeyMap;
    private Map<String, MetadataStatement> mStatements;
    /**
     * Holds two entries per transaction, the decoded content hash and then the content hash. It
     * stays null until setTransactions gets a non-null array.
     */
    private byte[][] cachedTRHashList;

    public AuthResp() {
        assertions = new ArrayList<AuthenticatorSignAssertion>();
        return;
    }

    /**
     * parse and set regions for message received
     *
     * @param authRespMsg AuthResponse message received
     * @throws UAFException tri-process error
     */
    public void parseMessage(String authRespMsg) throws UAFException {
        String fcp;

        // Only the response object is replaced here; the assertions list keeps whatever earlier
        // calls added, so one instance should parse one message.
        authResp = new AuthenticationResponse();
        try {
            authResp.fromJSON(authRespMsg);
        } catch (Exception e) {
            throw new UAFException(StatusCode.BAD_REQUEST, e.getMessage());
        }
        try {
            authResp.validate();
        } catch (InvalidException e) {
            throw new UAFException(StatusCode.BAD_REQUEST, e.getMessage());
        }
        // Any operation other than Auth is rejected as BAD_REQUEST.
        if (authResp.getHeader().getOp().equals(Operation.Auth) == false) {
            throw new UAFException(StatusCode.BAD_REQUEST, "Not a registration message");
        }

        fcp = authResp.getFCParams();

        this.fcp = new FinalChallengeParams();
        try {
            this.fcp.fromJSON(fcp);
        } catch (Exception e) {
            throw new UAFException(StatusCode.BAD_REQUEST, e.getMessage());
        }
        try {
            this.fcp.validate();
        } catch (InvalidException e) {
            throw new UAFException(StatusCode.BAD_REQUEST, e.getMessage());
        }

        // size() counts the assertions in the parsed message, so an empty message is rejected
        // before anything is copied.
        if (this.size() == 0) {
            throw new UAFException(StatusCode.BAD_REQUEST, "Empty assertion");
        }

        setAssertions(authResp.getAssertions());
        // The first assertion whose TLV fails to parse aborts the whole message.
        parseAssertions();
    }

    /**
     * parse assertion and set regions for it
     *
     * @throws UAFException tri-process error
     */
    public int parseAssertions() throws UAFException {
        int size = assertions.size();

        for (int i = 0; i < size; i++) {
            if (assertions.get(i).parseTLV() == false) {
                throw new UAFException(StatusCode.BAD_REQUEST, "Assertion parsing error");
            }
        }
        return 0;
    }

    public void setPublicKey(Map<String, AuthPubKey> pubkeyMap) {
        this.pubkeyMap = pubkeyMap;
    }

    public void setFCParams(FinalChallengeParams fcp) {
        this.fcpFromServer = fcp;
    }

    public void setMetadataStatements(Map<String, MetadataStatement> mStatements) {
        this.mStatements = mStatements;
    }

    /**
     * With two transactions the cache becomes decoded0, hash0, decoded1, hash1. A null array
     * leaves any earlier cache untouched.
     */
    public void setTransactions(Transaction[] transactions) {
        ArrayList<byte[]> trHashList;
        if (transactions != null) {
            trHashList = new ArrayList<byte[]>();

            for (int i = 0; i < transactions.length; ++i) {
                trHashList.add(transactions[i].getDecodedContentHash());
                trHashList.add(transactions[i].getContentHash());
            }
            cachedTRHashList = new byte[trHashList.size()][];
            cachedTRHashList = trHashList.toArray(cachedTRHashList);
        }
    }

    public AuthenticatorSignAssertion[] getAssertions() {
        return assertions.toArray(new AuthenticatorSignAssertion[assertions.size()]);
    }

    public String getChallenge() {
        return fcp.getChallenge();
    }

    public String getAppID() {
        return authResp.getHeader().getAppID();
    }

    public String getServerData() {
        return authResp.getHeader().getServerData();
    }

    public FinalChallengeParams getFCParams() {
        return fcp;
    }

    /**
     * Reads the parsed response, so parseMessage must have run first.
     */
    public int size() {
        return authResp.getAssertions().length;
    }

    /**
     * @return aaid
     */
    public AAIDList getAAIDs() {
        AAIDList aaidlist = new AAIDList();
        for (int i = 0; i < assertions.size(); i++) {
            aaidlist.addAAID(assertions.get(i).getAAID());
        }
        return aaidlist;
    }


    public String[] getKeyID() {
        String[] id_arr;
        // Returns null rather than an empty array when there are no assertions.
        if (assertions.size() < 1)
            return null;
        id_arr = new String[assertions.size()];
        for (int i = 0; i < assertions.size(); i++) {
            id_arr[i] = assertions.get(i).getKeyID();
        }
        return id_arr;
    }

    /**
     * @return aaid, keyid map
     */
    public Map<String, String> getAAIDandKeyID() {
        // When two assertions share an AAID, only the later key ID is kept.
        Map<String, String> aaid_keyid = new HashMap<>();
        for (int i = 0; i < assertions.size(); i++) {
            aaid_keyid.put(assertions.get(i).getAAID(), assertions.get(i).getKeyID());
        }
        return aaid_keyid;
    }

    /**
     * @param appID   RelyingParty이 셋팅한 appID
     * @param hmacKey HMAC 계산을 위해 RelyingParty가 사용할 키 자료
     * @return 0 if HMAC digest calculated in the ServerData field is correct, 1491 otherwise
     */
    public int verifyServerData(String appID, String hmacKey) {
        // The HMAC is checked over the given appID and the challenge from the client's final
        // challenge params, against the header's serverData.
        ServerData sd = new ServerData(appID, getChallenge());
        if (sd.verifyHMAC(this.authResp.getHeader().getServerData(), hmacKey) == false)
            return (1491);
        return (0);
    }

    public boolean hasServerData() {
        if (this.authResp.getHeader().getServerData() == null) return false;
        return true;
    }

    public void setAssertions(AuthenticatorSignAssertion[] asserts) {
        for (int i = 0; i < asserts.length; i++) {
            assertions.add(asserts[i]);
        }
    }

    public boolean verifyAssertion(AuthenticatorSignAssertion assertion) throws UAFException {
        MetadataStatement mStatement;
        String aaid = assertion.getAAID();
        String keyid = assertion.getKeyID();
        // Both maps must be set before this runs. An AAID with no statement passes null to the
        // assertion's verify.
        mStatement = mStatements.get(aaid);
        if (pubkeyMap.isEmpty() || pubkeyMap.get(keyid) == null) {
            throw new UAFException(StatusCode.UNACCEPTABLE_AUTHENTICATOR, "No authenticator registered");
        }
        // The registered key, format and algorithm are set on the assertion so that its verify
        // checks against the stored registration.
        assertion.setPublicKey(pubkeyMap.get(keyid).getPublicKey());
        assertion.setPublicKeyFormat(pubkeyMap.get(keyid).getPublicKeyFormat());
        assertion.setSignAlgorithm(pubkeyMap.get(keyid).getSignAlgorithm());
        assertion.setFCHHash(authResp.getFCPHash());
        // Transaction hashes are attached only when setTransactions has built them.
        if (cachedTRHashList != null) {
            assertion.setTRHash(cachedTRHashList);
        }
        return assertion.verify(mStatement);
    }

    public AuthenticatorSignAssertion[] verify() throws UAFException {
        int size;
        // A mismatch in the final challenge params throws here, before any assertion is examined.
        fcp.verify(fcpFromServer, channelBindingOn);
        size = assertions.size();

        ArrayList<AuthenticatorSignAssertion> verifiedAssertions = new ArrayList<AuthenticatorSignAssertion>();
        for (int i = 0; i < size; i++) {
            AuthenticatorSignAssertion assertion = assertions.get(i);
            // An assertion whose check throws is simply left out, so one bad assertion does not
            // stop the others.
            try {
                if (verifyAssertion(assertion))
                    verifiedAssertions.add(assertion);
            } catch (UAFException e) {
                assertion.getAAID();
            }

        }
        // No passing assertions gives null, not an empty array.
        if (verifiedAssertions.size() == 0) return null;
        AuthenticatorSignAssertion[] assertArr = new AuthenticatorSignAssertion[verifiedAssertions.size()];
        return verifiedAssertions.toArray(assertArr);
    }

    public void turnChannelBindingOff() {
        this.channelBindingOn = false;
    }

}
