package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("all")
final class CipherSuite implements Comparable, CipherConstants {
	
    private static final boolean fipsRestricted;
	
	static final class KeyExchange {
		final String name;
		final boolean allowed;
		KeyExchange(String name, boolean allowed) {
			this.name = name;
			this.allowed = allowed;
		}
		public String toString() {
			return name;
		}
	}
	
	static final class MacAlg {
		final String name;
		final int length;
		final int blocksize;
		final int padding;
		MacAlg(String name, int length, int blocksize, int padding) {
			this.name = name;
			this.length = length;
			this.blocksize = blocksize;
			this.padding = padding;
		}
		HmacState newEngine(ProtocolVersion version, byte[] key) 
			throws NoSuchAlgorithmException {
			return new HmacState(this, version, key);
		}
		public String toString() {
			return name;
		}
	}
	
	static final class BulkCipher {
		final String name;
		final boolean allowed;
		final int keySize;
		final int expandedKeySize;
		final int ivSize;
		final boolean exportable;
		
		BulkCipher(String algorithm, int keySize, int expandedKeySize, 
			int ivSize, boolean allowed) {
			this.name = algorithm;
			this.keySize = keySize;
			this.ivSize = ivSize;
			this.allowed = allowed;
			this.expandedKeySize = expandedKeySize;
			this.exportable = true;
		}
		BulkCipher(String algorithm, int keySize, int ivSize, 
			boolean allowed) {
			this.name = algorithm;
			this.keySize = keySize;
			this.ivSize = ivSize;
			this.allowed = allowed;
			this.expandedKeySize = keySize;
			this.exportable = false;
		}
		
		CipherWrapper createCipher(ProtocolVersion version, byte[] key, byte[] iv, 
			boolean encryption) throws NoSuchAlgorithmException {
			return CipherWrapper.create(version, this, key, iv, encryption);
		}
	
		boolean isSupported() {
			if (!allowed) {
				return false;
			}
			if (this == CipherConstants.CIPHER_AES_256) {
				return probe(this);
			}
			return true;
		}
	
		public String toString() {
			return name;
		}
		
		private static final Map checkedCache;
		private static String probeText;
		
		static synchronized void clearCache() {
		}
		
		// checks once per cipher whether it can actually be instantiated
		private static synchronized boolean probe(BulkCipher cipher) {
			Boolean supported = (Boolean)checkedCache.get(cipher);
			if (supported == null) {
				CipherWrapper testCipher = null;
				try {
					byte[] key = new byte[cipher.expandedKeySize];
					byte[] iv = new byte[cipher.ivSize];
					testCipher = cipher.createCipher(ProtocolVersion.DEFAULT, key, iv, true);
					supported = Boolean.TRUE;
				} catch (NoSuchAlgorithmException e) {
					supported = Boolean.FALSE;
				}
				checkedCache.put(cipher, supported);
				if (testCipher != null) {
					testCipher.doFinal(probeText.getBytes());
				}
			}
			return supported.booleanValue();
		}
		
		static {
			// string deobfuscation
			char[] chars = "".toCharArray();
			for (int i = 0, n = chars.length; i < n; i++) {
				int mask;
				switch(i%5) {
				case 0: mask = ','; break;
				case 1: mask = 't'; break;
				case 2: mask = '\u0012'; break;
				case 3: mask = '\u0001'; break;
				default: mask = 'U';
				}
				chars[i] = (char)(chars[i] ^ mask);
			}
			probeText = new String(chars).intern();
			checkedCache = new HashMap(8);
		}
	
	}
	
	static final int VERSION_ONE = 1;
	
	static final int LIMIT = 300;
	
	static final boolean DISABLED = false;
	
	private static final Map byId = new HashMap();
	private static final Map byName = new HashMap();
	
	final String name;
	
	final int id;
	
	final int priority;
	
	final KeyExchange keyExchange;
	
	final BulkCipher bulkCipher;
	
	final MacAlg macAlgorithm;
	
	final boolean exportable;

	final boolean usable;
	
	static final CipherSuite NULL_SUITE;
	
	static final CipherSuite EMPTY_RENEGOTIATION_SUITE;
	
	private static String[] strings = new String[] {
		xorString(xorChars("")), xorString(xorChars("")),
		xorString(xorChars("")), xorString(xorChars("")),
		xorString(xorChars("")),
		xorString(xorChars("")), xorString(xorChars("")),
		xorString(xorChars("")),
		xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
		xorString(xorChars(""))
	};
	
