/*
 * Finds certificate sets on storage by walking directory trees for sign certificate files, parsing
 * each one and recording its folder, subject, expiry and first policy OID. Every load overload
 * feeds doDir one or more root paths. loadAppCert uses doDirAppCert instead, which skips the
 * non-empty read check. Results accumulate in certsetlist across calls until clear runs, and
 * getSearchCert stores one entry as the selection that getCert returns. Filtering by policy OID
 * applies only when both allow lists exist.
 */
package com.ellazo.android.util;

import android.content.Context;

import com.ellazo.android.vo.CertPath;
import com.sg.welleza.api.asn1.x509.SimpleCertificate;
import com.sg.welleza.api.crypto.SGFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class CertinfoList
{
  Context mContext = null;

  /**
   * Only this constructor creates the allow lists. After CertinfoList(Context) they stay null, so
   * load keeps every certificate and setAllowOid* is called only on an instance built here.
   */
  public CertinfoList()
  {
    certsetlist = new ArrayList<CertSet>();
    allowOids = new ArrayList<String>();
    oidPatterns = new ArrayList<String>();
  }

  /**
   * The list is created here so that loads can append to it.
   */
  public CertinfoList(Context context)
  {
    this.mContext = context;
    certsetlist = new ArrayList<CertSet>();
  }

  /**
   * Compared with the lowercased file name, so this must stay lowercase to match anything.
   */
  final String signCertname = "signcert.der";
  final String signKeyname = "signpri.key";

  final String kmCertname = "kmcert.der";
  final String kmKeyname = "kmpri.key";

  final String signCertnameAppCert = "signCert.der";
  final String signKeynameAppCert = "signPri.key";

  /**
   * Appended to by every load call. Loading the same path twice adds each certificate twice.
   */
  ArrayList<CertSet> certsetlist = null;
  CertSet selectCertSet = null;

  ArrayList<String> allowOids = null;
  ArrayList<String> oidPatterns = null;

  /**
   * 기본 인증서 경로를 대상으로 한다.
   */
  public void load()
  {
    load(CertPath.certpath);
  }
  
  /**
   * 내부 인증서 경로를 대상으로 한다.
   */
  public void loadInternal(Context context)
  {
    load(CertPath.getCertpathInternal(context));
  }
  
  /**
   * 기본 인증서 경로의 KICA 디렉토리를 대상으로 한다.
   */
  public void loadKICADir()
  {
    load(CertPath.certpath + "KICA/");
  }

  /**
   * 내부 인증서 KICA 경로를 대상으로 한다.
   */
  public void loadInternalKICADir(Context context)
  {
    load(CertPath.getCertpathInternal(context) + "KICA/");
  }
  
  /**
   * 특정 경로를 대상으로 한다.
   */
  public void load(String certPath)
  {
    load(new String[] { certPath });
  }

  /**
   * 특정 경로들을 대상으로 한다.
   */
  public void load(String[] certPaths)
  {
    // Each root is scanned recursively in array order, and all results go into the same list.
    for (int i = 0; i < certPaths.length; i++)
    {
      doDir(new File(certPaths[i]), signCertname, -1);
    }
  }

  /**
   * The app-cert walk adds files even when their contents were not checked as non-empty.
   */
  public void loadAppCert(String certPath)
  {
    doDirAppCert(new File(certPath), signCertname, -1);
  }

  /**
   * 허용 정책을 추가한다.
   * 
   * @param allowOid
   */
  public void setAllowOid(String allowOid)
  {
    allowOids.add(allowOid);
  }

  /**
   * 허용 정책들을 추가한다.
   * 
   * @param allowOids
   */
  public void setAllowOid(String[] allowOids)
  {
    this.allowOids.addAll(Arrays.asList(allowOids));
  }

  /**
   * 허용 정책을 Pattern (부분 문자열 검색) 으로 추가한다.
   * 
   * @param oidPattern
   */
  public void setAllowOidPattern(String oidPattern)
  {
    oidPatterns.add(oidPattern);
  }

  /**
   * 허용 정책들을 Pattern (부분 문자열 검색) 으로 추가한다.
   * 
   * @param oidPatterns
   */
  public void setAllowOidPattern(String[] oidPatterns)
  {
    this.oidPatterns.addAll(Arrays.asList(oidPatterns));
  }

  /**
   * 리스트에서 index로 path를 골라낸다.
   * 
   * @param index
   * @return
   */
  public CertSet getSearchCert(int index)
  {
    // ArrayList.get throws IndexOutOfBoundsException for an index outside the list. On success,
    // the entry becomes the selection that getCert returns.
    selectCertSet = certsetlist.get(index);

    return selectCertSet;
  }

  /**
   * 검색에 의해 선택된 인증서
   * 
   * @return
   */
  public CertSet getCert()
  {
    return selectCertSet;
  }

  /**
   * 검색된 인증서 (정책을 지정한 경우 조건에 맞는 것만)
   * 
   * @return
   */
  public ArrayList<CertSet> getCertSetList()
  {
    return certsetlist;
  }

  /**
   * 리스트를 지운다.
   */
  public void clear()
  {
    // After this the list is empty.
    certsetlist = new ArrayList<CertSet>();
    selectCertSet = null;
  }

  private boolean isFile(File file)
  {
    // Directories and paths that do not exist both give false, so doDir goes on to list them.
    boolean bFile = file.isFile();
    if (bFile)
    {
      return true;
    }
    return false;
  }

  /**
   * 디렉토리 검색
   * 
   * @param path
   * @param name
   * @param level
   */
  private void doDir(File path, String name, int level)
  {
    // Files end the recursion here. Only directories are listed.
    if (isFile(path))
    {
      return;
    }
    // listFiles returns null for a non-directory or on an I/O error, and the method then does
    // nothing.
    File[] flist = path.listFiles();
    if (flist != null)
    {
      int icnt = 0;

      for (int i = 0; i < flist.length; i++)
      {
        // The test looks at the whole path string, so a file with "der" or "key" anywhere in its
        // path, including a folder name, is read.
        if ( (flist[i].toString().indexOf("der") > -1) || (flist[i].toString().indexOf("key") > -1))
        {
          try
          {
            byte[] cbuf = SGFile.readBytes(flist[i].getPath().toString());

            // Only files with content reach doFile. A read error is printed and that file is
            // skipped.
            if (cbuf != null && cbuf.length > 0)
            {
              doFile(flist[i], name, icnt);
            }
          }
          catch (IOException e1)
          {
            e1.printStackTrace();
          }
        }

        // Called for every entry. Files return at once at the top, so only subdirectories go
        // deeper.
        doDir(flist[i], name, icnt);
        icnt += 1;
      }
    }
  }

  /**
   * 인증서 파일 처리
   * 
   * @param file
   * @param name
   * @param level
   */
  private void doFile(File file, String name, int level)
  {
    // Only the sign certificate name is accepted. Key files and km certificates that pass the path
    // filter stop here.
    if (file.getName().toLowerCase().equals(name))
    {
      SimpleCertificate scert = null;
      try
      {
        // A parse failure leaves scert null.
        scert = new SimpleCertificate(file.getPath());
      }
      catch (IOException e)
      {
      }

      // 읽을 수 없는 인증서는 건너뛴다.
      if (scert == null)
      {
        return;
      }

      // Only the first policy OID is used for storage and filtering.
      String certOid[] = scert.getPolicyIdentifiers();

      CertSet certSet;

      // With either list null (the Context constructor), every readable certificate is added. The
      // stored path is the parent folder with a trailing separator, so ".../cn=x/signCert.der"
      // becomes ".../cn=x/".
      if (this.allowOids == null || this.oidPatterns == null)
      {
        certSet = new CertSet();
        certSet.setCertPath(file.getPath().substring(0, file.getPath().lastIndexOf(File.separator)) + File.separator);
        certSet.setSubjectDN(scert.getSubjectDN());
        certSet.setNotAfter(scert.getEndDateString());
        // Without policy identifiers, the entry keeps no OID but is still added.
        if (certOid != null)
        {
          certSet.setPolicyOid(certOid[0]);
        }
        certsetlist.add(certSet);
      }
      else if (certOid != null)
      {
        // Each loop stops at its first hit, and the pattern loop skips an OID already matched
        // exactly, so a certificate is added at most once.
        for (String allowOid : allowOids)
        {
          if (certOid[0].equals(allowOid))
          {
            certSet = new CertSet();
            certSet.setCertPath(file.getPath().substring(0, file.getPath().lastIndexOf(File.separator)) + File.separator);
            certSet.setSubjectDN(scert.getSubjectDN());
            certSet.setNotAfter(scert.getEndDateString());
            certSet.setPolicyOid(certOid[0]);
            certsetlist.add(certSet);
            break;
          }
        }

        // With both lists present but empty, nothing is added, so a default-constructed instance
        // needs allow OIDs or patterns before loading. A certificate without policy identifiers is
        // also skipped in this branch.
        for (String oidPattern : oidPatterns)
        {
          // Example: pattern "*" adds any certificate whose OID is not already in allowOids.
          if (!allowOids.contains(certOid[0]) && ((oidPattern.indexOf(certOid[0]) > -1) || oidPattern.trim().equals("*") || oidPattern.trim().equals("")))
          {
            certSet = new CertSet();
            certSet.setCertPath(file.getPath().substring(0, file.getPath().lastIndexOf(File.separator)) + File.separator);
            certSet.setSubjectDN(scert.getSubjectDN());
            certSet.setNotAfter(scert.getEndDateString());
            certSet.setPolicyOid(certOid[0]);
            certsetlist.add(certSet);
            break;
          }
        }

      }
    }
  }
  
  /**
   * Same walk as doDir, but every path-filtered entry goes to doFileAppCert without reading it
   * first.
   */
  private void doDirAppCert(File path, String name, int level)
  {
    if (isFile(path))
    {
      return;
    }
    File[] flist = path.listFiles();
    if (flist != null)
    {
      int icnt = 0;

      for (int i = 0; i < flist.length; i++)
      {
        if ( (flist[i].toString().indexOf("der") > -1) || (flist[i].toString().indexOf("key") > -1))
        {
          doFileAppCert(flist[i], name, icnt);
        }

        doDirAppCert(flist[i], name, icnt);
        icnt += 1;
      }
    }
  }
  
  /**
   * Applies the same name check, parsing and OID filtering as doFile.
   */
  private void doFileAppCert(File file, String name, int level)
  {
    if (file.getName().toLowerCase().equals(name))
    {
      SimpleCertificate scert = null;
      try
      {
        scert = new SimpleCertificate(file.getPath());
      }
      catch (IOException e)
      {
      }

      // 읽을 수 없는 인증서는 건너뛴다.
      if (scert == null)
      {
        return;
      }

      String certOid[] = scert.getPolicyIdentifiers();

      CertSet certSet;

      if (this.allowOids == null || this.oidPatterns == null)
      {
        certSet = new CertSet();
        certSet.setCertPath(file.getPath().substring(0, file.getPath().lastIndexOf(File.separator)) + File.separator);
        certSet.setSubjectDN(scert.getSubjectDN());
        certSet.setNotAfter(scert.getEndDateString());
        if (certOid != null)
        {
          certSet.setPolicyOid(certOid[0]);
        }
        certsetlist.add(certSet);
      }
      else if (certOid != null)
      {
        for (String allowOid : allowOids)
        {
          if (certOid[0].equals(allowOid))
          {
            certSet = new CertSet();
            certSet.setCertPath(file.getPath().substring(0, file.getPath().lastIndexOf(File.separator)) + File.separator);
            certSet.setSubjectDN(scert.getSubjectDN());
            certSet.setNotAfter(scert.getEndDateString());
            certSet.setPolicyOid(certOid[0]);
            certsetlist.add(certSet);
            break;
          }
        }

        for (String oidPattern : oidPatterns)
        {
          if (!allowOids.contains(certOid[0]) && ((oidPattern.indexOf(certOid[0]) > -1) || oidPattern.trim().equals("*") || oidPattern.trim().equals("")))
          {
            certSet = new CertSet();
            certSet.setCertPath(file.getPath().substring(0, file.getPath().lastIndexOf(File.separator)) + File.separator);
            certSet.setSubjectDN(scert.getSubjectDN());
            certSet.setNotAfter(scert.getEndDateString());
            certSet.setPolicyOid(certOid[0]);
            certsetlist.add(certSet);
            break;
          }
        }

      }
    }
  }

}
