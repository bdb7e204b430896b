/*
 * Validates an X.509 certificate chain against a fixed collection of trusted certificates indexed
 * by subject name. buildValidatedChain first asks findIssuerChain to cut the chain at the first
 * certificate equal to a trusted one. Failing that, findIssuerChain appends a trusted issuer of
 * the last certificate whose validity and signature check out. buildValidatedChain then walks the
 * result from the anchor end down to the first certificate, checking dates, issuer-to-subject name
 * links and signatures. Each certificate above the first also goes through
 * checkCriticalExtensions: basic constraints with path length, key usage, and a Netscape
 * certificate type rule chosen by the inherited variant.
 */
package com.ibm.jsse2.util;

import com.ibm.jsse2.Debug;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.NetscapeCertTypeExtension;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * After construction the trusted collection and its subject index are only read, never changed.
 */
public final class NetscapeChainValidator extends CertPathValidator {
	
	/**
	 * Maps each trusted certificate's subject X500Principal to an ArrayList of every trusted
	 * certificate with that subject, duplicates included; the lookups cast each bucket to List.
	 */
	private Map certsBySubject;
	/**
	 * The caller's collection, kept by reference and handed back unchanged from getCertificates.
	 */
	private Collection certificates;
	
	
	/**
	 * Every element of trustedCerts must be an X509Certificate, or the cast in the grouping loop
	 * throws ClassCastException.
	 */
	NetscapeChainValidator(String type, Collection trustedCerts) {
		super(strings[10],type);
		this.certificates = trustedCerts;
		
		// group the trusted certificates by their subject
		this.certsBySubject = new HashMap();
		Iterator iterator = this.certificates.iterator();
		
		while(iterator.hasNext())
		{
			X509Certificate cert = (X509Certificate) iterator.next();
			X500Principal subject = cert.getSubjectX500Principal();
			Collection subjectCerts = (Collection) this.certsBySubject.get(subject);
			if (subjectCerts == null) {
				// Capacity 2 only presizes the bucket; it grows as more certificates with the same
				// subject arrive.
				subjectCerts = new ArrayList(2);
				this.certsBySubject.put(subject, subjectCerts);
			}
			
			subjectCerts.add(cert);
		}
	}

	@Override
	public Collection getCertificates() {
		return this.certificates;
	}
	
	@Override
	X509Certificate[] buildValidatedChain(X509Certificate[] chain,Collection collection,Object parameter) throws CertificateException 
	{
		
		// Rejected here because findIssuerChain reads chain[chain.length - 1] without checking the
		// length.
		if (chain == null || chain.length == 0) 
		{
			throw new CertificateException(strings[9]);
		}
		
		Date validityDate;
		// A validationDate set in the superclass pins every date check, including the issuer
		// search, to that instant; otherwise the time is read once so all certificates are judged
		// at the same moment.
		if(this.validationDate == null)
		{
			validityDate = new Date();
		}else
		{
			validityDate = this.validationDate;
		}
		
		X509Certificate[] certs = findIssuerChain(chain,validityDate);
        
        // Pairs are checked from the anchor end down. Example: for [leaf, ca, root], i = 1 checks
        // ca against root, then i = 0 checks leaf against ca.
        for (int i = certs.length - 2; i >= 0; i--) {
            X509Certificate issuer = certs[i+1];
            X509Certificate cert = certs[i];
            try {
                cert.checkValidity(validityDate);    
            } catch (CertificateExpiredException cee) {
                throw new ValidatorException(ValidatorException.CERT_EXPIRED, cert);
            } catch (CertificateNotYetValidException cnyve) {
                throw new ValidatorException(ValidatorException.CERT_NOT_YET_VALID, cert);
            }
            if (!cert.getIssuerX500Principal().equals(
                    issuer.getSubjectX500Principal())) {
                throw new ValidatorException(ValidatorException.NAME_CHAINING,
                        cert);
            }
            try {
                cert.verify(issuer.getPublicKey());
            } catch (GeneralSecurityException gse) {
                throw new ValidatorException(ValidatorException.SIGNATURE_ERROR, cert, gse);
            }
            // Index 0 is the end-entity certificate and skips the CA checks; each certificate at i
            // >= 1 passes its index, which checkBasicConstraints reads as the number of
            // certificates below it.
            if (i != 0) {
                checkCriticalExtensions(cert, i);
            }
        }
        
        // The anchor is either a chain certificate equal to a trusted one or an appended trusted
        // issuer; only its dates and extensions are checked, not its signature.
        X509Certificate trustedCert = certs[certs.length - 1];
        
        try {
            trustedCert.checkValidity(validityDate);
        } catch (CertificateExpiredException cee) {
            throw new ValidatorException(ValidatorException.CERT_EXPIRED,trustedCert);
        } catch (CertificateNotYetValidException cnyve) {
            throw new ValidatorException(ValidatorException.CERT_NOT_YET_VALID,trustedCert);
        }
        
        // A one-element chain means the first certificate is itself trusted, so no CA checks
        // apply; a non-v3 anchor is also exempt. For [leaf, ca, root] with a v3 root, root is
        // checked at position 2.
        if (certs.length - 1 != 0 && trustedCert.getVersion() == 3) {
            checkCriticalExtensions(trustedCert, certs.length - 1);
        }
        
		return certs;
	}
	
