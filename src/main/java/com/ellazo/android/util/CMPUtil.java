/*
 * Sends certificate lifecycle requests over a CMP connection and stores or uses the resulting key
 * files. Each request method connects the shared connection, runs a General request on it to fetch
 * the issuer certificate, builds an initialization, update, recovery or revocation command, and
 * closes the connection in a finally block. For the issuing commands, the success listener passes
 * the returned CA publics and the sign and km certificates to saveCertificate, which writes them
 * under baseDir. The static signData and getRbytes read stored key files directly and never touch
 * the connection.
 */
package com.ellazo.android.util;

import android.content.Context;

import com.ellazo.android.vo.CertPath;
import com.sg.welleza.api.SGAPI;
import com.sg.welleza.api.cmp.CMPConnection;
import com.sg.welleza.api.cmp.CMPEventListener;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.cmp.cmd.General;
import com.sg.welleza.api.cmp.cmd.Initialization;
import com.sg.welleza.api.cmp.cmd.KeyRecovery;
import com.sg.welleza.api.cmp.cmd.KeyUpdate;
import com.sg.welleza.api.cmp.cmd.Revocation;
import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.crypto.SGSigner;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.SGPrivateKeyGenerator;
import com.sg.welleza.api.key.impl.NPKICertificate;
import com.sg.welleza.api.key.impl.NPKIPrivateKey;
import com.sg.welleza.api.key.impl.RAWPrivateKey;

import java.io.File;
import java.io.IOException;
import java.security.PrivateKey;
import java.util.Map;

public class CMPUtil
{

  /**
   * Connected at the start and closed at the end of every request method on this instance.
   */
  private CMPConnection conn    = null;
  /**
   * Root directory that the listeners pass to saveCertificate. Its final value depends on which
   * constructor ran.
   */
  private String        baseDir = null;

  static
  {
    // Runs once when the class loads, so the library is initialized before any constructor or
    // static method here executes.
    SGAPI.init();
  }

  public CMPUtil(CMPConnection conn)
  {
    baseDir = CertPath.certpath;

	this.conn = conn;
  }

  /**
   * The second assignment wins, so the context's internal certificate path replaces
   * CertPath.certpath.
   */
  public CMPUtil(CMPConnection conn, Context context){

	  baseDir = CertPath.certpath;
	  
	  this.conn = conn;
	  
	  baseDir = CertPath.getCertpathInternal(context);
  }
  
  /**
   * The given path is used as is. saveCertificate appends the org name directly to it, so it
   * should end with a separator.
   */
  public CMPUtil(CMPConnection conn, String certPath)
  {
    baseDir = CertPath.certpath;

	this.conn = conn;
	baseDir = certPath;
  }
  
  /**
   * Does not connect by itself. The request methods call it after conn.connect() so that it runs
   * on the already-open connection.
   */
  public SGCertificate getIssuerCert(UserInfo userInfo) throws CMPException, IOException
  {
    General general = new General(userInfo);
    general.setConnection(conn);
    general.execute();
    SGCertificate signCert = general.getIssuerCert();
    return signCert;
  }
  
  /**
   * Same flow as doRevocation, with reason code 6 (certificateHold).
   */
  public void doCertificateHold(UserInfo userInfo) throws CMPException,
	      IOException
  {
	  doRevocation(userInfo, 6); // hold
  }
  
  /**
   * No reason code is set, so Revocation uses its own default reason.
   */
  public void doRevocation(UserInfo userInfo) throws CMPException,
      IOException
  {
	  // Connecting first matters because getIssuerCert runs on this same connection.
	  conn.connect();
	    try 
	    {
		  Revocation revocation = new Revocation(userInfo);
	      revocation.setIssuerCert(getIssuerCert(userInfo));
	
	      revocation.setConnection(conn);
	      revocation.setListener(new CMPEventListener()
	      {
	        @Override
	        public void onSuccess(Object result) throws CMPException
	        {
	          Map<String, Object> data = (Map<String, Object>) result;
	        }
	      });
	      
	      revocation.execute();
	    }
	    finally
	    {
	      // Closes the connection whether execute succeeds or throws.
	      conn.close();
	    }
  }
  
