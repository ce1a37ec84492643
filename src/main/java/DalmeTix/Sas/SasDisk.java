/*
 * Extends SCSIDisk with SAS-host details: it checks and removes the disk's Linux registration
 * through sysfs paths built from the controller's system id and the OS device id. It also holds
 * its own 2 MiB copy buffer plus state for pausing and for an opened device. The native library
 * named Ports is loaded once, when the class loads, after the working directory is added to the
 * library search path.
 */
package DalmeTix.Sas;

import DalmeTix.ATAChannel;
import DalmeTix.SCSI.SCSIDisk;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Helper;
import Common.Result;

import java.io.File;
import java.io.IOException;

public class SasDisk extends SCSIDisk {

	protected static final int SCSI_DATA_NONE = -1;
	protected static final int SCSI_DATA_TO_DEVICE = -2;
	protected static final int SCSI_DATA_FROM_DEVICE = -3;
	
	protected static final int SENSE_BUFFER_LENGTH = 32;
	
    protected static final int LBA_15_8_CDB_INDEX = 7;
    protected static final int LBA_7_0_CDB_INDEX = 8;
    protected static final int LBA_31_24_CDB_INDEX = 9;
    protected static final int LBA_23_16_CDB_INDEX = 10;
    protected static final int LBA_48_40_CDB_INDEX = 11;
    protected static final int LBA_39_32_CDB_INDEX = 12;
	
    protected String __DeviceLetters;
    protected int __OpenedDeviceID;
    private final Object __OpenedDeviceLock = new Object(); 
      
    protected byte[] __InquiryData = new byte[0];
    protected byte[] __SerialNumberData;
    
    final CopyBuffer __Buffer;
    
    protected boolean __IsPaused;
    private final Object __PausedLockObject;
    private Result __LastOperationResult;

	private static final String C_LIBRARY_NAME = "Ports";
	protected static final String DEV_SD = "/dev/sd";
	static {
       // Make the native library in the working directory loadable
       String currDir = new File(".").getAbsolutePath();
	   try {
		   // A failure here is only logged; loadLibrary still runs and throws UnsatisfiedLinkError
		   // if the library cannot be found.
		   Helper.AddLibraryDirectory(currDir);
	   } catch (IOException ex) {
		   AtolaLogger.WriteError("SCSIDisk static code: " + ex.toString());
	   }
       System.loadLibrary(C_LIBRARY_NAME);
	}
	
	public SasDisk(ATAChannel channel, String deviceLetters, int linuxDeviceId){
		super(channel, deviceLetters, linuxDeviceId);
		__DeviceLetters = deviceLetters;
    	__OpenedDeviceID = -1;
    	__Buffer = new CopyBuffer(2*1024*1024);
     	__Buffer.SetStaticByteBufferType();
     	__IsPaused = false;
    	__PausedLockObject = new Object();
 	}
    
	public boolean IsRegisteredInOS()
	{
		SasController controller = (SasController)__Channel.Controller();
	    
		// Example: system id 0 and OS device id 2 give /sys/class/scsi_device/0:0:2:0; the disk
		// counts as registered exactly when that path exists.
		String devicePath = String.format("%s%d:0:%d:0", "/sys/class/scsi_device/", controller.SystemId(), __OSDeviceId);
	    File classFile = new File(devicePath);
	    return classFile.exists();
	}

	public void UnregisterInOS() throws IOException {
		// The device is closed before deletion is requested.
		CloseDevice();
    	SasController controller = (SasController)__Channel.Controller();
		String devicePath = String.format("%s%d:0:%d:0", "/sys/class/scsi_device/", controller.SystemId(), __OSDeviceId);
		
	    // Writing 1 to the device's delete file asks the Linux SCSI layer to remove that device.
	    String command = String.format("echo 1 > %s/device/delete", devicePath);
	    Process p = Runtime.getRuntime().exec(new String[]{"/bin/bash", "-c", command});
	    try {
			p.waitFor();
		} catch (InterruptedException ex) {
        	// An interrupt is only logged, and the delay below still runs.
        	AtolaLogger.WriteError("SCSIDisk.UnregisterInOS: " + ex.toString());
		}
	    
		// Give the OS time to remove the disk before returning.
		int DEREGISTRATION_DELAY = 5000; //ms
		Helper.ThreadSleep(DEREGISTRATION_DELAY);
	}
    
	/**
	 * Package-private, so only classes in this package can change the letters.
	 */
	void SetDiskLetters(String diskLetters){
		__DeviceLetters = diskLetters;
	}    
}
