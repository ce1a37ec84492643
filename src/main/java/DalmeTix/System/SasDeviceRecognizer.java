/*
 * Builds a single SAS controller from the Linux sysfs SAS classes instead of from lspci output.
 * FindDrives takes the controller number from the first host entry under /sys/class/sas_host, then
 * checks /sys/class/sas_phy. It adds one channel for each 'phy-<controller>:<n>' entry, in numeric
 * order. GetScsiDeviceId maps an end device on that controller to its SCSI target number. Missing
 * paths are logged and reported as -1 or an empty array.
 */
package DalmeTix.System;

import DalmeTix.ATAController;
import DalmeTix.HDDController;
import DalmeTix.Sas.SasChannel;
import DalmeTix.Sas.SasController;

import Common.AtolaLogger;
import Common.Helper;

import dalmetix.Enums.PortCommutation;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

public class SasDeviceRecognizer extends BaseRecognizer
{
    public static final String PHY_PATH = "/sys/class/sas_phy";
    public static final String PHY_PATTERN = "phy-%d:";
    
    public static final String END_DEVICE_PATH = "/sys/class/sas_device/end_device-%d:%d/device";
    public static final String END_DEVICE_TARGET = "target%d:0:";
    
    // Path to find host - there can be more than one controller, but only
    // the first host found here is used
    private static final String HOST_PATH = "/sys/class/sas_host";        
    
    // Returns null on success, otherwise an error message
    private static String CheckFolder(File folder)
    {
        // The checks run in order, so only the first failure is reported: a missing path, then a
        // non-directory, then an empty listing.
        String errorMessage = null;
        
        if (!folder.exists())
        {
            errorMessage = "Path doesn't exist: " + folder.getAbsolutePath();
        }
        else if (!folder.isDirectory())
        {
            errorMessage = "Path is not a directory: " + folder.getAbsolutePath();
        }
        else if (folder.list().length == 0)
        {
            errorMessage = "Folder is empty: " + folder.getAbsolutePath();
        }                    
        
        return errorMessage;
    }
    
    private void CreateSASChannels(SasController controller, File phyDir)
    {
        final String pattern = String.format(PHY_PATTERN, controller.SystemId());        
        
        // Getting only names starting with "phy-<controller id>:"
        FilenameFilter filter = new FilenameFilter() 
        {
            @Override
            public boolean accept(File dir, String name) 
            {
                return name.startsWith(pattern);
            }
        };
        
        // Sorting parses the numeric tail, so phy-0:10 comes after phy-0:2, where a plain string
        // sort would put it first.
        String[] phyFiles = phyDir.list(filter);        
        // Channels follow the phy numbers, so channel i is phy i; names are letters from 'A'.
        Arrays.sort(phyFiles, Comparator.comparingInt(name -> Integer.parseInt(name.replace(pattern, ""))));
        
        char channelName = 'A';
        for(String phyFile: phyFiles)
        {
            String phyId = phyFile.replace(pattern, "");
            int channelId = new Integer(phyId);
            
            SasChannel channel = new SasChannel(controller, channelId, String.valueOf(channelName));
            controller.Channels().add(channel);
            channelName++;
        }
    }
    
    /**
     * Reads the first host entry from /sys/class/sas_host and removes 'host' from its name, so
     * 'host2' gives 2. A missing path, a non-directory or no host entry is logged and returns -1.
     */
    public static int GetControllerSystemId()
    {
        int systemId = -1;
        
        String errMessage = null;
        
        File hostDir = new File(HOST_PATH);        
        if (!hostDir.exists())
        {
            errMessage = "Path doesn't exist: " + HOST_PATH;
        }
        else if (!hostDir.isDirectory())
        {
            errMessage = "Path is not a directory: " + HOST_PATH;
        }                    
        else
        {
            String hostFile = Helper.GetFirstFile(hostDir, HOST_WORD);
            if (hostFile == null)
            {
                errMessage = "Host file is not found at: " + HOST_PATH;
            }
            else
            {
                // Result is here
                systemId = new Integer(hostFile.replaceAll(HOST_WORD, ""));
            }
        }
        
        if (errMessage == null)        
        {
            return systemId;
        }
        else
        {
            // Empty result            
            AtolaLogger.Write(errMessage);
            return -1;
        }
    }    
    
    /**
     * Returns an empty array when no controller id is found or the phy folder fails CheckFolder;
     * otherwise it returns a one-element array. The lspci-based CreateControllers of the base
     * class is not used on this path.
     */
    @Override
    public ATAController[] FindDrives()
    {
        // 1. Create controller id
        int systemId = GetControllerSystemId();
        if (systemId < 0)
        {
            return new ATAController[0];
        }
        
        SasController result = new SasController(systemId);
                        
        // 2. Get channels according to PHY
        File phyDir = new File(PHY_PATH);
        String errorMessage = CheckFolder(phyDir);
        if (errorMessage != null)
        {
            AtolaLogger.Write(errorMessage);
            return new ATAController[0];
        }
        
        CreateSASChannels(result, phyDir);                
        return new ATAController[]{result};        
    } 
    
    /**
     * Looks in '/sys/class/sas_device/end_device-<controller>:<device>/device' for the first entry
     * matching 'target<controller>:0:' and returns the number after that prefix. For example,
     * controller 0 with 'target0:0:3' gives 3. A folder that fails CheckFolder is logged as
     * critical and gives -1, and so does a missing target entry.
     */
    public static int GetScsiDeviceId(SasController controller, int sasDeviceId)
    {
        if (controller == null)
        {
            throw new IllegalArgumentException("controller");
        }

        // /sys/class/sas_device/end_device-0:0/device
        //      target0:0:0, target0:0:1, target0:0:3
        int controllerId = controller.SystemId();
        String endDevicePath = String.format(END_DEVICE_PATH, controllerId, sasDeviceId);
        File endDeviceDir = new File(endDevicePath);
        String errorMessage = CheckFolder(endDeviceDir);
        if (errorMessage != null)
        {
            AtolaLogger.WriteCritical(errorMessage);
            return -1;
        }
        
        String target = String.format(END_DEVICE_TARGET, controllerId);
        String targetFile = Helper.GetFirstFile(endDeviceDir, target);
        if (targetFile == null || targetFile.isEmpty())
        {
            return -1;
        }
        
        return new Integer(targetFile.replaceAll(target, ""));
    }

    /**
     * FindDrives here does not go through CreateControllers, so it never reaches this builder,
     * which throws UnsupportedOperationException if called.
     */
    @Override
    protected HDDController CreateController(String controllerPhraze, String deviceInfo, PortCommutation portCommutation)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
