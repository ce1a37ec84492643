/*
 * Ties one SAS phy, given as __PortNumber, to a Linux block device by walking sysfs.
 * GetSasDeviceId turns the phy into an end-device number, FindSasDiskFolder builds that end
 * device's folder, and GetDiskLetter follows the folder down to the "sd" name. WaitRDY repeats
 * this walk until letters appear. InitializeDisk needs those letters; it builds the disk object in
 * slot 0, switching to an ATA pass-through disk when the SCSI vendor reads as ATA, and spins the
 * disk up unless Identify reports it locked.
 */
package DalmeTix.Sas;

import DalmeTix.ATAController;
import DalmeTix.SCSI.ATAPassThroughDisk;
import DalmeTix.SCSI.SCSIChannel;
import DalmeTix.SCSI.SCSIDeviceException;
import DalmeTix.SCSI.SCSIDisk;
import DalmeTix.System.SasDeviceRecognizer;

import Common.AtolaLogger;
import Common.Enums.ATAResult;
import Common.Helper;
import Common.Result;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.PortCommutation;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.TimerTask;

public class SasChannel extends SCSIChannel {

    // SAS properties
    private final static String ATA_VENDOR_ID = "ATA";
    /**
     * Formatted with the controller's system id and the end-device number; FindSasDiskFolder shows
     * a worked path.
     */
    private static final String SAS_PORT = "/sys/class/sas_port/port-%d:%d";
    private static final String SAS_DEVICE_SUBFOLDER = "/device/end_device-%d:%d/";
    private static final String SAS_DETECT_DEVICE_SUBFOLDER = "/device/port/";
    private static final String SAS_DEVICE_PATTERN = "end_device-%d:";
    
    private int __PortNumber = 0;

	/**
	 * devLetters is not stored, because the letters are found later by WaitRDY; systemId becomes
	 * the phy index that GetSasDeviceId reads.
	 */
	public SasChannel(ATAController parent, int systemId, String devLetters) {
		super(parent, (byte) 0, PortCommutation.None);
		__PortNumber = systemId;
	}

	/**
	 * Descends through the target folder, the SCSI device folder and its block folder, and returns
	 * the letters after "sd" (for example "sdc" gives "c"); a missing step at any level yields an
	 * empty string.
	 */
	public String GetDiskLetter(String sasDiskFolder)
	{
	    File diskFolder = new File(sasDiskFolder);
	    if (!diskFolder.exists()) return "";
	    String targetDir = Helper.GetFirstFile(diskFolder, "target");
	    if (targetDir == null) return "";
	    File targetFolder =  new File(sasDiskFolder + "/" + targetDir);
	    
	    String diskDir = Helper.GetFirstFile(targetFolder, ":");
	    if (diskDir == null) return "";
	    
	    File blockFolder = new File(targetFolder.getAbsolutePath() + "/" + diskDir + "/block");
	    if (!blockFolder.exists()) return "";
	    
	    String sdName = Helper.GetFirstFile(blockFolder, "sd");
	    if (sdName != null && sdName.startsWith("sd")){
	    	return sdName.substring(2);
	    }
	    
	    return "";
	}

	
	/**
	 * A vendor string containing "ATA" marks the disk as one that takes ATA commands; a missing or
	 * unreadable vendor file counts as not ATA.
	 */
	private boolean IsAtaPassThroughDisk(SasDisk disk)
	{
		SasController controller = (SasController)__Controller;
		
		// Example: controller 0 and OS device id 2 read
		// /sys/class/scsi_device/0:0:2:0/device/vendor.
		String vendorFilePath = String.format("/sys/class/scsi_device/%d:0:%d:0/device/vendor", 
				controller.SystemId(), disk.OSDeviceId());
    	File vendorFile = new File(vendorFilePath);
    	if (!vendorFile.exists()) return false;
    	
    	String text = "";
 		try {
 			text = Helper.ReadTextFile(vendorFile);
			return text.contains(ATA_VENDOR_ID);
		} catch (IOException ex) {
			AtolaLogger.WriteWarning(ex);
    		return false;
		}
	}

	/**
	 * Returns true when the path is missing, is not a folder, or is an empty folder.
	 */
	private boolean IsBadDirectory(File phyDir){
		String errorMessage = "";
    	if (!phyDir.exists()) errorMessage = "Path doesn't exist: " + phyDir.getAbsolutePath();
    	else if (!phyDir.isDirectory()) errorMessage = "Path is not a directory: " + phyDir.getAbsolutePath();
    	else if (phyDir.list().length == 0) errorMessage = "Folder is empty: " + phyDir.getAbsolutePath();

    	if (!errorMessage.isEmpty()) return true;
    	else return false;
	}

