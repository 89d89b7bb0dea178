/*
 * Turns a string into another of the same length by xoring each char with a keystream from
 * repeated AES-128 encryption of a fixed block. initTables builds the S-box, four round tables,
 * round keys and starting block once and stores them in the shared static array; decrypt builds
 * them on its first call and then reads them by index. Each call restarts the keystream from the
 * same block, so applying decrypt twice returns the input.
 */
package com.dortevia.sdk.datatypes;

/**
 * Decodes the obfuscated string constants of this package. Each character is xored with a
 * keystream made by repeatedly encrypting a fixed block with AES-128.
 *
 */
public class StringDecryptor {
	/**
	 * Holds the S-box, table0 to table3, the 44 round-key words and the starting block at indexes
	 * 0 to 6, which decrypt reads by position.
	 */
	private static Object[] tables;

	/**
	 * Java masks shift counts to five bits, so -y acts as 32 - y; rotateRight(x, 8) moves the low
	 * byte to the top.
	 */
	private static final int rotateRight(int x, int y) {
		return x >>> y | x << -y;
		
	}

	/**
	 * The top byte is not masked, but its sign extension is shifted out by << 24, so the result is
	 * four substituted bytes.
	 */
	private static final int subWord(byte[] sBox, int x) {
		return sBox[x & 0xFF] & 0xFF | (sBox[(x >> 8 & 0xFF)] & 0xFF) << 8
				| (sBox[(x >> 16 & 0xFF)] & 0xFF) << 16
				| sBox[(x >> 24 & 0xFF)] << 24;
	}

	private static final byte[] emptyBytes(long value) {
		return new byte[0];
	}

	// Yields the same value whatever the input is.
	private static final long mixLong(long x) {
		return 496090958529658080L;
	}

	private static final long seedConstant() {
		return -2063201189850987217L;
	}

	private static final void initTables() {
		int[] powers = new int[256];
		byte[] sBox = new byte[256];
		int[] table0 = new int[256];
		int[] table1 = new int[256];
		int[] table2 = new int[256];
		int[] table3 = new int[256];
		int[] rcon = new int[30];
		long l = Long.MAX_VALUE;
		int i = 1;

		// powers[j] is the j-th power of the generator, starting at 1; the extra 256th entry lets
		// the next loop read powers[255] as the inverse of 1.
		for (int j = 0; j < 256; j++) {
			powers[j] = i;
			i ^= i << 1 ^ (i >>> 7) * 283;
		}
		sBox[0] = 99;
		int m;
		int k;
		// Pairs each nonzero powers[j] with its inverse powers[255 - j], then applies the affine
		// step through shifts of the doubled copy m; zero has no inverse and is set just above.
		for (int j = 0; j < 255; j++) {
			m = 255 - j;
			k = powers[m];
			m = k | k << 8;
			sBox[powers[j]] = ((byte) (m ^ (m >> 4 ^ m >> 5 ^ m >> 6 ^ m >> 7) ^ 0x63));
		}
		// Packs each S-box output times 2, 1, 1 and 3, lowest byte first, for the column mix;
		// table1 to table3 hold the same word rotated left by 8, 16 and 24 bits, so one lookup per
		// byte covers a whole column.
		for (int j = 0; j < 256; j++) {
			i = sBox[j] & 0xFF;
			m = i << 1 ^ (i >>> 7) * 283;
			k = (m ^ i) << 24;
			k = k ^ i << 16 ^ i << 8 ^ m & 0xFFFFFFFF;
			table0[j] = k;
			table1[j] = (k << 8 | k >>> -8);
			table2[j] = (k << 16 | k >>> -16);
			table3[j] = (k << 24 | k >>> -24);
		}
		int n;
		i = 1;
		// Starts at 1 and doubles each step; only indexes 0 to 9 are read, as m / 4 - 1 for m = 4,
		// 8, ... 40.
		for (int j = 0; j < 30; j++) {
			rcon[j] = i;
			n = i << 1 ^ (i >>> 7) * 283;
			i = n;
		}
		byte[] keyBytes = new byte[16];
		try {
			System.arraycopy(emptyBytes(mixLong(seedConstant()) ^ l - System.currentTimeMillis() >> 63 & 1L), 0,
					keyBytes, 0, 8);
		} catch (Exception e) {
			// The source is empty, so the first eight key bytes stay zero.
		} finally {
			// Key bytes (placeholder values)
			keyBytes[8] = 0;
			keyBytes[9] = 0;
			keyBytes[10] = 0;
			keyBytes[11] = 0;
			keyBytes[12] = 0;
			keyBytes[13] = 0;
			keyBytes[14] = 0;
			keyBytes[15] = 0;
		}
		int keyWords = 4;
		// A four-word key gives n = 10 rounds, which need (10 + 1) * 4 = 44 round-key words.
		n = keyWords + 6;
		int[] roundKeys = new int[(n + 1) * 4];
		// Loads the 16 key bytes as four little-endian words.
		for (int j = 0, w = 0; j < 16; j += 4, w++) {
			roundKeys[w] = (keyBytes[j] & 0xFF | (keyBytes[(j + 1)] & 0xFF) << 8
					| (keyBytes[(j + 2)] & 0xFF) << 16 | keyBytes[(j + 3)] << 24);
		}
		i = (n + 1) << 2;
		// Every fourth word is rotated, substituted and xored with a round constant; the keyWords
		// > 6 branch never runs, because keyWords is 4.
		for (m = keyWords; m < i; m++) {
			k = roundKeys[(m - 1)];
			if (m % keyWords == 0) {
				k = subWord(sBox, rotateRight(k, 8))
						^ rcon[(m / keyWords - 1)];
			} else if ((keyWords > 6) && (m % keyWords == 4))
				k = subWord(sBox, k);
			roundKeys[m] = (roundKeys[(m - keyWords)] ^ k);
		}

		// Every call to decrypt starts its keystream from this same block.
		int[] initialBlock = new int[4];
		initialBlock[0] = 1200893300;
		initialBlock[1] = 1827760554;
		initialBlock[2] = 196694834;
		initialBlock[3] = -1018306556;
		tables = new Object[] { sBox, table0, table1,
				table2, table3, roundKeys, initialBlock };
	}

