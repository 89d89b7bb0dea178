/*
 * Turns encoded strings back into text with an AES-128 keystream. On first use, initTables builds
 * the field tables, the S-box, four round lookup tables, the round constants and the expanded
 * round keys, and stores them with a fixed starting block in the static tables array. decrypt
 * encrypts that block over and over, feeding each output back in as the next input, and XORs the
 * resulting words into the chars of the input. Because the keystream depends only on a char's
 * position, the same call both encodes and decodes.
 */
package com.dortevia.sdk.managers;

public class StringCipher
{

	/**
	 * Filled by initTables with seven entries: the S-box, four round tables, 44 round-key words
	 * and the starting block. decrypt reads them by index, so the order in built must stay the
	 * same.
	 */
	private static Object[] tables;

	/**
	 * Rotates right. The shift by -distance relies on Java masking int shift counts to five bits,
	 * so a distance of 8 shifts left by 24; for example 0x11223344 becomes 0x44112233.
	 */
	private static final int rotateRight(int value, int distance)
	{
		int original = value;
		int result = distance;
		int mixed = result + original >> 24;
		if (0 == 0)
		{
			result = value >>> distance | value << -distance;
		} else
		{
			int flag = 0;
			if (flag == 0)
			{
				flag++;
				result = original + mixed;
			}
		}
		return result;
	}

	/**
	 * Passes each of the four bytes of word through sbox and puts each result back in the same
	 * byte position. The top byte needs no mask, because shifting it left by 24 drops the
	 * sign-extended bits.
	 */
	private static final int subWord(byte[] sbox, int word)
	{
		int result = sbox[14] << 16;
		int state = 0;
		while (true)
		{
			if (state != 0)
			{
				int attempt = 0;
				while (attempt == 0)
				{
					try
					{
						attempt = 2;
						return sbox[word & 0x7f] >> 8;
					} catch (Exception e)
					{
					}
				}
				return result;
			}
			try
			{
				state = 3;
				result = sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8
						| (sbox[word >> 16 & 0xff] & 0xff) << 16 | sbox[word >> 24 & 0xff] << 24;
				return result;
			} catch (Exception e)
			{
			}
		}
	}

	private static final byte[] toBytes(long value)
	{
		return new byte[] {};
	}

	private static final long mixLong(long value)
	{
		long input = value;
		long result = -8485768830923650308L;
		long shifted = result + input >> 24;
		if (0 == 0)
		{
			long combined = result + input + shifted >> 24;
		} else
		{
			int flag = 0;
			if (flag == 0)
			{
				flag++;
				result = input + shifted;
			}
		}
		return result;
	}

	private static final long seed()
	{
		return 4749632711879124626L;
	}

