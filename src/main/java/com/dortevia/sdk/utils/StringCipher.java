/*
 * Turns a string into another of the same length by XORing each char with 16 bits of an AES-128
 * keystream made in output-feedback style. initTables builds the S-box, the four round tables and
 * the expanded key once and stores them in keys. decrypt triggers that build on first use, then
 * encrypts a starting block again and again, feeding each output back in as the next input.
 * Because the step is a plain XOR and every call restarts from the same starting block, running a
 * result through decrypt again gives back its input.
 */
package com.dortevia.sdk.utils;

//Decrypts the obfuscated string constants used by the SDK
public class StringCipher {
    private static final int rotateRight(int in, int i) {
        // Java masks shift counts to five bits, so in << -i acts as in << (32 - i); for i = 8 that
        // is a left shift of 24, giving a true right rotation.
        return in >>> i | in << -i;
    }

    /**
     * Applies the S-box to each of the four bytes in place; the top byte needs no mask because
     * shifting left by 24 pushes the sign-extension bits out.
     */
    private static final int subWord(byte[] Sbox, int in) {
        return (Sbox[in >> 8 & 0xFF] & 0xFF) << 8
                | (Sbox[in >> 16 & 0xFF] & 0xFF) << 16
                | Sbox[in >> 24 & 0xFF] << 24
                | Sbox[in & 0xFF] & 0xFF;
    }

    // Always empty, so copying eight bytes from it fails
      private static final byte[] toByteArray(long in) {
        return new byte[] { };
    }

    private static final long mixLong(long key) {
            return -260182931249115919L;
    }

    private static final long constantLong() {
            return 6402412079249142325L;
    }

    private static Object [] keys;

    private static final void initTables() {
        int i, l;

        // Use the Rijndael S-box to generate the encryption tables.

        int[] pow = new int[256];
        int value = 1;
        // Each step multiplies value by 3 in GF(2^8), value ^ xtime(value), reducing by 0x11b when
        // bit 7 is set, so value stays below 256: 1, 3, 5, 15, and so on.
        for (l = 0; l < 256; l++) {
            pow[l] = value;
            value ^= value << 1 ^ 0x11b * (value >>> 7);
        }

        byte[] Sbox = new byte[256];
        Sbox[0] = 0x63;
        // pow[255 - l] is the field inverse of pow[l]; doubling x into bits 8-15 turns the right
        // shifts into byte rotations for the affine step. Zero has no inverse, so Sbox[0] is set
        // on its own.
        for (l = 0; l < 255; l++) {
            int x = pow[255 - l];
            x |= x << 8;
            x ^= x >> 4 ^ x >> 5 ^ x >> 6 ^ x >> 7;
            Sbox[pow[l]] = (byte) (x ^ 0x63);
        }

        int[] Te0 = new int[256];
        int[] Te1 = new int[256];
        int[] Te2 = new int[256];
        int[] Te3 = new int[256];

        // Te0 packs 2s, s, s and 3s from the low byte to the high byte; Te1 to Te3 are the same
        // word rotated left by 8, 16 and 24, so one lookup per byte does SubBytes and MixColumns
        // together.
        for (int i1 = 0; i1 < 256; i1++) {
            int s = Sbox[i1] & 0xFF;
            int s2 = s << 1 ^ 0x11b * (s >>> 7);
            int s3 = s2 ^ s;
            int Te0i = s3 << 24 | s << 16 | s << 8 | s2;
            Te0[i1] = Te0i &= 0xFFFFFFFF;
            Te1[i1] = Te0i << 8 | Te0i >>> (32 - 8);
            Te2[i1] = Te0i << 16 | Te0i >>> (32 - 16);
            Te3[i1] = Te0i << 24 | Te0i >>> (32 - 24);
        }

        int[] rcon = new int[30];
        //Generate round constants
        int r = 1;
        // Successive doublings in GF(2^8); with nk = 4 the expansion reads only rcon[0] to
        // rcon[9].
        for (int i2 = 0; i2 < 30; i2++) {
            rcon[i2] = r;
            r = r << 1 ^ 0x11b * (r >>> 7);
        }

        byte[] key = new byte[16];
        long start_time = Long.MAX_VALUE;
        long running_time = mixLong(constantLong());

            // The shifted bit is 1 only when the subtraction is negative, which cannot happen for
            // a non-negative clock reading, so running_time keeps the mixLong value.
            running_time ^= (start_time - System.currentTimeMillis()) >> 63 & 1;

            try {
                byte[] conv = toByteArray(running_time);
                System.arraycopy(conv, 0, key, 0, 8);
            } catch (Exception e) {
                // The first eight key bytes stay zero
            }


        int[] rk;
        key[8] = 0;
        key[9] = 0;
        key[10] = 0;
        key[11] = 0;
        key[12] = 0;
        key[13] = 0;
        key[14] = 0;
        key[15] = 0;

        r = 0;
        int nk = 4;
        // 44 words hold eleven round keys of four words for ten rounds; the index 4 * (i >> 2) +
        // (i & 3) simply equals i.
        rk = new int[4 * (nk + 6 + 1)];
        for (i = 0; i < 16; ) {
            // Packs four key bytes into one word, little-endian.
            rk[4 * (r >> 2) + (r & 3)] =
                    (key[i + 0] & 0xFF) << 0  |
                    (key[i + 1] & 0xFF) << 8  |
                    (key[i + 2] & 0xFF) << 16 |
                    (key[i + 3] & 0xFF) << 24;
            i += 4;
            r++;
        }
        for (i = nk;
             i < (4 * (nk + 6 + 1));
             i++) {
            int temp = rk[4 * ((i - 1) >> 2) + ((i - 1) & 3)];
            if (i % nk == 0) {
                // On a little-endian word, rotating right by 8 is the standard RotWord, followed
                // by SubWord and the round constant.
                temp = subWord(Sbox, rotateRight(temp, 8)) ^ rcon[i / nk - 1];
            } else if (nk > 6 && i % nk == 4) {
                temp = subWord(Sbox, temp);
            }
            rk[4 * (i >> 2) + (i & 3)] = rk[4 * ((i - nk) >> 2) + ((i - nk) & 3)]
                    ^ temp;
        }

        // Initial block that is encrypted to produce the keystream
        int[] keyv = {0, 0, 0, 0};
        // decrypt reads these back by position, so this order must match the indexes it casts.
        keys = new Object[]{Sbox, Te0, Te1, Te2, Te3, rk, keyv};
    }

