/*
 * Collects certificate entries by walking directory trees on disk, with load and loadAppCert both
 * looking for files named signCert in any letter case. Each matching file is parsed with
 * SimpleCertificate. It is appended as a CertSet when a private-key file sits beside it and its
 * first policy OID passes the exact-OID and pattern filters. The result list keeps growing across
 * loads until clear() replaces it. Filters are added through setAllowOid and setAllowOidPattern
 * before loading, and getSearchCert picks an entry by index and remembers it for getCert.
 */
package com.ellazo.kezc.cert.util;

import com.ellazo.kezc.cert.vo.CertPath;
import com.sg.welleza.api.asn1.x509.SimpleCertificate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class CertinfoList {

    /**
     * Name of the certificate file that load looks for; it is compared case-insensitively, so
     * signcert also matches but signCert.der does not.
     */
    final String signCertFile = "signCert";
    /**
     * Private-key file names looked for beside a matched certificate. The no-filter and exact-OID
     * paths accept only signPriN, while the pattern path tries N, then P, then B.
     */
    final String signPriNFile = "signPriN";
    final String signPriPFile = "signPriP";
    final String signPriBFile = "signPriB";
    final String kmCertFile = "kmcert.der";
    final String kmPriFile = "kmpri.key";

    /**
     * loadAppCert matches the same file name as load but requires a key file named signPri beside
     * the certificate instead of signPriN.
     */
    final String appCertFile = "signCert";
    final String signPriFile = "signPri";

    /**
     * The constructor sets all three lists. clear() replaces certSets with an empty list.
     */
    ArrayList<CertSet> certSets = null;
    CertSet selectedCert = null;
    /**
     * Both lists empty means no filtering. clear() empties neither, so filters added once apply to
     * every later load.
     */
    ArrayList<String> allowOids = null;
    ArrayList<String> allowOidPatterns = null;

    public CertinfoList() {
        certSets = new ArrayList<CertSet>();
        allowOids = new ArrayList<String>();
        allowOidPatterns = new ArrayList<String>();
    }

    public void load() {
        load(CertPath.certpath);
    }

    public void load(String certPath) {
        String arr[] = {certPath};
        load(arr);
    }

    /**
     * Scans each root in order and appends to certSets without clearing, so loading the same root
     * twice lists its certificates twice; call clear() first to rebuild. A root that does not
     * exist or is a plain file adds nothing.
     */
    public void load(String[] certPaths) {
        for (int i = 0; i < certPaths.length; i++) {
            scanCerts(new File(certPaths[i]), signCertFile, -1);
        }
    }

    public void loadAppCert(String certPath) {
        scanAppCerts(new File(certPath), appCertFile, -1);
    }

    /**
     * Duplicate OIDs are kept, but they add no extra entries, because the exact-match loop returns
     * or breaks at its first hit.
     */
    public void setAllowOid(String oid) {
        allowOids.add(oid);
    }

    public void setAllowOid(String[] oids) {
        allowOids.addAll(Arrays.asList(oids));
    }

    public void setAllowOidPattern(String oidPattern) {
        allowOidPatterns.add(oidPattern);
    }

    public void setAllowOidPattern(String[] oidPatterns) {
        allowOidPatterns.addAll(Arrays.asList(oidPatterns));
    }

    /**
     * Also records the entry as the selection that getCert returns. An index outside 0 to size-1
     * throws IndexOutOfBoundsException from ArrayList.get.
     */
    public CertSet getSearchCert(int index) {
        selectedCert = certSets.get(index);
        return selectedCert;
    }

    public CertSet getCert() {
        return selectedCert;
    }

    /**
     * Returns the live list, so a later load changes what a caller already holds, until clear()
     * swaps in a new list.
     */
    public ArrayList<CertSet> getCertSetList() {
        return certSets;
    }

    /**
     * Only the results and the selection are reset, and getCert returns null afterwards; the OID
     * filters stay.
     */
    public void clear() {
        certSets = new ArrayList<CertSet>();
        selectedCert = null;
    }

    private boolean isRegularFile(File file) {
        if (file.isFile()) return true;
        else return false;
    }

    /**
     * Recurses into every child, whether it matched or not. listFiles returns null for a path that
     * is not a readable directory, and that ends the branch.
     */
    private void scanCerts(File file, String certName, int depth) {
        if (!this.isRegularFile(file)) {
            File[] nodes = file.listFiles();
            if (nodes != null) {
                int subDepth = 0;
                for (int i = 0; i < nodes.length; i++) {
                    // The test runs on the whole path string, so a file also gets here when any
                    // directory above it contains Cert or Pri. collectCert then checks the exact
                    // file name; /root/USER/a/signCert passes here on its own name.
                    if (nodes[i].toString().indexOf("Cert") > -1 || nodes[i].toString().indexOf("Pri") > -1) {
                        collectCert(nodes[i], certName, subDepth);
                    }
                    // This is also called on files, and isRegularFile stops the recursion there at
                    // once.
                    scanCerts(nodes[i], certName, subDepth);
                    subDepth++;
                }
            }
        }
    }

    private void collectCert(File file, String certName, int depth) {

        if (file.getName().toLowerCase().equals(certName.toLowerCase())) {
            SimpleCertificate scert = null;
            // A file that SimpleCertificate cannot read with an IOException is skipped, and the
            // scan goes on.
            try {
                scert = new SimpleCertificate(file.getPath());
            } catch (IOException ex) {
                return;
            }
            // Only the first policy OID is compared or stored, and any further OIDs are ignored.
            String[] oids = scert.getPolicyIdentifiers();

            // A certificate without policy OIDs is collected only when no filter is set.
            if (allowOids.isEmpty() && allowOidPatterns.isEmpty()) {
                // The key file is looked for in the certificate's own directory. For
                // /root/USER/a/signCert, parentPath is /root/USER/a, and the entry's path is
                // stored with a trailing separator as /root/USER/a/.
                String parentPath = file.getPath().substring(0, file.getPath().lastIndexOf(File.separator));
                String signPriPath = parentPath + File.separator + signPriNFile;
                if (new File(signPriPath).exists()) {//signPri 파일이 있는 것.
                    CertSet certSet = new CertSet();
                    certSet.setCertPath(parentPath + File.separator);
                    certSet.setSubjectDN(scert.getSubjectDN());
                    certSet.setNotAfter(scert.getEndDateString());
                    // Without policy OIDs the entry keeps the empty default policyOid.
                    if (oids != null) {
                        certSet.setPolicyOid(oids[0]);
                    }
                    certSets.add(certSet);
                }
            } else if (oids != null) {
                String parentPath = file.getPath().substring(0, file.getPath().lastIndexOf(File.separator));
                for (String allowOid : allowOids) {
                    // The first exact match ends this loop. If signPriN exists, the entry is added
                    // and the method returns; otherwise the break leaves the pattern loop below
                    // still to run.
                    if (oids[0].equals(allowOid)) {
                        String signPriPath = parentPath + File.separator + signPriNFile;
                        if (new File(signPriPath).exists()) {//signPri 파일이 있는 것.
                            CertSet certSet = new CertSet();
                            certSet.setCertPath(parentPath + File.separator);
                            certSet.setSubjectDN(scert.getSubjectDN());
                            certSet.setNotAfter(scert.getEndDateString());
                            certSet.setPolicyOid(oids[0]);
                            certSets.add(certSet);
                            return;
                        }
                        break;
                    }
                }
                // A pattern matches when it contains the first OID as a substring, or is "*" or
                // blank. For example, "1.2.3;1.2.4" matches OID "1.2.3". Key files are tried in
                // the order N, P, B, and the first one found adds one entry and stops the loop. A
                // certificate already added by an exact OID match is not added again here.
                for (String allowOidPattern : allowOidPatterns) {
                    if (allowOidPattern.indexOf(oids[0]) > -1 || allowOidPattern.trim().equals("*") || allowOidPattern.trim().equals("")) {
                        String signPriNPath = parentPath + File.separator + signPriNFile;
                        if (new File(signPriNPath).exists()) {
                            CertSet certSet = new CertSet();
                            certSet.setCertPath(parentPath + File.separator);
                            certSet.setSubjectDN(scert.getSubjectDN());
                            certSet.setNotAfter(scert.getEndDateString());
                            certSet.setPolicyOid(oids[0]);
                            certSets.add(certSet);
                            break;
                        }
                        String signPriPPath = parentPath + File.separator + signPriPFile;
                        if (new File(signPriPPath).exists()) {
                            CertSet certSet = new CertSet();
                            certSet.setCertPath(parentPath + File.separator);
                            certSet.setSubjectDN(scert.getSubjectDN());
                            certSet.setNotAfter(scert.getEndDateString());
                            certSet.setPolicyOid(oids[0]);
                            certSets.add(certSet);
                            break;
                        }
                        // When none of the three key files exists, the loop moves on to the next
                        // pattern, which finds the same files missing and so adds nothing.
                        String signPriBPath = parentPath + File.separator + signPriBFile;
                        if (new File(signPriBPath).exists()) {
                            CertSet certSet = new CertSet();
                            certSet.setCertPath(parentPath + File.separator);
                            certSet.setSubjectDN(scert.getSubjectDN());
                            certSet.setNotAfter(scert.getEndDateString());
                            certSet.setPolicyOid(oids[0]);
                            certSets.add(certSet);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Same walk as scanCerts, except a node is passed on only when its full path contains der or
     * key. A file named signCert is therefore collected only when a directory above it has one of
     * these in its name, such as /root/keys/signCert.
     */
    private void scanAppCerts(File file, String certName, int depth) {
        if (!this.isRegularFile(file)) {
            File[] nodes = file.listFiles();
            if (nodes != null) {
                int subDepth = 0;
                for (int i = 0; i < nodes.length; i++) {
                    if (nodes[i].toString().indexOf("der") > -1 || nodes[i].toString().indexOf("key") > -1) {
                        collectAppCert(nodes[i], certName, subDepth);
                    }
                    scanAppCerts(nodes[i], certName, subDepth);
                    subDepth++;

                }
            }
        }
    }

    /**
     * Mirrors collectCert, with signPri in place of signPriN and one key file instead of three in
     * the pattern path.
     */
    private void collectAppCert(File file, String certName, int depth) {

        if (file.getName().toLowerCase().equals(certName.toLowerCase())) {
            SimpleCertificate scert = null;

            try {
                scert = new SimpleCertificate(file.getPath());
            } catch (IOException ex) {
                return;
            }


            String[] oids = scert.getPolicyIdentifiers();

            // As in collectCert, this branch is taken when no filter is set, and the key file
            // looked for is signPri.
            if (allowOids.isEmpty() && allowOidPatterns.isEmpty()) {
                String parentPath = file.getPath().substring(0, file.getPath().lastIndexOf(File.separator));
                // signPri is looked for in the certificate's directory, and the stored path ends
                // with a separator, just as in collectCert.
                String signPriPath = parentPath + File.separator + signPriFile;
                if (new File(signPriPath).exists()) {//signPri 파일이 있는 것.
                    CertSet certSet = new CertSet();
                    certSet.setCertPath(parentPath + File.separator);
                    certSet.setSubjectDN(scert.getSubjectDN());
                    certSet.setNotAfter(scert.getEndDateString());
                    if (oids != null) {
                        certSet.setPolicyOid(oids[0]);
                    }
                    certSets.add(certSet);
                }
            } else if (oids != null) {
                String parentPath = file.getPath().substring(0, file.getPath().lastIndexOf(File.separator));
                // As in collectCert, an exact match without signPri breaks out here and leaves the
                // pattern loop still to run.
                for (String allowOid : allowOids) {
                    if (oids[0].equals(allowOid)) {
                        String signPriPath = parentPath + File.separator + signPriFile;
                        if (new File(signPriPath).exists()) {//signPri 파일이 있는 것.
                            CertSet certSet = new CertSet();
                            certSet.setCertPath(parentPath + File.separator);
                            certSet.setSubjectDN(scert.getSubjectDN());
                            certSet.setNotAfter(scert.getEndDateString());
                            certSet.setPolicyOid(oids[0]);
                            certSets.add(certSet);
                            return;
                        }
                        break;
                    }
                }
                for (String allowOidPattern : allowOidPatterns) {
                    // Unlike collectCert, the first pattern that matches ends this loop whether or
                    // not signPri exists, so later patterns are never tried for that certificate.
                    if (allowOidPattern.indexOf(oids[0]) > -1 || allowOidPattern.trim().equals("*") || allowOidPattern.trim().equals("")) {
                        String signPriPath = parentPath + File.separator + signPriFile;
                        if (new File(signPriPath).exists()) {
                            CertSet certSet = new CertSet();
                            certSet.setCertPath(parentPath + File.separator);
                            certSet.setSubjectDN(scert.getSubjectDN());
                            certSet.setNotAfter(scert.getEndDateString());
                            certSet.setPolicyOid(oids[0]);
                            certSets.add(certSet);
                            break;
                        }
                        break;
                    }
                }
            }
        }
    }

}
