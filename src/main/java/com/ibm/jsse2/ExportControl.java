/*
 * Guards SSL socket factories, server socket factories and engines against offering any cipher
 * suite outside a fixed allowed set. Each checkCipherSuites overload fetches the supported suite
 * names and hands them to isExportAllowed, which compares each upper-cased name with exportSuites
 * and makes the caller throw on refusal. Verdicts are stored in suiteCache keyed by the suite
 * list, so a repeated list skips the scan. All text the class uses (set entries, log fragments,
 * the debug option and exception messages) is produced at class load by passing literals through
 * decryptChars and then decryptString.
 */
package com.ibm.jsse2;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class ExportControl {
	/**
	 * Prints to standard output only when a Debug instance was obtained and it reports the option
	 * held in strings[0] as on. Callers still build the message string either way.
	 */
	private static void log(String s) {
		if ((debug != null) && (Debug.isOn(strings[0]))) {
			System.out.println(s);
		}
	}

	// Every suite must be in the export list; results are cached per suite list.
	private static final boolean isExportAllowed(String[] suites) {
		// Starts true and can only flip to false, so one unlisted suite refuses the whole list.
		boolean allowed = true;
		log(strings[6]);
		// A null or empty list is accepted without reading or writing the cache.
		if ((suites == null) || (suites.length == 0)) {
			allowed = true;
		} else {
			// The list's equals and hashCode follow its elements in order, so the same suites in
			// another order form a separate cache key.
			List<String> suiteList = Arrays.asList(suites);
			Boolean cached = suiteCache.get(suiteList);
			if (cached == null) {
				log(strings[2]);
				// The loop does not stop at the first failure, so every unlisted suite gets its
				// own log line. A null element would throw NullPointerException from toUpperCase.
				for (int i = 0; i < suites.length; i++) {
					// Only the candidate is upper-cased, so a set entry can match only if it is
					// itself upper case. A mixed-case candidate still matches an upper-case entry.
					if (!exportSuites.contains(suites[i].toUpperCase())) {
						log(strings[7] + suites[i]);
						allowed = false;
					}
				}
				synchronized (ExportControl.class) {
					// Two threads that miss together may both scan and both store. The verdict for
					// a given list is always the same, so the second put stores the value the
					// first one did.
					suiteCache.put(suiteList, Boolean.valueOf(allowed));
				}
				// The strings[4] fragment is added only to refusal messages, on both the
				// fresh-scan and cached paths.
				String suffix = allowed ? "" : strings[4];
				log(strings[3] + suffix + strings[8]);
			} else {
				allowed = cached.booleanValue();
				log(strings[5] + (!allowed ? strings[4] : "") + strings[9]);
			}
		}
		return allowed;
	}

	/**
	 * Throws an unchecked RuntimeException carrying strings[11] when any supported suite is
	 * refused.
	 */
	public static final void checkCipherSuites(SSLSocketFactory factory) {
		if (!isExportAllowed(factory.getSupportedCipherSuites())) {
			throw new RuntimeException(strings[11]);
		}
	}

	/**
	 * Same check for server factories, but the exception carries strings[1].
	 */
	public static final void checkCipherSuites(SSLServerSocketFactory factory) {
		if (!isExportAllowed(factory.getSupportedCipherSuites())) {
			throw new RuntimeException(strings[1]);
		}
	}

	/**
	 * Same check for engines, with strings[10] as the exception message.
	 */
	public static final void checkCipherSuites(SSLEngine engine) {
		if (!isExportAllowed(engine.getSupportedCipherSuites())) {
			throw new RuntimeException(strings[10]);
		}
	}

	// Single-character strings get an extra XOR on their only character.
	private static char[] decryptChars(String s) {
		char[] chars = s.toCharArray();
		// Empty strings and strings of two or more characters come back unchanged. With
		// decryptString's index-0 key 0x35, a lone character ends up XORed with 0x6A ^ 0x35 =
		// 0x5F.
		if (chars.length < 2) {
			if (chars.length == 0) {
				return chars;
			}
			chars[0] = (char) (chars[0] ^ 0x6A);
			return chars;
		}
		return chars;
	}

	// XORs each character with a five-value repeating key.
	private static String decryptString(char[] chars) {
		int length = chars.length;
		// The key depends on position modulo 5. Index 0 uses 0x35, index 6 gives 6 % 5 = 1 and so
		// 0x4E, and index 9 gives 4 and falls to the default 0x6A. Because XOR with a fixed key
		// undoes itself, running the pass twice restores the input.
		for (int i = 0; i < length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 0x35;
					break;
				case 1:
					key = 0x4E;
					break;
				case 2:
					key = 0x30;
					break;
				case 3:
					key = 0x4;
					break;
				default:
					key = 0x6A;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// The array is changed in place before it is wrapped. Interning makes equal results share
		// a single String instance.
		return new String(chars).intern();
	}

	/**
	 * Static fields are set in textual order, so this and exportSuites exist before strings. log
	 * checks this field for null before calling Debug.
	 */
	private static final Debug debug = Debug.getInstance(decryptString(decryptChars("")));
	/**
	 * A raw set of allowed suite names, filled once at class load and only read with contains
	 * afterwards.
	 */
	private static final HashSet exportSuites = new HashSet(
			Arrays.asList(new String[]{decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars("")), decryptString(decryptChars("")),
					decryptString(decryptChars(""))}));
	/**
	 * Indexes 1, 10 and 11 are exception messages and 0 is the debug option. The rest are log
	 * fragments that isExportAllowed joins.
	 */
	private static String[] strings = {
			decryptString(decryptChars("")), decryptString(decryptChars("")),
			decryptString(decryptChars("")), decryptString(decryptChars("")),
			decryptString(decryptChars("")), decryptString(decryptChars("")),
			decryptString(decryptChars("")), decryptString(decryptChars("")),
			decryptString(decryptChars("")), decryptString(decryptChars("")),
			decryptString(decryptChars("")), decryptString(decryptChars(""))};
	/**
	 * Maps a suite list to its allow verdict. Entries are never removed, so each distinct list
	 * seen stays for the life of the class.
	 */
	private static Hashtable<List<String>, Boolean> suiteCache = new Hashtable<>(5);

}