	private void checkCriticalExtensions(X509Certificate cert, int position) throws CertificateException {
		// getCriticalExtensionOIDs returns null when there are no extensions; the empty set lets
		// the later remove calls run unchanged.
		Set criticalExtOids = cert.getCriticalExtensionOIDs();
        if (criticalExtOids == null) {
            criticalExtOids = Collections.EMPTY_SET;
        }
        checkBasicConstraints(cert, criticalExtOids, position);
        checkKeyUsage(cert, criticalExtOids);
        checkNetscapeCertType(cert, criticalExtOids);
        
	}
	
	private void checkNetscapeCertType(X509Certificate cert, Set criticalExtOids) throws CertificateException {
		// The inherited variant picks the rule: strings[7] skips the check, strings[6] or
		// strings[5] require primaryCertType, strings[3] or strings[2] require secondaryCertType,
		// and any other value fails with strings[0] plus the variant.
		if (variant.equals(strings[7])) 
        {
            return;
        }
		if (variant.equals(strings[6]) || variant.equals(strings[5])) 
        {
            // hasCertType is true when the extension is absent, so only a certificate that carries
            // it without the wanted bit fails.
            if (hasCertType(cert, primaryCertType) == false) 
            {
                throw new ValidatorException(strings[4], ValidatorException.CA_EXTENSIONS, cert);
            }
            criticalExtOids.remove(netscapeCertTypeOid);
            
            
        }else 
        {
        	
        	if (variant.equals(strings[3]) || variant.equals(strings[2])) 
        	{
                if (hasCertType(cert, secondaryCertType) == false) 
                {
                    throw new ValidatorException(strings[1], ValidatorException.CA_EXTENSIONS, cert);
                }
                criticalExtOids.remove(netscapeCertTypeOid);
                
            } else 
            {
                throw new CertificateException(strings[0] + variant);
            }
        	
        
        }
		
        
	}
	
	/**
	 * Reports whether certType is set in the Netscape cert type extension: a certificate without
	 * the extension counts as having every type, and one whose extension cannot be parsed counts
	 * as having none.
	 */
	static boolean hasCertType(X509Certificate cert, String certType) {
		NetscapeCertTypeExtension ext;
        try {
            if (cert instanceof X509CertImpl) {
                X509CertImpl impl = (X509CertImpl)cert;
                
                // X509CertImpl already holds parsed extensions keyed by ObjectIdentifier, so no
                // re-parsing is needed.
                ext = (NetscapeCertTypeExtension)impl.getExtension(netscapeCertTypeId);
                if (ext == null) {
					return true;
				}	
               
            }
            else {
                // getExtensionValue returns the value wrapped in a DER OCTET STRING; one layer is
                // unwrapped and the inner BIT STRING becomes the bytes the extension constructor
                // takes.
                byte[] extVal = cert.getExtensionValue(netscapeCertTypeOid);
                if (extVal == null) {
					return true;
				}	
                DerInputStream in = new DerInputStream(extVal);
                byte[] encoded = in.getOctetString();
                encoded = new DerValue(encoded).getUnalignedBitString().toByteArray();
                ext = new NetscapeCertTypeExtension(encoded);
            }
            return (Boolean)ext.get(certType);
        }
        catch (IOException e) {
            return false;
        }
		
	}
	
