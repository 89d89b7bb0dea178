/*
 * Builds AES-style lookup tables and an expanded round key once, then turns a string into another
 * of the same length by XOR-ing each character with a 16-bit slice of a key stream. The stream
 * comes from encrypting a fixed 128-bit block with those tables, and each later block encrypts the
 * previous output. initTables fills the shared tables array, and decode reads it by position.
 * Since every call starts from the same block, XOR makes applying decode twice give back the
 * input.
 */
package com.dortevia.sdk.analytics;

public class StringDecoder {

    /**
     * Holds the S-box, four round tables, the expanded key and the starting block, at indexes 0 to
     * 6; decode casts each slot by that fixed order, so it must match the array built in
     * initTables.
     */
    private static Object[] tables;

    /**
     * A negative left shift in Java uses distance modulo 32, so this rotates by distance bits; for
     * example, 0x11223344 rotated by 8 gives 0x44112233.
     */
    private static final int rotateRight(int value, int distance) {
        return value >>> distance | value << -distance;
    }

    /**
     * Replaces each of the four bytes of word with its S-box entry and keeps the byte positions.
     * The top entry needs no mask because shifting it left 24 drops its sign-extended bits.
     */
    private static final int subWord(byte[] sbox, int word) {
        int fallback = sbox[14] << 16;
        try {
            return (sbox[word & 0xFF] & 0xFF | (sbox[word >> 8 & 0xFF] & 0xFF) << 8
                    | (sbox[word >> 16 & 0xFF] & 0xFF) << 16 | sbox[word >> 24 & 0xFF] << 24);
        } catch (Exception e) {
            try {
                return sbox[word & 0x7f] >> 8;
            } catch (Exception e2) {
                return fallback;
            }
        }
    }

    private static final byte[] longToBytes(long longValue) {
        return new byte[0];
    }

    private static final long mixKey(long seed) {
        return 4087748895067020653L;
    }

    private static final long keyConstant() {
        return -4256661953085797851L;
    }


    private static final void initTables() {
        int[] tableA = new int[256];
        // Walks the powers of 3 in the 256-element field. XOR-ing with 283 clears bit 8 when the
        // doubled value overflows a byte: 1, then 1^2 = 3, then 3^6 = 5.
        for (int n = 0, power = 1; n < 256; n++) {
            tableA[n] = power;
            power ^= power << 1 ^ ((power >>> 7) * 283);
        }

        byte[] tableB = new byte[256];
        tableB[0] = 0x63;
        try {
            for (int n = 0; n < 255; n++) {
                // The powers cycle with period 255, so tableA[255 - n] is the field inverse of
                // tableA[n].
                int value = tableA[255 - n];

                // Copying the byte into the upper half lets the right shifts by 4 to 7 act as byte
                // rotations in the low eight bits.
                value |= value << 8;
                tableB[tableA[n]] = (byte) (
                        value ^ (value >> 4) ^ (value >> 5) ^ (value >> 6) ^ (value >> 7) ^ 0x63);
            }
        } catch (Exception e) {

        }

        int[] tableC = new int[256];
        int[] tableD = new int[256];
        int[] tableE = new int[256];
        int[] tableF = new int[256];

        for (int n = 0; n < 256; n++) {
            int sboxValue = tableB[n] & 0xFF;
            // Doubles the S-box value in the field, with the same reduction by 283 used for the
            // powers above.
            int doubled = sboxValue << 1 ^ ((sboxValue >>> 7) * 283);

            // Packs the multiples 3s, s, s, 2s into one word, so a single lookup does both the
            // substitution and the column mixing for one byte.
            int column = (sboxValue ^ doubled) << 24
                    ^ sboxValue << 16
                    ^ sboxValue << 8
                    ^ doubled;
            tableC[n] = column;
            // The three rotated copies serve the other byte positions of a column, so each output
            // word takes four lookups with no runtime rotation.
            tableD[n] = column << 8 | column >>> 24;
            tableE[n] = column << 16 | column >>> 16;
            tableF[n] = column << 24 | column >>> 8;
        }

        int roundConstant = 1;
        int[] tableG = new int[30];
        for (int n = 0; n < 30; n++) {
            tableG[n] = roundConstant;
            // Round constants double each step and wrap through 283 once they pass 128. After 1,
            // 2, 4 … 128 come 27 and then 54.
            roundConstant = roundConstant << 1 ^ ((roundConstant >>> 7) * 283);
        }

        byte rawKey[] = new byte[16];
        try {
            System.arraycopy(longToBytes(
                    mixKey(keyConstant()) ^ Long.MAX_VALUE - System.currentTimeMillis() >> 63 & 1L),
                    0, rawKey, 0, 8);
        } catch (Exception e) {
            // the copy fails for an empty source; the first key bytes then stay zero
        } finally {
            rawKey[8] = 0;
            rawKey[9] = 0;
            rawKey[0xA] = 0;
            rawKey[0xB] = 0;
            rawKey[0xC] = 0;
            rawKey[0xD] = 0;
            rawKey[0xE] = 0;
            rawKey[0xf] = 0;
        }

        // AES key expansion
        int KC = 4;  // key length in words
        int t = 0;

        int iterations = KC + 6;
        // Ten rounds plus the initial key addition need eleven 4-word round keys, so the schedule
        // has 44 ints.
        int[] workingKey = new int[(iterations + 1) << 2];

        for (int v = 0; v < rawKey.length; t++) {
            // Packs four key bytes into one word, least significant first.
            workingKey[(t >> 2) * 4 + t & 3] = rawKey[v] & 0xff
                    | (rawKey[v + 1] & 0xff) << 8
                    | (rawKey[v + 2] & 0xff) << 16
                    | rawKey[v + 3] << 24;
            v += 4;
        }

        // N is 44 here, so the loop below extends the 4 key words to the full schedule.
        int N = iterations + 1 << 2;
        for (int var = KC; var < N; var++) {
            int p = (var - 1 >> 2) * 4 + (var - 1 & 3);
            int temp = workingKey[p];
            // Every fourth word is rotated, substituted and mixed with the round constant for its
            // group. Word 4 uses tableG[0] = 1 and word 40 uses tableG[9] = 54.
            if (var % KC == 0) {
                temp = subWord(tableB, rotateRight(temp, 8)) ^ tableG[var / KC - 1];
            } else if ((KC > 6) && (var % KC == 4)) {
                temp = subWord(tableB, temp);
            }

            p = (var >> 2) * 4 + (var & 3);
            int v = (var - KC >> 2) * 4 + (var - KC & 3);
            // Each new word is the word KC positions back XOR-ed with temp, which is the standard
            // recurrence for a 128-bit key.
            workingKey[p] = workingKey[v] ^ temp;
        }

        int[] NAME = new int[4];
        NAME[0] = 1116129171;
        NAME[1] = 1751423865;
        NAME[2] = -703204984;
        NAME[3] = -2110086693;
        Object[] buffer = new Object[]{
                tableB,  // Sbox
                tableC,
                tableD,
                tableE,
                tableF,
                workingKey,
                NAME
        };
        tables = buffer;
    }