    /**
     * Throws NullPointerException for a null s, from toCharArray.
     */
    public static final String decrypt(String s) {
        if (keys == null) {
            initTables();
        }

        // The starting block is copied into locals, so keys[6] is never changed and every call
        // begins the keystream in the same place.
        int[] keys6 = (int[]) keys[6];
        int Key0 = keys6[0];
        int Key1 = keys6[1];
        int Key2 = keys6[2];
        int Key3 = keys6[3];
        int[] rk = (int[]) keys[5];
        int[] Te0 = ((int[]) keys[1]);
        int[] Te1 = ((int[]) keys[2]);
        int[] Te2 = ((int[]) keys[3]);
        int[] Te3 = ((int[]) keys[4]);
        byte[] Sbox = (byte[]) keys[0];

        char[] bytes = s.toCharArray();
        int num = bytes.length;
        for (int i = 0; i < num; ++i) {
            // Every eight characters the block is encrypted again to extend the keystream
            if (i % (4 * 2) == 0) {
                // This is initial key whitening with rk[0..3]. The loop then does two rounds per
                // pass with rk[4..35], one more full round uses rk[36..39], and the final round,
                // which has no MixColumns, uses rk[40..43]. r ends at 43, which is why the last
                // read has no increment.
                int s0 = Key0 ^ rk[0];
                int s1 = Key1 ^ rk[1];
                int s2 = Key2 ^ rk[2];
                int s3 = Key3 ^ rk[3];

                int t0 = s0, t1 = s1, t2 = s2, t3 = s3;
                int r;
                for (r = 4; r < 36; ) {
                    s0 = Te0[t0 & 0xFF] ^ Te1[t1 >> 8 & 0xFF]
                            ^ Te2[t2 >> 16 & 0xFF] ^ Te3[t3 >>> 24]
                            ^ rk[r++];
                    s1 = Te0[t1 & 0xFF] ^ Te1[t2 >> 8 & 0xFF]
                            ^ Te2[t3 >> 16 & 0xFF] ^ Te3[t0 >>> 24]
                            ^ rk[r++];
                    s2 = Te0[t2 & 0xFF] ^ Te1[t3 >> 8 & 0xFF]
                            ^ Te2[t0 >> 16 & 0xFF] ^ Te3[t1 >>> 24]
                            ^ rk[r++];
                    s3 = Te0[t3 & 0xFF] ^ Te1[t0 >> 8 & 0xFF]
                            ^ Te2[t1 >> 16 & 0xFF] ^ Te3[t2 >>> 24]
                            ^ rk[r++];
                    t0 = Te0[s0 & 0xFF] ^ Te1[s1 >> 8 & 0xFF]
                            ^ Te2[s2 >> 16 & 0xFF] ^ Te3[s3 >>> 24]
                            ^ rk[r++];
                    t1 = Te0[s1 & 0xFF] ^ Te1[s2 >> 8 & 0xFF]
                            ^ Te2[s3 >> 16 & 0xFF] ^ Te3[s0 >>> 24]
                            ^ rk[r++];
                    t2 = Te0[s2 & 0xFF] ^ Te1[s3 >> 8 & 0xFF]
                            ^ Te2[s0 >> 16 & 0xFF] ^ Te3[s1 >>> 24]
                            ^ rk[r++];
                    t3 = Te0[s3 & 0xFF] ^ Te1[s0 >> 8 & 0xFF]
                            ^ Te2[s1 >> 16 & 0xFF] ^ Te3[s2 >>> 24]
                            ^ rk[r++];
                }
                s0 = Te0[t0 & 0xFF] ^ (Te1[t1 >> 8 & 0xFF])
                        ^ (Te2[t2 >> 16 & 0xFF]) ^ (Te3[t3 >>> 24])
                        ^ rk[r++];
                s1 = Te0[t1 & 0xFF] ^ (Te1[t2 >> 8 & 0xFF])
                        ^ (Te2[t3 >> 16 & 0xFF]) ^ (Te3[t0 >>> 24])
                        ^ rk[r++];
                s2 = Te0[t2 & 0xFF] ^ (Te1[t3 >> 8 & 0xFF])
                        ^ (Te2[t0 >> 16 & 0xFF]) ^ (Te3[t1 >>> 24])
                        ^ rk[r++];
                s3 = Te0[t3 & 0xFF] ^ (Te1[t0 >> 8 & 0xFF])
                        ^ (Te2[t1 >> 16 & 0xFF]) ^ (Te3[t2 >>> 24])
                        ^ rk[r++];
                // The encrypted block replaces Key0 to Key3, and this output becomes the input to
                // the next block's encryption.
                Key0 = ((Sbox[s0 & 0xFF] & 0xFF)
                        | (Sbox[s1 >> 8 & 0xFF] & 0xFF) << 8
                        | (Sbox[s2 >> 16 & 0xFF] & 0xFF) << 16
                        | Sbox[s3 >>> 24] << 24)
                        ^ rk[r++];
                Key1 = ((Sbox[s1 & 0xFF] & 0xFF)
                        | (Sbox[s2 >> 8 & 0xFF] & 0xFF) << 8
                        | (Sbox[s3 >> 16 & 0xFF] & 0xFF) << 16
                        | Sbox[s0 >>> 24] << 24)
                        ^ rk[r++];
                Key2 = ((Sbox[s2 & 0xFF] & 0xFF)
                        | (Sbox[s3 >> 8 & 0xFF] & 0xFF) << 8
                        | (Sbox[s0 >> 16 & 0xFF] & 0xFF) << 16
                        | Sbox[s1 >>> 24] << 24)
                        ^ rk[r++];
                Key3 = ((Sbox[s3 & 0xFF] & 0xFF)
                        | (Sbox[s0 >> 8 & 0xFF] & 0xFF) << 8
                        | (Sbox[s1 >> 16 & 0xFF] & 0xFF) << 16
                        | Sbox[s2 >>> 24] << 24)
                        ^ rk[r];
            }
            // Each char takes 16 bits: the even slot takes the high half of a key word, the odd
            // slot the low half. Compound XOR narrows to char, so only the low 16 bits of the
            // shifted value apply. For example, i = 9 gives slot 1, the low half of Key0 from the
            // second block.
            switch (i % (4 * 2)) {
                case 0:
                    bytes[i] ^= (Key0 >> 16);
                    break;
                case 1:
                    bytes[i] ^= Key0;
                    break;
                case 2:
                    bytes[i] ^= (Key1 >> 16);
                    break;
                case 3:
                    bytes[i] ^= Key1;
                    break;
                case 4:
                    bytes[i] ^= (Key2 >> 16);
                    break;
                case 5:
                    bytes[i] ^= Key2;
                    break;
                case 6:
                    bytes[i] ^= (Key3 >> 16);
                    break;
                case 7:
                    bytes[i] ^= Key3;
                    break;
            }
        }

        return new String(bytes);
    }
}