  /**
   * code goes straight to setReason. doCertificateHold calls this with 6.
   */
  public void doRevocation(UserInfo userInfo, int code) throws CMPException,
      IOException
  {
	  conn.connect();
	    try 
	    {
		  Revocation revocation = new Revocation(userInfo);
	      revocation.setIssuerCert(getIssuerCert(userInfo));
	
	      revocation.setConnection(conn);
	      revocation.setReason(code);
	      revocation.setListener(new CMPEventListener()
	      {
	        @Override
	        public void onSuccess(Object result) throws CMPException
	        {
	          Map<String, Object> data = (Map<String, Object>) result;
	        }
	      });
	      
	      revocation.execute();
	    }
	    finally
	    {
	      conn.close();
	    }
  }

  /**
   * Recovery with key backup off. On success, the returned certificates are written under baseDir.
   */
  public void doRecovery(final UserInfo ui) throws CMPException, IOException
  {
    conn.connect();
    try
    {
      KeyRecovery kr = new KeyRecovery(ui);
      kr.setIssuerCert(getIssuerCert(ui));
      
      kr.setKeyBackup(false);
      kr.setConnection(conn);
      kr.setListener(new CMPEventListener()
      {
        @Override
        public void onSuccess(Object result) throws CMPException
        {
          Map<String, Object> data = (Map<String, Object>) result;

          // The result map is read under the keys "caPubs", "signCert" and "kmCert". kmCert is
          // written only when the user has a km key pair.
          byte[] caPubs = (byte[]) data.get("caPubs");
          SGCertificate signCert = (SGCertificate) data.get("signCert");
          SGCertificate kmCert = (SGCertificate) data.get("kmCert");

          try
          {
            saveCertificate(baseDir, ui, caPubs, signCert, kmCert);
          }
          catch (IOException e)
          {
            // onSuccess may only throw CMPException, so a failed file write is wrapped to reach
            // the caller through execute.
            throw new CMPException(e);
          }
        }
      });
      kr.execute();
    }
    finally
    {
      conn.close();
    }
  }

  /**
   * Same connect, issuer, listener and close sequence as doRecovery, but for a key update.
   */
  public void doUpdate(final UserInfo ui) throws CMPException, IOException
  {
    conn.connect();
    try
    {
      KeyUpdate ku = new KeyUpdate(ui);
      ku.setIssuerCert(getIssuerCert(ui));
      
      ku.setKeyBackup(false);
      ku.setConnection(conn);
      ku.setListener(new CMPEventListener()
      {
        @Override
        public void onSuccess(Object result) throws CMPException
        {
          Map<String, Object> data = (Map<String, Object>) result;

          byte[] caPubs = (byte[]) data.get("caPubs");
          SGCertificate signCert = (SGCertificate) data.get("signCert");
          SGCertificate kmCert = (SGCertificate) data.get("kmCert");

          try
          {
            saveCertificate(baseDir, ui, caPubs, signCert, kmCert);
          }
          catch (IOException e)
          {
            throw new CMPException(e);
          }
        }
      });
      ku.execute();
    }
    finally
    {
      conn.close();
    }
  }

  /**
   * Same sequence as doRecovery, for an initial issuance, and it saves the same result keys.
   */
  public void doInitialize(final UserInfo ui) throws CMPException, IOException
  {
    conn.connect();
    try
    {
      Initialization kg = new Initialization(ui);
	  
	  kg.setIssuerCert(getIssuerCert(ui));
      kg.setKeyBackup(false);
      kg.setConnection(conn);
      kg.setListener(new CMPEventListener()
      {
        @Override
        public void onSuccess(Object result) throws CMPException
        {
          Map<String, Object> data = (Map<String, Object>) result;

          byte[] caPubs = (byte[]) data.get("caPubs");
          SGCertificate signCert = (SGCertificate) data.get("signCert");
          SGCertificate kmCert = (SGCertificate) data.get("kmCert");

          try
          {
            saveCertificate(baseDir, ui, caPubs, signCert, kmCert);
          }
          catch (IOException e)
          {
            throw new CMPException(e);
          }
        }
      });
      kg.execute();
    }
    finally
    {
      conn.close();
    }
  }

