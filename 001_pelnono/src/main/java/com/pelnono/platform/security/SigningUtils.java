package com.pelnono.platform.security;

import com.pelnono.platform.program.ClientManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utilities for signing information in jars
 */

public class SigningUtils {

    // the keystore where our public certificates live
    // (this is built to only verify keys we have coded into the keystore)
    public static String KEYSTORE_FILE_NAME = "pepper.keystore";
    /**
     * Cached after the first successful load and shared by every caller.
     */
    private static KeyStore keyStore = null;
    private static boolean keyStoreInitialized = false;
    static Log log = LogFactory.getLog("com.pelnono.platform.security");

    /**
     * readsFully reads through the entire jar file to insure that the checksums on the unpackaged
     * entries check out. For signed jars, it also verifies that the signing certificates are all the
     * same and that all entries have the same signatures.
     *
     * @param jarFile
     * @return signing certs, or null if the jar is unsigned
     * @throws SigningException if we verify the signing chains and they come up different,
     *         or if some entries are signed while others aren't, or if some entries have
     *         more than one certificate applied
     */
    public static Certificate[] checkSigning(JarFile jarFile) throws SigningException{

        // A jar whose entries are all skipped returns null, the same as an unsigned jar.
        Certificate[] certChain = null;
        boolean hasSignedEntry = false;
        boolean hasUnsignedEntry = false;
        String msg = null;
        jarFile.size();
        int count =0;
        InputStream inStream = null;

        try {
            // A single 32 KiB buffer is reused for every entry.
            byte[] buffer = new byte[32 * 1024];

            for (Enumeration jarEntries = jarFile.entries(); jarEntries.hasMoreElements();) {
                JarEntry jarEntry = (JarEntry) jarEntries.nextElement();
                String jarEntryName = jarEntry.getName();
                // skip signature-related, directory and empty entries
                if (jarEntryName.startsWith("META-INF/")||
                        (jarEntryName.endsWith("/") | (jarEntry.getSize()==0) ))
                    continue;

                // JarEntry.getCertificates returns certificates only after the entry's data has
                // been read to the end, so the read loop must come before it.
                inStream = jarFile.getInputStream(jarEntry);
                // Read in each jar entry. A security exception will
                // be thrown if a signature/digest check fails.

                int n;
                while((n = inStream.read(buffer, 0, buffer.length)) != -1);

                inStream.close();
                inStream = null;

                // Ensure that this jar entry didn't have multiple signers
                // (all certificates must belong to the same signer.)
                // We check certificate chains but not validity.
                Certificate[] chain = jarEntry.getCertificates();
                // An empty chain counts as unsigned.
                if (chain != null && chain.length == 0)
                    chain = null;      // treat empty chain as null

                // determine if this is a signed entry
                boolean signedEntry = false;
                if (chain != null) {
                    signedEntry = true;
                    // The first signed entry fixes the reference chain. Every later signed entry
                    // must match it element by element.
                    if (certChain == null) {
                        // this file is the first signed file in the jar, and it
                        // must have a single signer
                        if (hasMultipleSigners(chain))
                            throw new SigningException(SigningException.MULTIPLE_CERTIFICATES);

                        certChain = chain;
                    }
                    else if (!equalChains(certChain, chain))
                        throw new SigningException(SigningException.MULTIPLE_SIGNERS);
                }

                // keep track of whether signed
                hasSignedEntry = hasSignedEntry || signedEntry;
                // If both flags end up true, the jar is mixed and is rejected after the loop.
                hasUnsignedEntry = hasUnsignedEntry || !signedEntry;
            }
         } catch  (SecurityException e){
            // Digest mismatches, raised as SecurityException, and read errors both become
            // BAD_SIGNING.
            throw new SigningException(SigningException.BAD_SIGNING, e);
        } catch(IOException e) {
            throw new SigningException(SigningException.BAD_SIGNING, e);
        } finally {
            // Closes a stream left open when reading an entry failed midway.
            try {
                if (inStream != null) {
                    inStream.close();
                }
            } catch (IOException e) {
                // ignored, the stream is no longer needed
            }
        }

        // there are some entries which are signed and some which are unsigned
        if  (hasSignedEntry && hasUnsignedEntry)
            throw new SigningException(SigningException.UNSIGNED_FILE);

        // The Manifest Entries may be a superset of the actual jar entries.
        // So if there is at least one signature, check to make sure that there is a corresponding data entry.
        if (certChain != null) {
            try {
                // Only entries present in the jar were read above. Without this check, an entry
                // removed from a signed jar would go unnoticed, so every manifest name carrying a
                // digest must exist.
                Manifest mf=jarFile.getManifest();
                Set entries=mf.getEntries().entrySet();
                Iterator itr=entries.iterator();
                while(itr.hasNext()) {
                    Map.Entry me = (Map.Entry) itr.next();
                    String name = (String) me.getKey();
                    if (isSignedManifestEntry(mf, name)) {
                        if (jarFile.getEntry(name) == null) {
                            throw new SigningException(SigningException.MISSING_ENTRY,name);
                        }
                    }
                }
            } catch(IOException e) {
                throw new SigningException(SigningException.BAD_SIGNING, e);
            }
        }
        // return the cert chain for this signed jar (we have now verified
        // that there is only one for all entries) - or null if the jar is unsigned
        return certChain;
    }