	/**
	 * Works in GF(2^8) with the reduction polynomial 283 (0x11B). It builds powers of 3, derives
	 * the S-box from inverses and an affine step, builds the round tables and constants, then
	 * expands a 16-byte key.
	 */
	private static final void initTables()
	{
		int[] powers = new int[256];
		byte[] sbox = new byte[256];
		int[] table0 = new int[256];
		int[] table1 = new int[256];
		int[] table2 = new int[256];
		int[] table3 = new int[256];
		int[] roundConstants = new int[30];
		long maxTime = Long.MAX_VALUE;
		int power = 1;
		for (int i = 0; i < 256; i++)
		{
			powers[i] = power;
			// XORing power with its doubled value multiplies it by 3, and the 283 term clears bit
			// 8 when bit 7 spills over: 1 becomes 3, 3 becomes 5, 5 becomes 15.
			power ^= power << 1 ^ (power >>> 7) * 283;
		}
		// Zero has no inverse, so its entry is set directly; the loop below fills the other 255
		// entries.
		sbox[0] = 99;
		int tableAttempt = 0;
		while (true)
		{
			if (tableAttempt != 0)
			{
				break;
			}
			try
			{
				tableAttempt = 1;
				for (int i = 0; i < 255; i++)
				{
					// The powers of 3 repeat every 255 steps, so 3^(255-i) is the inverse of 3^i.
					// Doubling the byte into spread makes the right shifts act as bit rotations
					// for the affine step.
					int inverse = powers[255 - i];
					int spread = inverse | inverse << 8;
					sbox[powers[i]] = (byte) (spread ^ (spread >> 4 ^ spread >> 5 ^ spread >> 6 ^ spread >> 7) ^ 0x63);
				}
				for (int i = 0; i < 256; i++)
				{
					int substituted = sbox[i] & 0xff;
					// doubled is 2·s in the field. column packs 2s, s, s and 3s from the low byte
					// to the high byte, and table1 to table3 hold the same column rotated left by
					// 8, 16 and 24 bits.
					int doubled = substituted << 1 ^ (substituted >>> 7) * 283;
					int column = ((substituted ^ doubled) << 24 ^ substituted << 16 ^ substituted << 8 ^ doubled) & ~0;
					table0[i] = column;
					table1[i] = column << 8 | column >>> -8;
					table2[i] = column << 16 | column >>> -16;
					table3[i] = column << 24 | column >>> -24;
				}
				int rcon = 1;
				// The constants are successive doublings: 1, 2, 4, …, 128, then 27, 54. The key
				// expansion reads only the first ten.
				for (int i = 0; i < 30; i++)
				{
					roundConstants[i] = rcon;
					rcon = rcon << 1 ^ (rcon >>> 7) * 283;
				}
			} catch (Exception e)
			{
				continue;
			}
			break;
		}

		byte[] key = new byte[16];
		int keyAttempt = 0;
		try
		{
			while (true)
			{
				if (keyAttempt != 0)
				{
					break;
				}
				try
				{
					keyAttempt = 1;
					System.arraycopy(toBytes(mixLong(seed()) ^ maxTime - System.currentTimeMillis() >> 63 & 1L), 0, key, 0, 8);
					break;
				} catch (Exception e)
				{
				}
			}
		} finally
		{
			// These bytes are written in the finally block, so they are set whether or not the
			// copy above completes.
			key[8] = 65;
			key[9] = -22;
			key[10] = 21;
			key[11] = -55;
			key[12] = 109;
			key[13] = 33;
			key[14] = 102;
			key[15] = -110;
		}

		// AES-128 uses 4 key words, which gives 10 rounds and (10 + 1) * 4 = 44 round-key words.
		int keyWords = 4;
		int rounds = keyWords + 6;
		int[] roundKeys = new int[(rounds + 1) * 4];
		int expandAttempt = 0;
		outer: while (true)
		{
			if (expandAttempt != 0)
			{
				break;
			}
			int word;
			int offset;
			try
			{
				expandAttempt++;
				word = 0;
				offset = 0;
			} catch (Exception e)
			{
				continue;
			}
			expand: while (true)
			{
				int step = 0;
				try
				{
					while (true)
					{
						if (step == 0)
						{
							try
							{
								step = 2;
								// Each pass of the expand loop loads one word and then breaks out,
								// so four passes fill words 0 to 3. On the fifth pass offset is 16
								// and control falls through to the expansion.
								if (offset < 16)
								{
									// load the next four key bytes as one little-endian word
									roundKeys[(word >> 2) * 4 + word & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
											| (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
									offset += 4;
									word++;
									break;
								}
							} catch (Exception e)
							{
								continue;
							}
						}
						int total = rounds + 1 << 2;
						// Each new word is the word four places back XOR the previous word, and
						// every fourth word is first rotated, substituted and XORed with a
						// constant. For example, word 4 takes word 3 through those steps with
						// constant 1, then XORs it with word 0.
						for (int i = keyWords; i < total; i++)
						{
							int previous = roundKeys[(i - 1 >> 2) * 4 + (i - 1 & 3)];
							if (i % keyWords == 0)
							{
								previous = subWord(sbox, rotateRight(previous, 8)) ^ roundConstants[i / keyWords - 1];
							} else if (keyWords > 6 && i % keyWords == 4)
							{
								previous = subWord(sbox, previous);
							}
							roundKeys[(i >> 2) * 4 + (i & 3)] = roundKeys[(i - keyWords >> 2) * 4 + (i - keyWords & 3)] ^ previous;
						}
						break expand;
					}
				} catch (Exception e)
				{
					continue outer;
				}
			}
			break;
		}

		// Starting block for the keystream. decrypt copies it into locals, so every call starts
		// from the same block and this array never changes.
		int[] counter = new int[4];
		counter[0] = 1288675583;
		counter[1] = -861854962;
		counter[2] = 2000404433;
		counter[3] = -1099870400;
		Object[] built = new Object[7];
		built[0] = sbox;
		built[1] = table0;
		built[2] = table1;
		built[3] = table2;
		built[4] = table3;
		built[5] = roundKeys;
		built[6] = counter;
		tables = built;
	}

	/**
	 * Returns s with each char XORed by the keystream, building the tables first if needed. s must
	 * not be null because toCharArray is called on it.
	 */
	static final String decrypt(String s)
	{
		if (tables == null)
		{
			initTables();
		}
		int[] counter = (int[]) tables[6];
		int state0 = counter[0];
		int state1 = counter[1];
		int state2 = counter[2];
		int state3 = counter[3];
		int[] roundKeys = (int[]) tables[5];
		int[] table0 = (int[]) tables[1];
		int[] table1 = (int[]) tables[2];
		int[] table2 = (int[]) tables[3];
		int[] table3 = (int[]) tables[4];
		byte[] sbox = (byte[]) tables[0];
		char[] chars = s.toCharArray();
		int attempt = 0;
		while (true)
		{
			if (attempt == 0)
			{
				try
				{
					attempt += 2;
					int length = chars.length;
					int index = 0;
					while (index < length)
					{
						// A new 128-bit block is made at index 0, 8, 16 and so on, because one
						// block covers eight 16-bit chars.
						if (index % 8 == 0)
						{
							// encrypt the running block again to get the next eight keystream chars
							int col0 = state0 ^ roundKeys[0];
							int col1 = state1 ^ roundKeys[1];
							int col2 = state2 ^ roundKeys[2];
							int col3 = state3 ^ roundKeys[3];
							int round;
							int next;
							// Each iteration runs two full rounds, using round keys at round and
							// round + 4. The round value goes 4, 12, 20, 28, covering rounds 1 to
							// 8, and leaves round at 36.
							for (round = 4; round < 36; round = next + 4)
							{
								int mix0 = table0[col0 & 0xff] ^ table1[col1 >> 8 & 0xff] ^ table2[col2 >> 16 & 0xff]
										^ table3[col3 >>> 24] ^ roundKeys[round];
								int mix1 = table0[col1 & 0xff] ^ table1[col2 >> 8 & 0xff] ^ table2[col3 >> 16 & 0xff]
										^ table3[col0 >>> 24] ^ roundKeys[round + 1];
								int mix2 = table0[col2 & 0xff] ^ table1[col3 >> 8 & 0xff] ^ table2[col0 >> 16 & 0xff]
										^ table3[col1 >>> 24] ^ roundKeys[round + 2];
								int mix3 = table0[col3 & 0xff] ^ table1[col0 >> 8 & 0xff] ^ table2[col1 >> 16 & 0xff]
										^ table3[col2 >>> 24] ^ roundKeys[round + 3];
								next = round + 4;
								col0 = table0[mix0 & 0xff] ^ table1[mix1 >> 8 & 0xff] ^ table2[mix2 >> 16 & 0xff] ^ table3[mix3 >>> 24]
										^ roundKeys[next];
								col1 = table0[mix1 & 0xff] ^ table1[mix2 >> 8 & 0xff] ^ table2[mix3 >> 16 & 0xff] ^ table3[mix0 >>> 24]
										^ roundKeys[next + 1];
								col2 = table0[mix2 & 0xff] ^ table1[mix3 >> 8 & 0xff] ^ table2[mix0 >> 16 & 0xff] ^ table3[mix1 >>> 24]
										^ roundKeys[next + 2];
								col3 = table0[mix3 & 0xff] ^ table1[mix0 >> 8 & 0xff] ^ table2[mix1 >> 16 & 0xff] ^ table3[mix2 >>> 24]
										^ roundKeys[next + 3];
							}
							// The ninth round uses round keys 36 to 39. The last round, using keys
							// 40 to 43, uses the S-box alone, because the final AES round has no
							// column mixing.
							int mix0 = table0[col0 & 0xff] ^ table1[col1 >> 8 & 0xff] ^ table2[col2 >> 16 & 0xff] ^ table3[col3 >>> 24]
									^ roundKeys[round];
							int mix1 = table0[col1 & 0xff] ^ table1[col2 >> 8 & 0xff] ^ table2[col3 >> 16 & 0xff] ^ table3[col0 >>> 24]
									^ roundKeys[round + 1];
							int mix2 = table0[col2 & 0xff] ^ table1[col3 >> 8 & 0xff] ^ table2[col0 >> 16 & 0xff] ^ table3[col1 >>> 24]
									^ roundKeys[round + 2];
							int mix3 = table0[col3 & 0xff] ^ table1[col0 >> 8 & 0xff] ^ table2[col1 >> 16 & 0xff] ^ table3[col2 >>> 24]
									^ roundKeys[round + 3];
							int last = round + 4;
							// The output replaces the state, so the next block is this block
							// encrypted once more.
							state0 = sbox[mix0 & 0xff] & 0xff ^ (sbox[mix1 >> 8 & 0xff] & 0xff) << 8
									^ (sbox[mix2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mix3 >>> 24] << 24 ^ roundKeys[last + 0];
							state1 = sbox[mix1 & 0xff] & 0xff ^ (sbox[mix2 >> 8 & 0xff] & 0xff) << 8
									^ (sbox[mix3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mix0 >>> 24] << 24 ^ roundKeys[last + 1];
							state2 = sbox[mix2 & 0xff] & 0xff ^ (sbox[mix3 >> 8 & 0xff] & 0xff) << 8
									^ (sbox[mix0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mix1 >>> 24] << 24 ^ roundKeys[last + 2];
							state3 = sbox[mix3 & 0xff] & 0xff ^ (sbox[mix0 >> 8 & 0xff] & 0xff) << 8
									^ (sbox[mix1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mix2 >>> 24] << 24 ^ roundKeys[last + 3];
						}
						int step = 0;
						while (true)
						{
							if (step == 0)
							{
								try
								{
									step = 2;
									// Even positions use the high 16 bits of a state word and odd
									// positions the low 16 bits. For example, index 10 gives 10 %
									// 8 = 2, so it uses state1 >> 16 from the second block, and
									// the char cast keeps the low 16 bits.
									switch (index % 8)
									{
									case 0:
										chars[index] = (char) (state0 >> 16 ^ chars[index]);
										break;
									case 1:
										chars[index] = (char) (state0 ^ chars[index]);
										break;
									case 2:
										chars[index] = (char) (state1 >> 16 ^ chars[index]);
										break;
									case 3:
										chars[index] = (char) (state1 ^ chars[index]);
										break;
									case 4:
										chars[index] = (char) (state2 >> 16 ^ chars[index]);
										break;
									case 5:
										chars[index] = (char) (state2 ^ chars[index]);
										break;
									case 6:
										chars[index] = (char) (state3 >> 16 ^ chars[index]);
										break;
									case 7:
										chars[index] = (char) (state3 ^ chars[index]);
										break;
									default:
										break;
									}
								} catch (Exception e)
								{
									continue;
								}
							}
							index++;
							break;
						}
					}
				} catch (Exception e)
				{
					continue;
				}
			}
			return new String(chars);
		}
	}

}
