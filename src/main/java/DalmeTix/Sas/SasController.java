/*
 * Keeps the SAS host's Linux system id, which the channels and disks use to build sysfs paths, and
 * finds a source disk by waiting on channel 0 and then initializing it. Reloading the driver
 * rereads the id, so later paths use whatever id SasDeviceRecognizer reports after the reload.
 */
package DalmeTix.Sas;

import DalmeTix.ATAConstants;
import DalmeTix.ATADisk;
import DalmeTix.HDDController;
import DalmeTix.SCSI.SCSIDeviceException;
import DalmeTix.System.SasDeviceRecognizer;

import Common.AtolaLogger;
import Common.Enums.ATAResult;
import Common.Helper;

import dalmetix.Enums.ATADeviceLocation;

/*************************************************************************
 * Serial Attached SCSI controller.
 *
 */
public class SasController extends HDDController {
	
    private int __SystemId;
    private String __Name;
    
    public SasController(int systemId) {
        super(0, "SAS Controller", "SAS Controller", true);
        __SystemId = systemId;
    }
    
    private void UpdateSystemId() {
    	__SystemId = SasDeviceRecognizer.GetControllerSystemId();
    }

	public final int SystemId() {
		return __SystemId;
	}
	
	public SasChannel Channel(int index){
		return (SasChannel)(Channels().get(index));
	}

    public String Name() { return __Name; }
    public void SetName(String name) {
        if (name == null)
            throw new IllegalArgumentException("identifier");
        __Name =  name;
    }
    
    public void ReloadDriver() {
    	// Unloads and reloads the kernel driver with a 3-second pause in between, then refreshes
    	// the system id.
    	Helper.RunShellCommand("rmmod " + "mvsas");
    	Helper.ThreadSleep(3000);
    	Helper.RunShellCommand("modprobe " + "mvsas");
    	UpdateSystemId();
    }
    
    /**
     * Waits for a disk on the first channel and initializes it.
     * Returns null if no disk became ready.
     */
	@Override
	public ATADisk FindSourceDisk() {
		ATADisk result = null;
		try{
 			// Channel 0 must exist in Channels(); InitializeDisk runs only after ataOk, and a
 			// SCSIDeviceException is logged and leaves the result null.
 			ATAResult waitReadyResult = Channel(0).WaitRDY(ATADeviceLocation.dlMaster, ATAConstants.READY_TIMEOUT);
  			if (waitReadyResult == ATAResult.ataOk){
				Channel(0).InitializeDisk();
				result = Channel(0).Disk();
			}	
		} catch(SCSIDeviceException ex){
			AtolaLogger.Write(ex);
		}

		return result;
	}

}