	/**
	 * Returns the end-device number for a phy, or -1 when the phy folder is unusable or no
	 * matching end device is listed.
	 */
	private int GetSasDeviceId(SasController controller, int sasPhyIndex) {
		String phyPath = "/sys/class/sas_phy/" + String.format("phy-%d:", controller.SystemId()) + sasPhyIndex;
		File phyDir = new File(phyPath);
        if (IsBadDirectory(phyDir)) return -1;
        
        // Get end_device number from "end_device-%d:%d" folder
        String sasDevicePath = phyPath + "/device/port/";
        File sasDeviceDir = new File(sasDevicePath);

        int channelId = -1;
        // Without a usable port folder, the number comes from the last character of the phy path;
        // for example, "phy-0:3" gives 3.
        if (IsBadDirectory(sasDeviceDir)) {
        	String channelStrId = phyPath.substring(phyPath.length()-1);
        	try{
        		channelId = Integer.parseInt(channelStrId);
        		return channelId;
        	} catch (NumberFormatException ex){
        		return -1;
        	}
        }
        
        final String endDevicePattern = String.format(SAS_DEVICE_PATTERN, controller.SystemId());
        // Example: with system id 0 the pattern is "end_device-0:", so an entry "end_device-0:5"
        // gives 5.
        String[] endDeviceFiles = sasDeviceDir.list(new FilenameFilter(){
        	public boolean accept(File dir, String name){
        		return name.startsWith(endDevicePattern);
        	}
        });
        
        // only the first matching end device is used
        for (String endDeviceFile: endDeviceFiles){
        	String diskId = endDeviceFile.replace(endDevicePattern, "");
        	// A suffix that is not a number throws NumberFormatException to the caller.
        	channelId = new Integer(diskId);
        	break;
        }
        
		return channelId;
    }

	/**
	 * Polls like the base class but takes letters from the sysfs walk, looking up the folder again
	 * on each poll because the end device may appear only after the wait has started.
	 */
	@Override
	public ATAResult WaitRDY(ATADeviceLocation atadl, int timeout_ms) {
		synchronized (__Timer) {
			__Counter = 0;
			TimerTask ttask = new TimerTask() { @Override public void run() { __Counter++; }};
			__Timer.schedule(ttask, 0, WAIT_READY_COUNTER_INTERVAL);
			String sasDiskFolder = FindSasDiskFolder();
			__DiskLetters = GetDiskLetter(sasDiskFolder);
            try {
            	while ((__DiskLetters == null || __DiskLetters.isEmpty()) && (__Counter <= timeout_ms)) {
            		if (IsAborted()) {
            			CancelAbortCurrentOperation();
            			__Counter = 0;
            			return ATAResult.ataUserAborted;
            		}

            		Helper.ThreadSleep(50);

            		sasDiskFolder = FindSasDiskFolder();
            		__DiskLetters = GetDiskLetter(sasDiskFolder);
            	}

            	if ((__Counter > timeout_ms) && (__DiskLetters == null || __DiskLetters.isEmpty())) {
            		return ATAResult.ataRDYTimeout;
            	}
            } finally {
            	ttask.cancel();
            	__Timer.purge();
            }
            return ATAResult.ataOk;
		}
	}

	public void InitializeDisk() throws SCSIDeviceException
	{
		// WaitRDY must have succeeded first so that __DiskLetters is set.
		if (__DiskLetters == null || __DiskLetters.isEmpty())
			    throw new SCSIDeviceException("Initialization error: Disk letter is empty");

		SasController controller = (SasController)__Controller;

		int sasDiskId = GetSasDeviceId(controller, __PortNumber);

    	int linuxDeviceId = SasDeviceRecognizer.GetScsiDeviceId(controller, sasDiskId);

		SasDisk disk = new SasDisk(this, __DiskLetters, linuxDeviceId);

		// Slot 0 holds the SAS disk during the inquiry and the vendor check; for ATA disks it is
		// replaced below by the pass-through disk.
		__Devices[0] = disk;
		disk.ScsiInquiry();
		boolean isAtaPassThroughDisk = IsAtaPassThroughDisk(disk);
		if (isAtaPassThroughDisk)
		{
			ATAPassThroughDisk atpDisk = new ATAPassThroughDisk(this, __DiskLetters, linuxDeviceId);
			Result identifyResult = atpDisk.Identify();
			__Devices[0] = atpDisk;
			
			// Identify's bytes decide whether the disk is locked, and a locked disk is left
			// without spin-up; SpinUp is sent through the SasDisk object even though slot 0 now
			// holds the pass-through disk.
			boolean diskLocked = Helper.IsDiskLocked(identifyResult.Bytes());
		
			if (!diskLocked)
			{
				disk.SpinUp();
			}
		
		}
		else
		{
			disk.SpinUp();
		}

		return;
	}

	@Override
	public SCSIDisk Disk() {
		return (SCSIDisk)Device();
	}

	@Override
	public byte Index() {
		// Finds this channel's position in the controller's list by identity, casting every entry
		// to SasChannel; returns -1 when the channel is absent.
		for (int i = 0; i < __Controller.Channels().size(); i++){
			SasChannel c = (SasChannel)__Controller.Channels().get(i);
			if (this == c) return (byte)i;
		}
		return -1;
	}

	
    public String FindSasDiskFolder()
    {
    	SasController controller = (SasController)__Controller;
        int diskSystemId = GetSasDeviceId(controller, __PortNumber);
		String sasDiskFolder = "";
		if (diskSystemId >= 0){
			// Example: system id 0 and end device 5 give
			// /sys/class/sas_port/port-0:5/device/end_device-0:5/; a negative end-device id leaves
			// the result empty.
			String portPath = String.format(SAS_PORT, controller.SystemId(), diskSystemId);
			sasDiskFolder = portPath + String.format(SAS_DEVICE_SUBFOLDER, controller.SystemId(), diskSystemId);
    	}
        return sasDiskFolder;
    }


}