	/**
	 * getBasicConstraints gives -1 for a non-CA and otherwise the path length, or
	 * Integer.MAX_VALUE when unlimited. position - 1 counts the intermediate CAs below: a root at
	 * position 2 with path length 0 gives 1 > 0 and fails.
	 */
	private void checkBasicConstraints(X509Certificate cert, Set criticalExtOids, int position) throws CertificateException {
		criticalExtOids.remove(basicConstraintsOid);
        int maxPathLen = cert.getBasicConstraints();
        if (maxPathLen < 0) {
            throw new ValidatorException(strings[12], ValidatorException.CA_EXTENSIONS, cert);
        }
        if (position - 1 > maxPathLen) {
            throw new ValidatorException(strings[11], ValidatorException.CA_EXTENSIONS, cert);
        }
        
	}
	
	private void checkKeyUsage(X509Certificate cert, Set criticalExtOids) throws CertificateException {
		criticalExtOids.remove(keyUsageOid);
        criticalExtOids.remove(otherKeyUsageOid);
        
        // A null result means no key usage extension and passes; otherwise bit 5, keyCertSign,
        // must exist and be set, so an array shorter than six entries fails.
        boolean[] keyUsage = cert.getKeyUsage();
        if (keyUsage != null && ((keyUsage.length < 6) || !keyUsage[5])) {
            throw new ValidatorException(strings[8], ValidatorException.CA_EXTENSIONS, cert);
        }
        
	}
	
	/**
	 * Returns the chain to validate, ending in a trust anchor, or throws NO_TRUST_ANCHOR; the date
	 * only filters candidate issuers.
	 */
	private X509Certificate[] findIssuerChain(X509Certificate[] chain, Date date) throws CertificateException {
		
		List certsList = new ArrayList(chain.length);
		
		// Scanning from index 0 makes the anchor nearest the first certificate win. Example: if
		// chain[1] is trusted in a four-element chain, the result is chain[0] and chain[1].
		for(int i = 0;i< chain.length;i++)
		{
			X509Certificate trustedCert = findTrustedCertificate(chain[i]);
			if(trustedCert != null)
			{
				if (debug != null && Debug.isOn(strings[13])) {
                    System.out.println(strings[17]);
                    System.out.println(trustedCert);
                }
				return Arrays.copyOf(chain, i + 1);
			}
		}
		
		// No chain certificate is trusted, so the whole chain is kept and only an issuer for its
		// last element can complete it.
		for(int i = 0;i< chain.length;i++)
		{
			certsList.add(chain[i]);
			if (debug != null && Debug.isOn(strings[13])) 
			{
                System.out.println(strings[14] + chain[i].toString());
            }
		}
		
		X509Certificate lastCert = chain[chain.length - 1];
		X500Principal lastCertSubject = lastCert.getSubjectX500Principal();
        X500Principal lastCertIssuer = lastCert.getIssuerX500Principal();
        // A self-issued last certificate that is not itself trusted has no issuer to look up and
        // falls through to the failure.
        if ( ! lastCertSubject.equals(lastCertIssuer)) {
            List issuerCerts = (List)this.certsBySubject.get(lastCertIssuer);
            if (issuerCerts != null) {
                Iterator iss = issuerCerts.iterator();
                while (iss.hasNext()) { 
                    X509Certificate issuer = (X509Certificate)iss.next();
                    
                    try {
                        // The first trusted certificate for that issuer name that is within its
                        // dates and verifies the signature ends the search; candidates failing
                        // either test are skipped with only debug output.
                        issuer.checkValidity(date);
                        lastCert.verify(issuer.getPublicKey());
                        certsList.add(issuer);
                        if (debug != null && Debug.isOn(strings[13])) 
                        {
                            System.out.println(strings[17]);
                            System.out.println(issuer);
                        }
                        return (X509Certificate[])certsList.toArray(EMPTY_CHAIN);
                    }
                    catch (CertificateExpiredException cee) {
                        if (debug != null && Debug.isOn(strings[13])) {
                            System.out.println(strings[18]);
                            System.out.println(issuer);
                        }
                    }
                    catch (CertificateNotYetValidException cnyve) {
                        if (debug != null && Debug.isOn(strings[13])) {
                            System.out.println(strings[15]);
                            System.out.println(issuer);
                        }
                    }
                    catch (GeneralSecurityException gse)  {
                        if (debug != null && Debug.isOn(strings[13])) {
                            System.out.println(strings[19]);
                            System.out.println(issuer);
                        }
                    }
                }
            }
        }
        if (debug != null && Debug.isOn(strings[13])) {
            System.out.println(strings[16]);
        }
        // Reached when no chain certificate is trusted and no trusted issuer of the last one
        // passes both tests.
        throw new ValidatorException(ValidatorException.NO_TRUST_ANCHOR);
		
	}
	
