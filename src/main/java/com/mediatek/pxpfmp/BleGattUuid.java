/*
 * Builds full 128-bit UUIDs from 16-bit numbers once, in static fields, grouped into service and
 * characteristic holders.
 */
package com.mediatek.pxpfmp;

import java.util.UUID;

/**
 * The Bluetooth SIG numbers of the services and characteristics PXP and FMP use, on the
 * Bluetooth base UUID.
 */
public class BleGattUuid {

    private static UUID fromShort(int number) {
        // The number fills the first 32 bits as eight hex digits. For example, 0x1802 gives
        // 00001802-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", number));
    }

    public static final class Service {
        public static final UUID IMMEDIATE_ALERT = fromShort(0x1802);
        public static final UUID LINK_LOST = fromShort(0x1803);
        public static final UUID TX_POWER = fromShort(0x1804);
    }

    public static final class Char {
        public static final UUID ALERT_LEVEL = fromShort(0x2A06);
        public static final UUID TX_POWER_LEVEL = fromShort(0x2A07);
    }
}
