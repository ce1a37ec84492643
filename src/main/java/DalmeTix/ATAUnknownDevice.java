/*
 * Occupies a device slot where no device was identified. It is built with empty identify data, and
 * each read, verify and native max address method it overrides throws
 * UnsupportedOperationException; HDDChannel.IsDeviceAttached skips devices of this type.
 */
package DalmeTix;

import Common.ATAResultWithData;

import dalmetix.Enums.ATADeviceLocation;

/**
 * Fills a device slot while no device is known there; it has nothing to read.
 */
public class ATAUnknownDevice extends ATADevice {

    public ATAUnknownDevice(ATAChannel channel, ATADeviceLocation location, int deviceId) {
        // An idsNotDetected identify result also carries an empty array, so IdentifyDataEquals is
        // true against this device.
        super(channel, location, deviceId, new byte[0]);
    }

    @Override
    public byte[] GetHashSetStandardMode() {
        throw new UnsupportedOperationException("No device");
    }

    @Override
    public ATAResultWithData ReadNativeMaxAddressExt() {
        throw new UnsupportedOperationException("No device");
    }

    @Override
    public ATAResultWithData ReadNativeMaxAddress() {
        throw new UnsupportedOperationException("No device");
    }

    @Override
    public ATAResultWithData ReadVerifyLBA28(long LBA, short sectorCount, int timeout) {
        throw new UnsupportedOperationException("No device");
    }

    @Override
    public ATAResultWithData ReadVerifyLBA48(long LBA, short sectorCount, int timeout) {
        throw new UnsupportedOperationException("No device");
    }
}