    static final String decode(String src) {
        if (tables == null) {
            // The tables are built only on the first call; later calls reuse them.
            initTables();
        }

        // Copying the starting block into locals leaves tables[6] unchanged, so each call starts
        // its key stream from the same block.
        int[] counterBlock = (int[]) (int[]) tables[6];
        int state0 = counterBlock[0];
        int state1 = counterBlock[1];
        int state2 = counterBlock[2];
        int state3 = counterBlock[3];
        int[] workingKey = (int[]) (int[]) tables[5];

        int[] tba = (int[]) (int[]) tables[1];
        int[] tbb = (int[]) (int[]) tables[2];
        int[] tbc = (int[]) (int[]) tables[3];
        int[] tbd = (int[]) (int[]) tables[4];
        byte Sbox[] = (byte[]) (byte[]) tables[0];

        char[] result = src.toCharArray();

        try {
            for (int i = 0, length = result.length; i < length; i++) {
                // every 8 characters the state block is encrypted again to give new key stream
                if (i % 8 == 0) {
                    int t1 = 0;
                    int t2 = 0;
                    int t3 = 0;
                    int t4 = 0;

                    state0 ^= workingKey[0];
                    state1 ^= workingKey[1];
                    state2 ^= workingKey[2];
                    state3 ^= workingKey[3];

                    // Each pass does two rounds, since keyIndex also moves by 4 inside the body.
                    // The passes start at 4, 12, 20 and 28, covering round keys 4 to 35 in eight
                    // rounds.
                    for (int keyIndex = 4; keyIndex < 36; keyIndex = keyIndex + 4) {
                        t1 = tba[state0 & 0xff]
                                ^ tbb[state1 >> 8 & 0xff]
                                ^ tbc[state2 >> 16 & 0xff]
                                ^ tbd[state3 >>> 24]
                                ^ workingKey[keyIndex];
                        t2 = tba[state1 & 0xff]
                                ^ tbb[state2 >> 8 & 0xff]
                                ^ tbc[state3 >> 16 & 0xff]
                                ^ tbd[state0 >>> 24]
                                ^ workingKey[keyIndex + 1];
                        t3 = tba[state2 & 0xff]
                                ^ tbb[state3 >> 8 & 0xff]
                                ^ tbc[state0 >> 16 & 0xff]
                                ^ tbd[state1 >>> 24]
                                ^ workingKey[keyIndex + 2];
                        t4 = tba[state3 & 0xff]
                                ^ tbb[state0 >> 8 & 0xff]
                                ^ tbc[state1 >> 16 & 0xff]
                                ^ tbd[state2 >>> 24]
                                ^ workingKey[keyIndex + 3];
                        keyIndex = keyIndex + 4;
                        state0 = tba[t1 & 0xff]
                                ^ tbb[t2 >> 8 & 0xff]
                                ^ tbc[t3 >> 16 & 0xff]
                                ^ tbd[t4 >>> 24]
                                ^ workingKey[keyIndex];
                        state1 = tba[t2 & 0xff]
                                ^ tbb[t3 >> 8 & 0xff]
                                ^ tbc[t4 >> 16 & 0xff]
                                ^ tbd[t1 >>> 24]
                                ^ workingKey[keyIndex + 1];
                        state2 = tba[t3 & 0xff]
                                ^ tbb[t4 >> 8 & 0xff]
                                ^ tbc[t1 >> 16 & 0xff]
                                ^ tbd[t2 >>> 24]
                                ^ workingKey[keyIndex + 2];
                        state3 = tba[t4 & 0xff]
                                ^ tbb[t1 >> 8 & 0xff]
                                ^ tbc[t2 >> 16 & 0xff]
                                ^ tbd[t3 >>> 24]
                                ^ workingKey[keyIndex + 3];
                    }

                    int t0 = 36;
                    // The ninth full round uses key words 36 to 39.
                    t1 = tba[state0 & 0xff]
                            ^ tbb[state1 >> 8 & 0xff]
                            ^ tbc[state2 >> 16 & 0xff]
                            ^ tbd[state3 >>> 24]
                            ^ workingKey[t0++];
                    t2 = tba[state1 & 0xff]
                            ^ tbb[state2 >> 8 & 0xff]
                            ^ tbc[state3 >> 16 & 0xff]
                            ^ tbd[state0 >>> 24]
                            ^ workingKey[t0++];
                    t3 = tba[state2 & 0xff]
                            ^ tbb[state3 >> 8 & 0xff]
                            ^ tbc[state0 >> 16 & 0xff]
                            ^ tbd[state1 >>> 24]
                            ^ workingKey[t0++];
                    t4 = tba[state3 & 0xff]
                            ^ tbb[state0 >> 8 & 0xff]
                            ^ tbc[state1 >> 16 & 0xff]
                            ^ tbd[state2 >>> 24]
                            ^ workingKey[t0++];
                    // The last round skips column mixing and uses the S-box alone with key words
                    // 40 to 43. The encrypted block then becomes the state for the next eight
                    // characters.
                    state0 = (Sbox[t1 & 0xff] & 0xFF)
                            ^ (Sbox[t2 >> 8 & 0xFF] & 0xFF) << 8
                            ^ (Sbox[t3 >> 16 & 0xFF] & 0xFF) << 16
                            ^ ((Sbox[t4 >>> 24] << 24)
                            ^ (workingKey[t0++]));

                    state1 = (Sbox[t2 & 0xFF] & 0xFF)
                            ^ (Sbox[t3 >> 8 & 0xFF] & 0xFF) << 8
                            ^ (Sbox[t4 >> 16 & 0xFF] & 0xFF) << 16
                            ^ (Sbox[t1 >>> 24] << 24)
                            ^ (workingKey[t0++]);

                    state2 = (Sbox[t3 & 0xFF] & 0xFF)
                            ^ (Sbox[t4 >> 8 & 0xFF] & 0xFF) << 8
                            ^ (Sbox[t1 >> 16 & 0xFF] & 0xFF) << 16
                            ^ (Sbox[t2 >>> 24] << 24)
                            ^ (workingKey[t0++]);

                    state3 = (Sbox[t4 & 0xFF] & 0xFF)
                            ^ (Sbox[t1 >> 8 & 0xFF] & 0xFF) << 8
                            ^ (Sbox[t2 >> 16 & 0xFF] & 0xFF) << 16
                            ^ (Sbox[t3 >>> 24] << 24)
                            ^ (workingKey[t0++]);
                }
                try {
                    // Each state word gives two characters, first its upper 16 bits and then its
                    // lower 16 bits. For i = 9, i % 8 is 1, so the character is XOR-ed with the
                    // low half of state0 from the second block.
                    switch (i % 8) {
                        case 0:
                            // The cast to char keeps only the low 16 bits, so shifting by 16
                            // selects the upper half of the word.
                            result[i] = (char) (result[i] ^ (state0 >> 16));
                            break;
                        case 1:
                            result[i] = (char) (result[i] ^ (state0));
                            break;
                        case 2:
                            result[i] = (char) (result[i] ^ (state1 >> 16));
                            break;
                        case 3:
                            result[i] = (char) (result[i] ^ (state1));
                            break;
                        case 4:
                            result[i] = (char) (result[i] ^ (state2 >> 16));
                            break;
                        case 5:
                            result[i] = (char) (result[i] ^ (state2));
                            break;
                        case 6:
                            result[i] = (char) (result[i] ^ (state3 >> 16));
                            break;
                        case 7:
                            result[i] = (char) (result[i] ^ (state3));
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {

                }
            }
        } catch (Exception e) {

        }
        // The result always has the same length as src, because each character is XOR-ed in place.
        return new String(result);
    }


}