	static {
		fipsRestricted = FipsSupport.isFipsMode();
		
		register(xorString(xorChars("")), 0, 1, KX_NULL, CIPHER_NULL, false, false);
		register(xorString(xorChars("")), 255, 2, KX_NULL, CIPHER_NULL, false, false);
		register(xorString(xorChars("")), 4, 950, KX_RSA, CIPHER_RC4_128, true, false);
		register(xorString(xorChars("")), 5, 940, KX_RSA, CIPHER_RC4_128, true, false);
		register(xorString(xorChars("")), 47, 830, KX_RSA, CIPHER_AES_128, true, true);
		register(xorString(xorChars("")), 53, 828, KX_RSA, CIPHER_AES_256, true, true);
		register(xorString(xorChars("")), 51, 825, KX_DHE_RSA, CIPHER_AES_128, true, true);
		register(xorString(xorChars("")), 57, 823, KX_DHE_RSA, CIPHER_AES_256, true, true);
		register(xorString(xorChars("")), 50, 820, KX_DHE_DSS, CIPHER_AES_128, true, true);
		register(xorString(xorChars("")), 56, 818, KX_DHE_DSS, CIPHER_AES_256, true, true);
		register(xorString(xorChars("")), 10, 650, KX_RSA, CIPHER_3DES, true, true);
		register(xorString(xorChars("")), 65279, 645, KX_RSA, CIPHER_3DES, true, true);
		register(xorString(xorChars("")), 22, 640, KX_DHE_RSA, CIPHER_3DES, true, true);
		register(xorString(xorChars("")), 19, 630, KX_DHE_DSS, CIPHER_3DES, true, true);
		register(xorString(xorChars("")), 102, 600, KX_DHE_DSS, CIPHER_RC4_128, true, false);
		register(xorString(xorChars("")), 9, 550, KX_RSA, CIPHER_DES, true, false);
		register(xorString(xorChars("")), 65278, 545, KX_RSA, CIPHER_DES, true, false);
		register(xorString(xorChars("")), 21, 540, KX_DHE_RSA, CIPHER_DES, true, false);
		register(xorString(xorChars("")), 18, 530, KX_DHE_DSS, CIPHER_DES, true, false);
		register(xorString(xorChars("")), 3, 350, KX_RSA_EXPORT, CIPHER_RC4_40, true, false);
		register(xorString(xorChars("")), 8, 340, KX_RSA_EXPORT, CIPHER_DES40, true, false);
		register(xorString(xorChars("")), 6, 337, KX_RSA_EXPORT, CIPHER_RC2_40, true, false);
		register(xorString(xorChars("")), 20, 335, KX_DHE_RSA, CIPHER_DES40, true, false);
		register(xorString(xorChars("")), 17, 330, KX_DHE_DSS, CIPHER_DES40, true, false);
		register(xorString(xorChars("")), 32, 100, KX_KRB5, CIPHER_RC4_128, true, false);
		register(xorString(xorChars("")), 36, 90, KX_KRB5, CIPHER_RC4_128, true, false);
		register(xorString(xorChars("")), 31, 80, KX_KRB5, CIPHER_3DES, true, false);
		register(xorString(xorChars("")), 35, 75, KX_KRB5, CIPHER_3DES, true, false);
		register(xorString(xorChars("")), 30, 70, KX_KRB5, CIPHER_DES, true, false);
		register(xorString(xorChars("")), 34, 65, KX_KRB5, CIPHER_DES, true, false);
		register(xorString(xorChars("")), 40, 60, KX_KRB5_EXPORT, CIPHER_RC4_40, true, false);
		register(xorString(xorChars("")), 43, 50, KX_KRB5_EXPORT, CIPHER_RC4_40, true, false);
		register(xorString(xorChars("")), 38, 40, KX_KRB5_EXPORT, CIPHER_DES40, true, false);
		register(xorString(xorChars("")), 41, 30, KX_KRB5_EXPORT, CIPHER_DES40, true, false);
		register(xorString(xorChars("")), 1, 250, KX_RSA, CIPHER_NULL, true, false);
		register(xorString(xorChars("")), 2, 240, KX_RSA, CIPHER_NULL, true, false);
		register(xorString(xorChars("")), 52, 190, KX_DH_ANON, CIPHER_AES_128, true, true);
		register(xorString(xorChars("")), 58, 185, KX_DH_ANON, CIPHER_AES_256, true, true);
		register(xorString(xorChars("")), 24, 182, KX_DH_ANON, CIPHER_RC4_128, true, false);
		register(xorString(xorChars("")), 27, 180, KX_DH_ANON, CIPHER_3DES, true, true);
		register(xorString(xorChars("")), 26, 150, KX_DH_ANON, CIPHER_DES, true, false);
		register(xorString(xorChars("")), 23, 130, KX_DH_ANON, CIPHER_RC4_40, true, false);
		register(xorString(xorChars("")), 25, 120, KX_DH_ANON, CIPHER_DES40, true, false);
		
		registerId(xorString(xorChars("")), 7);
		registerId(xorString(xorChars("")), 11);
		registerId(xorString(xorChars("")), 12);
		registerId(xorString(xorChars("")), 13);
		registerId(xorString(xorChars("")), 14);
		registerId(xorString(xorChars("")), 15);
		registerId(xorString(xorChars("")), 16);
		registerId(xorString(xorChars("")), 28);
		registerId(xorString(xorChars("")), 29);
		registerId(xorString(xorChars("")), 98);
		registerId(xorString(xorChars("")), 99);
		registerId(xorString(xorChars("")), 100);
		registerId(xorString(xorChars("")), 101);
		registerId(xorString(xorChars("")), 65504);
		registerId(xorString(xorChars("")), 65505);
		registerId(xorString(xorChars("")), 33);
		registerId(xorString(xorChars("")), 37);
		registerId(xorString(xorChars("")), 39);
		registerId(xorString(xorChars("")), 42);
		
		NULL_SUITE = CipherSuite.valueOf(0, 0);
		EMPTY_RENEGOTIATION_SUITE = CipherSuite.valueOf(0, 255);
	}
	