    /**
     * Check to see whether the signing on the jar comes from Pepper
     * (we have the Pepper public keys in our keystore)
     *
     * @param jarfileToCheck jar to test
     * @return jar is signed by Pepper
     * @throws KeyStoreException if the keystore cannot be read
     * @throws SigningException if the jar signing is bogus
     */
    public static boolean isSignedByPepper(final JarFile jarfileToCheck) throws KeyStoreException, SigningException {
        // Inconsistent signing throws instead of returning false.
        Certificate[] jarCerts = checkSigning(jarfileToCheck);
        if (jarCerts == null)
            return false;   // unsigned means definitely not signed by Pepper (securely anyway)
        log.debug(">> jarCerts: " + jarCerts);

        // we have a jar cert chain, see if it's signed by the pepper cert
        KeyStore keyStore = getKeyStore();
        log.debug("keyStore: " + keyStore);

        // Only these two aliases are consulted; other certificates in the keystore do not count.
        Certificate prodCert = keyStore.getCertificate("pepperkeeper");
        Certificate devCert = keyStore.getCertificate("pepperdev");
        log.debug("prodCert: " + prodCert);
        log.debug("devCert: " + devCert);

        // we aren't checking everything here - the top level signing chain from our trusted
        // cert doesn't have to match all the way up - we just inforce that the top
        // level cert was signed by our cert
        boolean signedWithProdCert = isSigner(jarCerts[0], prodCert);
        // Only the first certificate of the chain is verified against each keystore certificate,
        // and either match is enough.
        boolean signedWithDevCert = isSigner(jarCerts[0], devCert); 
        log.debug("signedWithProdCert: " + signedWithProdCert);
        log.debug("signedWithDevCert: " + signedWithDevCert);
        
        return signedWithProdCert || signedWithDevCert;
    }

    /**
     * Is certToCheck signed by Signer?
     *
     * @param certToCheck
     * @param signer
     * @return signature is successful verification
     */
    public static boolean isSigner(Certificate certToCheck, Certificate signer) {
        // Any checked verification failure gives false. Runtime exceptions are not caught.
        try {
            // verify certToCheck with the signer's public key
            certToCheck.verify(signer.getPublicKey());
        } catch (InvalidKeyException ike) {
            return false;
        } catch (NoSuchProviderException nsp) {
            return false;
        } catch (NoSuchAlgorithmException nsae) {
            return false;
        } catch (SignatureException se) {
            return false;
        } catch (CertificateException ce) {
            return false;
        }

        return true;
    }

    /**
     * Are these two cert chains equal in all of their entries?
     *
     * @param chain1
     * @param chain2
     * @return are they equal?
     */
    public static boolean equalChains(Certificate[] chain1, Certificate[] chain2) {
        // Order matters: the same certificates in a different order count as different chains.
        if (chain1.length != chain2.length)
            return false;

        for (int i = 0; i < chain1.length; i++)
            if (!chain1[i].equals(chain2[i]))
                return false;

        return true;
    }

    /**
     * Delay loading the keystore until we need it, and after we load it, be sure
     * not to ever load it again.
     * @throws KeyStoreException
     */
    public static synchronized KeyStore getKeyStore() throws KeyStoreException {
        // A failed load throws and leaves the flag false, so the next call tries again.
        if(keyStoreInitialized) return keyStore;
        initKeyStore();
        if(keyStoreInitialized) return keyStore;
        // the keystore could not be loaded
        return null;
    }

    /**
     * Load all the public keys we want to verify against
     *
     * @throws KeyStoreException if the file can't be read
     */
    private static void initKeyStore() throws KeyStoreException {
        FileInputStream fis = null;

        try {
            keyStore = KeyStore.getInstance("JKS");
            // The file name is appended directly, so the home path is expected to end with a
            // separator.
            fis = new FileInputStream(ClientManager.getInstance().getPepperHome() + SigningUtils.KEYSTORE_FILE_NAME);
            keyStore.load(fis, null);
            keyStoreInitialized = true;
        } catch(CertificateException ce){
            throw new KeyStoreException("CertificateException while loading keystore");
        } catch(NoSuchAlgorithmException nsae){
            throw new KeyStoreException("NoSuchAlgorithmException while loading keystore");
        } catch(IOException ioe){
            throw new KeyStoreException("IOException while loading keystore");
        } finally {
            try{if(fis != null) fis.close();}catch(IOException e){}
        }
    }

    /**
     * Is this a signed entry in the manifest? (rather than an unsigned one)
     *
     * @param mf
     * @param name
     * @return is a signed entry
     */
    private static boolean isSignedManifestEntry(Manifest mf, String name) {
    	String key;
        // A name with no attributes in the manifest counts as unsigned.
        Attributes attr=mf.getAttributes(name);

        if (attr != null) {
            for (Iterator it = attr.keySet().iterator(); it.hasNext();) {
                key = it.next().toString();
                // Uppercasing with Locale.ENGLISH keeps the match independent of the default
                // locale. For example, "SHA-256-Digest" becomes "SHA-256-DIGEST" and matches.
                key = key.toUpperCase(Locale.ENGLISH);
                if (key.endsWith("-DIGEST") || key.indexOf("-DIGEST-") != -1)
                    return true;
            }
        }

        return false;
    }

    /**
     * Does this certificate chain have more than one signer, i.e. does
     * some link in it fail to be signed by the next one
     * 
     * @param chain
     * @return multiple signers
     */
    private static boolean hasMultipleSigners(Certificate [] chain) {
    	// validate that the parent cert in each link signed the
    	// child chained to it
    	Certificate target = chain[0];
    	Certificate signer;
    	// Each certificate must verify with the key of the next one. A chain of one certificate
    	// never reports multiple signers, and the caller passes only non-empty chains.
    	for (int i = 1; i < chain.length;i++) {
    		signer = chain[i];
    		if (!isSigner(target, signer))
    			return true;
    		target = signer;
    	}

    	return false;
    }
}
