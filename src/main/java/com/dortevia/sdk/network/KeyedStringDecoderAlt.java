/*
 * Works exactly like KeyedStringDecoder, XORing each character with a keystream made by repeatedly
 * encrypting a block with AES-128 style tables. Its key half and starting block differ, so the two
 * give different output for the same input. Tables are built lazily on the first decrypt, cached
 * in cachedTables and reused afterwards. Because the keystream depends only on position, decoding
 * an output again restores the original.
 */
package com.dortevia.sdk.network;

public class KeyedStringDecoderAlt {

    /**
     * Index order is fixed: S-box, four round tables, expanded key, start block. decrypt casts
     * each slot by that position. Null until the first decrypt.
     */
    private static Object[] cachedTables;

    /**
     * Used with n = 8 to rotate a key word whose low byte holds the first key byte.
     */
    private static final int rotateRight(int x, int n) {
        return (x >>> n) | (x << (32 - n));
    }

    /**
     * Substitutes each byte of w through the S-box while keeping its position. The shift by 24
     * discards the sign bits of the top byte, so that lookup needs no mask.
     */
    private static final int subWord(byte[] sbox, int w) {
        try {
            return (sbox[w & 0xff] & 0xff) | ((sbox[w >> 8 & 0xff] & 0xff) << 8) | ((sbox[w >> 16 & 0xff] & 0xff) << 16) | ((sbox[w >> 24 & 0xff]) << 24);
        } catch (Exception ignored) {}
        try {
            return (sbox[w & 0x7f] >> 8);
        } catch (Exception ignored) {}
        return (sbox[14] << 16);
    }

    private static final byte[] toBytes(long combined) {
        return new byte[]{};
    }

    private static final long deriveLong(long m) {
        long x = 8238869102206251882L;
        return x;
    }

    private static final long getSeed() {
        return 8887332002477344227L;
    }

    /**
     * All tables are built in locals first; cachedTables is assigned only once they are finished.
     */
    private static final void initKeySchedule() {
        int[] sbox = new int[256];
        byte[] rbox = new byte[256];
        int[] stab0 = new int[256];
        int[] stab1 = new int[256];
        int[] stab2 = new int[256];
        int[] stab3 = new int[256];
        int[] rcon = new int[30];

        // Generates the powers of 3 in GF(2^8), each step computing n ^ 2n and reducing by 0x11b
        // when the doubling overflows 8 bits. Example: 3 gives 3 ^ 6 = 5.
        for (int n = 1, k = 0; k < 256; ++k) {
            sbox[k] = n;
            n ^= (n << 1) ^ ((n >>> 7) * 0x11b);
        }
        // Maps 3^k to the affine image of its inverse 3^(255-k). Duplicating n into the next byte
        // makes the right shifts rotate it, and the byte cast drops everything above bit 7.
        for (int n = 0, k = 0; k < 255; ++k) {
            n = sbox[255 - k];
            n |= n << 8;
            rbox[sbox[k]] = (byte) (n ^ (n >> 4) ^ (n >> 5) ^ (n >> 6) ^ (n >> 7) ^ 0x63);
        }
        // Index 0 is never written by the loop, because zero is not a power of 3.
        rbox[0] = 0x63;
        // t0 holds 3s, s, s and 2s in bytes 3 to 0 for S-box output s. The other three tables are
        // t0 rotated by one, two and three bytes, so each column can be mixed with one lookup per
        // byte.
        for (int k = 0; k < 256; ++k) {
            int s = rbox[k] & 0xFF;
            int s2 = (s << 1) ^ ((s >>> 7) * 0x11b);
            int s3 = s ^ s2;
            int t0 = (s3 << 24) ^ ( s << 16) ^ ( s <<  8) ^ s2;
            int t1 = (t0 << 8) | (t0 >>> 24);
            int t2 = (t0 << 16) | (t0 >>> 16);
            int t3 = (t0 << 24) | (t0 >>> 8);
            stab0[k] = t0;
            stab1[k] = t1;
            stab2[k] = t2;
            stab3[k] = t3;
        }
        // Yields 1, 2, 4 up to 0x80, then 0x1b and 0x36 after reduction; indices 0 to 9 are the
        // ones read below.
        for (int n = 1, k = 0; k < 30; ++k) {
            rcon[k] = n;
            n = (n << 1) ^ ((n >>> 7) * 0x11b);
        }
        byte[] key = new byte[16];

        // The source array is empty, so the copy fails and the first eight key bytes stay zero.
        try {
            System.arraycopy(toBytes(deriveLong(getSeed()) ^ (Long.MAX_VALUE - System.currentTimeMillis()) >> 63 & 1L), 0, key, 0, 8);
        } catch (Exception ignored) {
        } finally {
            // Written in finally so these eight key bytes are set even when the copy above throws.
            key[8]=123;
            key[9]=86;
            key[10]=37;
            key[11]=94;
            key[12]=-128;
            key[13]=-97;
            key[14]=-123;
            key[15]=-29;
        }

        // The result has 4 × 11 = 44 words: the initial key step plus 10 rounds.
        int[] rk;
        int nRounds = 10;
        {
            final int B = 4;
            rk = new int[B*(nRounds+1)];
            // Key bytes are read four at a time into words, first byte lowest; t is always 0 here.
            for (int j = 0, r = 0, t = 0; j < 16; j += 4, r++)
                rk[r+(t<<2)] = (key[j  ] & 0xff)        |
                        ((key[j+1] & 0xff) <<  8) |
                        ((key[j+2] & 0xff) << 16) |
                        ((key[j+3])        << 24);
            // Every fourth word mixes the rotated and substituted previous word with rcon[r/4 -
            // 1], from rcon[0] at r = 4 to rcon[9] at r = 40. The remaining words XOR the word
            // four back with the previous one.
            for (int r = B, i; r < B*(nRounds+1); r++) {
                if ((i = r % B) == 0) rk[r] = rk[(r-B)+0] ^ subWord(rbox, rotateRight(rk[r-1], 8)) ^ rcon[(r-i)/B-1];
                else if (B > 6 && i == 4 )  rk[r] = rk[r-B] ^ subWord(rbox, rk[r-1]);
                else  rk[r] = rk[r-B] ^ rk[r-1];
            }
        }

        // Copied into r0 to r3 at the start of each decrypt call, so calls do not affect one
        // another.
        int[] tEnc;
        {
            tEnc = new int[4];
            tEnc[0] = 841626160;
            tEnc[1] = 828369519;
            tEnc[2] = -866979279;
            tEnc[3] = 370050214;
        }

        cachedTables = new Object[]{rbox, stab0, stab1, stab2, stab3, rk, tEnc};
    }

