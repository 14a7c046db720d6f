package com.starmicronics.starioextension;

class CheckDigitCalculator {
    // Modulo 10 check digit over ASCII digits, alternating weights 3 and 1 from the last digit
    static byte calculateCheckDigit(byte[] data, int digits) {
        // length checks
        if (data.length < digits) {
            throw new IllegalStateException();
        }

        // Only the first `digits` bytes are read; any extra bytes are ignored.
        int sum = 0;

        for (int i = digits - 1; i >= 0; i--) {
            // The last digit always gets weight 3, whatever the parity of digits. Example "123":
            // 3*3 + 2*1 + 1*3 = 14, so the check digit is 10 - 4 = 6.
            int j = (i + (digits - 1) % 2) % 2;

            if (j == 0) {
                sum += (data[i] - (byte)0x30) * 3;
            }
            else {
                sum += data[i] - (byte)0x30;
            }
        }

        int mod = sum % 10;
        // A sum that is a multiple of 10 gives '0', not 10.
        int digit = mod != 0 ? 10 - mod : mod;
        return (byte)(digit + (byte)0x30);
    }
}
