package DalmeTix;

import DalmeTix.Enums.IDERegister;

import java.util.EnumMap;

/**
 * One value per IDE register; a register never set reads as zero.
 */
public class ATARegisters {

    private final EnumMap<IDERegister, Byte> __Values = new EnumMap<>(IDERegister.class);

    public void Set(IDERegister register, byte value) {
        __Values.put(register, value);
    }

    public byte Get(IDERegister register) {
        return __Values.getOrDefault(register, (byte) 0);
    }
}