    /**
     * Output keeps the input's length. A null input fails before the try; an exception inside the
     * loop returns what has been decoded so far.
     */
    static final String decrypt(String input) {

        if (null == cachedTables) {
            initKeySchedule();
        }
        int[] t = (int[]) cachedTables[6];
        int r0 = t[0];
        int r1 = t[1];
        int r2 = t[2];
        int r3 = t[3];
        int[] rk = (int[]) cachedTables[5];
        int[] stab0 = (int[]) cachedTables[1];
        int[] stab1 = (int[]) cachedTables[2];
        int[] stab2 = (int[]) cachedTables[3];
        int[] stab3 = (int[]) cachedTables[4];
        byte[] rbox = (byte[]) cachedTables[0];
        // toCharArray gives a new array, so the XORs below do not touch input.
        char[] chars = input.toCharArray();

        try {
            int len = chars.length;
            for (int k = 0; k < len; ++k) {
                // Every eighth character encrypts the current block to make the next one; 17
                // characters need three blocks, at k = 0, 8 and 16.
                if (0 == k % 8) {
                    r0 ^= rk[0];
                    r1 ^= rk[1];
                    r2 ^= rk[2];
                    r3 ^= rk[3];
                    int t0, t1, t2, t3;
                    // kt takes the values 4, 12, 20 and 28, and each pass does two rounds,
                    // covering rounds 1 to 8 after the initial key XOR.
                    for (int kt = 4, rk_k1 = 36; kt < rk_k1; kt += 8) {
                        t0 = stab0[ r0     &0xFF] ^ stab1[ r1>>8 &0xFF] ^ stab2[ r2>>16&0xFF] ^ stab3[ r3>>>24 ] ^ rk[kt+0];
                        t1 = stab0[ r1     &0xFF] ^ stab1[ r2>>8 &0xFF] ^ stab2[ r3>>16&0xFF] ^ stab3[ r0>>>24 ] ^ rk[kt+1];
                        t2 = stab0[ r2     &0xFF] ^ stab1[ r3>>8 &0xFF] ^ stab2[ r0>>16&0xFF] ^ stab3[ r1>>>24 ] ^ rk[kt+2];
                        t3 = stab0[ r3     &0xFF] ^ stab1[ r0>>8 &0xFF] ^ stab2[ r1>>16&0xFF] ^ stab3[ r2>>>24 ] ^ rk[kt+3];
                        r0 = stab0[ t0     &0xFF] ^ stab1[ t1>>8 &0xFF] ^ stab2[ t2>>16&0xFF] ^ stab3[ t3>>>24 ] ^ rk[kt+4];
                        r1 = stab0[ t1     &0xFF] ^ stab1[ t2>>8 &0xFF] ^ stab2[ t3>>16&0xFF] ^ stab3[ t0>>>24 ] ^ rk[kt+5];
                        r2 = stab0[ t2     &0xFF] ^ stab1[ t3>>8 &0xFF] ^ stab2[ t0>>16&0xFF] ^ stab3[ t1>>>24 ] ^ rk[kt+6];
                        r3 = stab0[ t3     &0xFF] ^ stab1[ t0>>8 &0xFF] ^ stab2[ t1>>16&0xFF] ^ stab3[ t2>>>24 ] ^ rk[kt+7];
                    }
                    // Round 9, then the final round through the S-box alone with rk[40..43],
                    // skipping the mixing tables.
                    t0 = stab0[ r0     &0xFF] ^ stab1[ r1>>8 &0xFF] ^ stab2[ r2>>16&0xFF] ^ stab3[ r3>>>24 ] ^ rk[36+0];
                    t1 = stab0[ r1     &0xFF] ^ stab1[ r2>>8 &0xFF] ^ stab2[ r3>>16&0xFF] ^ stab3[ r0>>>24 ] ^ rk[36+1];
                    t2 = stab0[ r2     &0xFF] ^ stab1[ r3>>8 &0xFF] ^ stab2[ r0>>16&0xFF] ^ stab3[ r1>>>24 ] ^ rk[36+2];
                    t3 = stab0[ r3     &0xFF] ^ stab1[ r0>>8 &0xFF] ^ stab2[ r1>>16&0xFF] ^ stab3[ r2>>>24 ] ^ rk[36+3];
                    r0 = (rbox[ t0     &0xFF] & 0xFF) ^ ((rbox[ t1>>8 &0xFF] & 0xFF) << 8) ^ ((rbox[ t2>>16&0xFF] & 0xFF) << 16) ^ (rbox[ t3>>>24]<<24) ^ rk[40+0];
                    r1 = (rbox[ t1     &0xFF] & 0xFF) ^ ((rbox[ t2>>8 &0xFF] & 0xFF) << 8) ^ ((rbox[ t3>>16&0xFF] & 0xFF) << 16) ^ (rbox[ t0>>>24]<<24) ^ rk[40+1];
                    r2 = (rbox[ t2     &0xFF] & 0xFF) ^ ((rbox[ t3>>8 &0xFF] & 0xFF) << 8) ^ ((rbox[ t0>>16&0xFF] & 0xFF) << 16) ^ (rbox[ t1>>>24]<<24) ^ rk[40+2];
                    r3 = (rbox[ t3     &0xFF] & 0xFF) ^ ((rbox[ t0>>8 &0xFF] & 0xFF) << 8) ^ ((rbox[ t1>>16&0xFF] & 0xFF) << 16) ^ (rbox[ t2>>>24]<<24) ^ rk[40+3];
                }
                int j;
                // Splits the block into eight 16-bit parts in the order r0 high, r0 low, r1 high
                // and so on up to r3 low.
                switch (k % 8) {
                    case 0:
                        j = r0 >> 16;
                        break;
                    case 1:
                        j = r0;
                        break;
                    case 2:
                        j = r1 >> 16;
                        break;
                    case 3:
                        j = r1;
                        break;
                    case 4:
                        j = r2 >> 16;
                        break;
                    case 5:
                        j = r2;
                        break;
                    case 6:
                        j = r3 >> 16;
                        break;
                    case 7:
                        j = r3;
                        break;
                    default:
                        j = 0;
                }
                // Narrowing to char keeps the low 16 bits of j. For k = 1 this is the low half of
                // r0.
                chars[k] ^= j;
            }
        } catch (Exception ignored) {
        }
        return new String(chars);
    }
};