  /**
   * Requires the sign private key, and the km key when present, to be of type "RAW" (checked
   * case-insensitively). Otherwise it throws IllegalStateException before writing anything.
   */
  public void saveCertificate(String certPath, UserInfo ui, byte[] caPubs,
	        SGCertificate signCert, SGCertificate kmCert) throws IOException
  {
    if (!ui.getSignKeyPair().getPrivate().getKeyType().toUpperCase()
        .equals("RAW"))
    {
      throw new IllegalStateException("sign private key is not raw");
    }
    PrivateKey signPrivateKey = ((RAWPrivateKey) ui.getSignKeyPair()
        .getPrivate()).getPrivateKey();

    // The sign key is stored encrypted with the user's password and random value.
    SGPrivateKey signPri = new SGPrivateKeyGenerator(signPrivateKey)
        .generate(ui.getPassword(), ui.getRandom());

    //생성된 발급서 디렉토리 생성
    String signCertname = signCert.getSubjectDN();
    // For example, certPath "/base/" gives "/base/" + orgName + "/USER/" + subjectDN + "/", where
    // the subject DN itself becomes a folder name.
    String certPathName = certPath + CommonUtil.getOrgName(signCertname)
        + "/USER/" + signCertname + "/";
    File certPathFile = new File(certPathName);

    if (!certPathFile.exists())
    {
      // Missing parent folders are created in one call.
      certPathFile.mkdirs();
    }

    PrivateKey kmPrivateKey = null;

    if (ui.getKmKeyPair() != null)
    {
      if (!ui.getKmKeyPair().getPrivate().getKeyType().toUpperCase()
          .equals("RAW"))
      {
        throw new IllegalStateException("km private key is not raw");
      }

      kmPrivateKey = ((RAWPrivateKey) ui.getKmKeyPair().getPrivate())
          .getPrivateKey();
    }

    // These file names are found later by CertinfoList, whose lowercase name check matches
    // "signCert.der".
    SGFile.writeBytes(signPri.getEncoded(), certPathName + "signPri.key");
    SGFile.writeBytes(signCert.getEncoded(), certPathName + "signCert" + ".der");

    if (kmPrivateKey != null)
    {
      // Unlike the sign key, the km key is encrypted with the password only.
      SGPrivateKey kmPri = new SGPrivateKeyGenerator(kmPrivateKey)
          .generate(ui.getPassword());
      SGFile.writeBytes(kmPri.getEncoded(), certPathName + "kmPri" + ".key");
      SGFile.writeBytes(kmCert.getEncoded(), certPathName + "kmCert" + ".der");
    }

    // CaPubs is written last, as the raw bytes from the CMP result.
    SGFile.writeBytes(caPubs, certPathName + "CaPubs");
  }
  
  /**
   * Reads the key file at signKeyname (decrypted with kwd) and the certificate at signCertname,
   * then signs data with SHA256withRSA. Any failure prints a stack trace and returns null, so
   * callers must check for null.
   */
  public static byte[] signData(String basePath, String signCertname, String signKeyname, String kwd, byte[] data)
  {	  
	  try
	  {
		  NPKIPrivateKey pri = new NPKIPrivateKey(SGFile.readBytes(signKeyname), 0, kwd);
		  NPKICertificate cert = new NPKICertificate(SGFile.readBytes(signCertname));
		    
		  SGSigner signer = new SGSigner("SHA256withRSA");

		  signer.init(pri, cert);
		  signer.update(data);

		  byte[] signData = signer.sign();

		  return signData;
	  }
	  catch(Exception e)
	  {
		  e.printStackTrace();
	  }

	  return null;
  }  
  
  /**
   * Returns the random value stored in the private key file after decrypting it with kwd. Returns
   * null on any failure, including a wrong password or a missing file.
   */
  public static byte[] getRbytes(String signKeyname, String kwd)
  {
  	try 
  	{
  		return new NPKIPrivateKey(SGFile.readBytes(signKeyname), 0, kwd).getRandom();
		} 
  	catch (Exception e) 
  	{
  		return null;
		}
  }

}