	private CipherSuite(String name, int id, int priority,
						KeyExchange keyExchange, BulkCipher bulkCipher,
						boolean enabled, boolean fipsApproved) {
		this.name = name;
		this.id = id;
		this.priority = priority;
		this.keyExchange = keyExchange;
		this.bulkCipher = bulkCipher;
		this.exportable = bulkCipher.exportable;
		if (name.endsWith(strings[10])) {
			this.macAlgorithm = MAC_MD5;
		} else if (name.endsWith(strings[8])) {
			this.macAlgorithm = MAC_SHA;			
		} else if (name.endsWith(strings[11])) {
			this.macAlgorithm = MAC_NULL;
		} else if (name.endsWith(strings[9])) {
			this.macAlgorithm = MAC_NULL;
		} else {
			throw new IllegalArgumentException(strings[7] + name);
		}
		
		boolean usable = enabled;
		usable &= keyExchange.allowed;
		usable &= bulkCipher.allowed;
		
        if (fipsRestricted) {
            usable &= fipsApproved;
        }
		
		this.usable = usable;
	}
	
	// create a pseudo ciphersuite
	private CipherSuite(String name, int id) {
		this.name = name;
		this.id = id;
		this.usable = false;
		this.priority = 0;
		this.keyExchange = null;
		this.bulkCipher = null;
		this.macAlgorithm = null;
		this.exportable = false;
	}
	
	boolean isUsable() {
		return usable && bulkCipher.isSupported();
	}
	
	boolean isAllowed(ProtocolVersion version) {
		if (version.version >= ProtocolVersion.TLS10.version) {
			return true;
		} else {
			return (bulkCipher != CIPHER_AES_128) 
				&& (bulkCipher != CIPHER_AES_256);
		}
	}
	
	public int compareTo(Object o) {
		CipherSuite other = (CipherSuite)o;
		return other.priority - this.priority;
	}
	
	public String toString() {
		return name;
	}

	static CipherSuite forName(String name) {
		if (name == null) {
			throw new IllegalArgumentException(strings[2]);
		}
		if (name.startsWith(strings[0])) {
			name = strings[3] + name.substring(3); 
		}
		CipherSuite suite = (CipherSuite) byName.get(name);
		if ((suite != null) && suite.usable) {
			return suite;
		}
		throw new IllegalArgumentException(strings[1] + name + (FipsSupport.isFipsMode() ? strings[4] : ""));
	}

	static CipherSuite valueOf(int one, int two) {
		one &= 0xff;
		two &= 0xff;
	
		int id = (one << 8) | two;
		CipherSuite suite = (CipherSuite) byId.get(new Integer(id));
		if (suite == null) {
			String oneStr = Integer.toString(one, 16);
			String twoStr = Integer.toString(two, 16);
			suite = new CipherSuite(strings[13] + oneStr + 
				strings[12] + twoStr, id);
		}
		return suite;
	}

	static Collection values() {
		return byName.values();
	}
	
	private static void register(String name, int id, int priority, 
		KeyExchange keyExchange, BulkCipher bulkCipher, 
		boolean enabled, boolean fipsApproved) {
		
		CipherSuite suite = new CipherSuite(name, id, priority, keyExchange, 
				bulkCipher, enabled, fipsApproved);
		if (byId.put(new Integer(id), suite) != null) {
			throw new RuntimeException(strings[6] + id + strings[5] + name);
		}
		if (suite.usable && (byName.put(name, suite) != null)) {
			throw new RuntimeException(strings[6] + id + strings[5] + name);
		}
	}

	private static void registerId(String name, int id) {
		CipherSuite suite = new CipherSuite(name, id);
		if (byId.put(new Integer(id), suite) != null) {
			throw new RuntimeException(strings[6] + id + strings[5] + name);
		}
	}

	// string deobfuscation, first step: only single-character strings are changed
	private static char[] xorChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x6b;
		}
		return chars;
	}

	private static String xorString(char[] chars) {
		for (int i = 0, n = chars.length; i < n; i++) {
			int mask;
			switch(i%5) {
			case 0: mask = 'X'; break;
			case 1: mask = '('; break;
			case 2: mask = '9'; break;
			case 3: mask = '\u000e'; break;
			default: mask = 'k';
			}
			chars[i] = (char)(chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

}
