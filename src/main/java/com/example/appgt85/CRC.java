/*
 * Computes a 16-bit CRC over the first length elements, most significant bit first, with
 * polynomial 0x1021 and start value 0xFFFF, shifting each element into the top byte.
 */
package com.example.appgt85;

public class CRC {
    /* contrl sum */
    static public int crc16(short[] data, int length) {
        int i, j;
        int crc = 0xFFFF;
        int polynomial = 0x1021;
        for (i = 0; i < length; i++)
        {
            crc ^= (data[i] << 8);
            for (j = 0; j < 8; j++)
            {
                if ((crc & 0x8000) == 0x8000)
                    crc = ((crc << 1) ^ polynomial);
                else crc = (crc << 1);
            } //next j
            crc &= 0xFFFF;
        } //next i
        return crc;
    } //end crc16
}
