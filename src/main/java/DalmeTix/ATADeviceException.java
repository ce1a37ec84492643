/*
 * A checked exception that only wraps a cause and passes it straight to Exception.
 */
package DalmeTix;

public class ATADeviceException extends Exception {

    public ATADeviceException(Throwable cause) {
        super(cause);
    }
}
