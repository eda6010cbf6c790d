/*
 * Builds a table indexed by IdType ordinal in which SN gives 1, IMEI gives 2 and UDID gives 3,
 * while EMPTY keeps the default 0. Each assignment catches NoSuchFieldError, so the class still
 * loads if one of these enum constants is absent at run time.
 */
package device.idmap;

import device.identity.IdType;

// Maps IdType ordinals to switch case labels.
public class IdTypeSwitchMap {
    public static final int[] $SwitchMap$device$identity$IdType;

    static {
        $SwitchMap$device$identity$IdType = new int[IdType.values().length];
        try {
            $SwitchMap$device$identity$IdType[IdType.SN.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$device$identity$IdType[IdType.IMEI.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$device$identity$IdType[IdType.UDID.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