	/**
	 * Searches only the bucket for the certificate's subject and matches by equals, so a trusted
	 * certificate with the same name but a different encoding is no match.
	 */
	private X509Certificate findTrustedCertificate(X509Certificate cert) {
		X500Principal certificateSubject = cert.getSubjectX500Principal();
		
		List subjectCerts = (List) this.certsBySubject.get(certificateSubject);
		
		if (subjectCerts == null) {
		    return null;
		}
		
		Iterator it = subjectCerts.iterator();
		while (it.hasNext()) 
		   
		{
			X509Certificate trustedCert = (X509Certificate) it.next();
			if(trustedCert.equals(cert))
			{
				return cert;
			}
		}
		return null;
	}
	
	// second stage of the string decoding: XORs every character with a rotating key
	private static String xorToString(char[] chars) 
    {
        // Example: the character at index 7 uses key 7 % 5 = 2, that is 100; interning makes equal
        // results share one instance.
        final int length = chars.length;
        int i = 0;
        while (i < length) {
            int xor;
            switch (i % 5) {
                case 0:  xor = 12; break;
                case 1:  xor = 23;  break;
                case 2:  xor = 100;  break;
                case 3:  xor = 99;   break;
                default: xor = 92;   break;
            }
            chars[i] ^= xor;
            ++i;
        }
        return new String(chars).intern();
    }
    
    // first stage of the string decoding: single characters get an extra XOR
    private static char[] toXorChars(final String value) 
    {
        final char[] array = value.toCharArray();
        // Only a one-character input gets the extra XOR before the rotating key; longer inputs
        // pass through unchanged.
        if (array.length == 1) {
            array[0] ^= 0x5c;
        }
        return array;
    }

    static final String additionalOid = xorToString(toXorChars(""));
    /**
     * These OID strings are compared with entries of getCriticalExtensionOIDs, which are
     * dotted-decimal strings.
     */
    static final String basicConstraintsOid = xorToString(toXorChars(""));
    private static final String primaryCertType = xorToString(toXorChars(""));
    static final String netscapeCertTypeOid = xorToString(toXorChars(""));
    static final String keyUsageOid = xorToString(toXorChars(""));
    static final String otherKeyUsageOid = xorToString(toXorChars(""));
    private static final String secondaryCertType = xorToString(toXorChars(""));
    
    /**
     * Looked up by index: 0 to 7 for the cert type rule, 8 for key usage, 9 and 10 for the empty
     * chain and the constructor, 11 and 12 for basic constraints, 13 to 19 for debug output.
     */
    private static String[] strings = { xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")) };
    
    /**
     * The ObjectIdentifier form is used with X509CertImpl.getExtension, while netscapeCertTypeOid
     * serves the string-based lookups.
     */
    static final ObjectIdentifier netscapeCertTypeId = NetscapeCertTypeExtension.NetscapeCertType_Id;
    /**
     * Each debug print checks this for null and then Debug.isOn(strings[13]) before writing to
     * System.out.
     */
    private static final Debug debug = Debug.getInstance(xorToString(toXorChars("")));
}