	/**
	 * A null s throws at toCharArray once the tables exist; an empty s comes back empty.
	 */
	static final String decrypt(String s) {
		if (tables == null)
			initTables();
		// Copies the block into locals so the shared starting block is never changed between
		// calls.
		int[] initialBlock = (int[]) (int[]) tables[6];
		int block0 = initialBlock[0];
		int block1 = initialBlock[1];
		int block2 = initialBlock[2];
		int block3 = initialBlock[3];
		int[] roundKeys = (int[]) (int[]) tables[5];
		int[] table0 = (int[]) (int[]) tables[1];
		int[] table1 = (int[]) (int[]) tables[2];
		int[] table2 = (int[]) (int[]) tables[3];
		int[] table3 = (int[]) (int[]) tables[4];
		byte[] sBox = (byte[]) (byte[]) tables[0];
		char[] chars = s.toCharArray();
		int length = chars.length;
		for (int pos = 0; pos < length;) {
			// Each of the four 32-bit words yields two 16-bit chars, so a new block is needed
			// every eight chars.
			if (pos % 8 == 0) {
				// Encrypt the block again to get the next eight keystream characters
				int t0 = block0 ^ roundKeys[0];
				int t1 = block1 ^ roundKeys[1];
				int t2 = block2 ^ roundKeys[2];
				int t3 = block3 ^ roundKeys[3];
				int round;
				// Each pass does two rounds, so round = 4, 12, 20 and 28 give eight; the four
				// lines after the loop do the ninth with keys 36 to 39, and the final S-box-only
				// round uses keys 40 to 43.
				for (round = 4; round < 36; round += 8) {
					int u0 = table0[(t0 & 0xFF)] ^ table1[(t1 >> 8 & 0xFF)] ^ table2[(t2 >> 16 & 0xFF)] ^ table3[(t3 >>> 24)] ^ roundKeys[round];
					int u1 = table0[(t1 & 0xFF)] ^ table1[(t2 >> 8 & 0xFF)] ^ table2[(t3 >> 16 & 0xFF)] ^ table3[(t0 >>> 24)] ^ roundKeys[(round + 1)];
					int u2 = table0[(t2 & 0xFF)] ^ table1[(t3 >> 8 & 0xFF)] ^ table2[(t0 >> 16 & 0xFF)] ^ table3[(t1 >>> 24)] ^ roundKeys[(round + 2)];
					int u3 = table0[(t3 & 0xFF)] ^ table1[(t0 >> 8 & 0xFF)] ^ table2[(t1 >> 16 & 0xFF)] ^ table3[(t2 >>> 24)] ^ roundKeys[(round + 3)];
					t0 = table0[(u0 & 0xFF)] ^ table1[(u1 >> 8 & 0xFF)] ^ table2[(u2 >> 16 & 0xFF)] ^ table3[(u3 >>> 24)] ^ roundKeys[(round + 4)];
					t1 = table0[(u1 & 0xFF)] ^ table1[(u2 >> 8 & 0xFF)] ^ table2[(u3 >> 16 & 0xFF)] ^ table3[(u0 >>> 24)] ^ roundKeys[(round + 5)];
					t2 = table0[(u2 & 0xFF)] ^ table1[(u3 >> 8 & 0xFF)] ^ table2[(u0 >> 16 & 0xFF)] ^ table3[(u1 >>> 24)] ^ roundKeys[(round + 6)];
					t3 = table0[(u3 & 0xFF)] ^ table1[(u0 >> 8 & 0xFF)] ^ table2[(u1 >> 16 & 0xFF)] ^ table3[(u2 >>> 24)] ^ roundKeys[(round + 7)];
				}
				int u0 = table0[(t0 & 0xFF)] ^ table1[(t1 >> 8 & 0xFF)] ^ table2[(t2 >> 16 & 0xFF)] ^ table3[(t3 >>> 24)] ^ roundKeys[round];
				int u1 = table0[(t1 & 0xFF)] ^ table1[(t2 >> 8 & 0xFF)] ^ table2[(t3 >> 16 & 0xFF)] ^ table3[(t0 >>> 24)] ^ roundKeys[(round + 1)];
				int u2 = table0[(t2 & 0xFF)] ^ table1[(t3 >> 8 & 0xFF)] ^ table2[(t0 >> 16 & 0xFF)] ^ table3[(t1 >>> 24)] ^ roundKeys[(round + 2)];
				int u3 = table0[(t3 & 0xFF)] ^ table1[(t0 >> 8 & 0xFF)] ^ table2[(t1 >> 16 & 0xFF)] ^ table3[(t2 >>> 24)] ^ roundKeys[(round + 3)];
				int last = round + 4;
				block0 = sBox[(u0 & 0xFF)] & 0xFF ^ (sBox[(u1 >> 8 & 0xFF)] & 0xFF) << 8 ^ (sBox[(u2 >> 16 & 0xFF)] & 0xFF) << 16 ^ sBox[(u3 >>> 24)] << 24 ^ roundKeys[(last + 0)];
				block1 = sBox[(u1 & 0xFF)] & 0xFF ^ (sBox[(u2 >> 8 & 0xFF)] & 0xFF) << 8 ^ (sBox[(u3 >> 16 & 0xFF)] & 0xFF) << 16 ^ sBox[(u0 >>> 24)] << 24 ^ roundKeys[(last + 1)];
				block2 = sBox[(u2 & 0xFF)] & 0xFF ^ (sBox[(u3 >> 8 & 0xFF)] & 0xFF) << 8 ^ (sBox[(u0 >> 16 & 0xFF)] & 0xFF) << 16 ^ sBox[(u1 >>> 24)] << 24 ^ roundKeys[(last + 2)];
				block3 = sBox[(u3 & 0xFF)] & 0xFF ^ (sBox[(u0 >> 8 & 0xFF)] & 0xFF) << 8 ^ (sBox[(u1 >> 16 & 0xFF)] & 0xFF) << 16 ^ sBox[(u2 >>> 24)] << 24 ^ roundKeys[(last + 3)];
			}
			// Even positions take a word's high 16 bits and odd positions its low 16 bits, the
			// char cast dropping the rest; for pos 9, pos % 8 is 1, so the char is xored with the
			// low half of the second block's block0.
			switch (pos % 8) {
			case 0:
				chars[pos] = ((char) (chars[pos] ^ block0 >> 16));
				break;
			case 1:
				chars[pos] = ((char) (chars[pos] ^ block0));
				break;
			case 2:
				chars[pos] = ((char) (chars[pos] ^ block1 >> 16));
				break;
			case 3:
				chars[pos] = ((char) (chars[pos] ^ block1));
				break;
			case 4:
				chars[pos] = ((char) (chars[pos] ^ block2 >> 16));
				break;
			case 5:
				chars[pos] = ((char) (chars[pos] ^ block2));
				break;
			case 6:
				chars[pos] = ((char) (chars[pos] ^ block3 >> 16));
				break;
			case 7:
				chars[pos] = ((char) (chars[pos] ^ block3));
			}
			pos++;
		}
		return new String(chars);
	}
}
