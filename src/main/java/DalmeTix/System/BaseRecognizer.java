/*
 * Finds disk controllers on a Linux host from command output and sysfs, and returns them as
 * ATAController objects. FindDrives runs lspci and hands its text to CreateControllers. That
 * method picks at most one SATA controller by matching description phrases and has the subclass's
 * CreateController build it. It then runs lsusb and adds an IDE bridge controller when the
 * bridge's USB id appears. The other helpers parse lspci text and the PCI sysfs tree for
 * subclasses. The class keeps no state between calls.
 */
package DalmeTix.System;

import DalmeTix.ATAController;
import DalmeTix.ATADeviceException;
import DalmeTix.HDDController;
import DalmeTix.IDEBridge.IDEBridgeChannel;
import DalmeTix.IDEBridge.IDEBridgeController;

import Common.AtolaLogger;
import Common.CommonConstants;
import Common.Helper;

import dalmetix.Enums.PortCommutation;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public abstract class BaseRecognizer
{	 
    protected static final String LSPCI_COMMAND = "lspci -v";
    protected static final String LSPCI_COMMAND_FROM_SBIN = "/sbin/lspci -v";
    protected static final String LSUSB_COMMAND = "lsusb";
    protected static final String LSUSB_COMMAND_FROM_SBIN = "/usr/sbin/lsusb";
    protected static final String IO_PORTS_PHRAZE = "I/O ports at";    
    protected static final String BASE_DEVICE_DIRECTORY = "/sys/devices/pci0000:00";
    protected static final String SLOT_DIRECTORY_PREFIX = "0000:";
    protected static final String HOST_WORD = "host";
    protected static final int ALT_PORT_OFFSET = 2;
    protected static final String SATA_IDE_CONTROLLER_PHRAZE = "SATA IDE Controller";
    protected static final String SATA_CONTROLLER_PHRAZE = "SATA Controller";
    protected static final String SATA_AHCI_CONTROLLER_PHRAZE = "SATA AHCI Controller";
    protected static final String IDE_CONTROLLER_PHRAZE = ") IDE Controller";
    protected static final String SIZE_PATTERN = "[size=";
    protected static final int IDE_PRIMARY_BASE_PORT = 0x1F0;
    protected static final int IDE_PRIMARY_ALT_PORT = 0x3F6;
    protected static final int IDE_SECONDARY_BASE_PORT = 0x170;
    protected static final int IDE_SECONDARY_ALT_PORT = 0x376;
    protected static final String UNAME_LINUX_COMMAND = "uname -a";
    
    
    /**
     * Both ids are formatted as lowercase hex joined by a colon, the form lsusb prints. The pair
     * is matched anywhere in the output, so any line containing it counts.
     */
    protected boolean IsIdeBridgePresent(String lsUsbOutput)
    {                
        // IDE bridge USB vendor:product id as printed by lsusb
        return lsUsbOutput.contains(String.format("%x:%x", 0xA71A, 0x6830));
    }    
    
    /**
     * Always yields exactly one IDEBridgeChannel, which is given the controller as its owner. The
     * channel and the log line are created whether or not a drive is attached.
     */
    protected IDEBridgeController CreateIDEBridgeController()
    {
        IDEBridgeController result = new IDEBridgeController();
        IDEBridgeChannel channel = new IDEBridgeChannel(result);
        result.Channels().add(channel);
        AtolaLogger.WriteInfo("IDE Bridge device channel is found");
        return result;
    }
    
    /**
     * Hook called by CreateControllers with the matched phrase, the full lspci text and the port
     * kind. A null result means no controller is added for that phrase.
     */
    protected abstract HDDController CreateController(String controllerPhraze, String deviceInfo, PortCommutation portCommutation);
    
    protected void CreateChannels(HDDController controller, ArrayList<String> ports, String slotName, PortCommutation portCommutation) throws ATADeviceException
    {
    }
    
    /**
     * Lists the sysfs directory of PCI slot slotName and keeps the number after each entry named
     * host<N>. Entries with a non-numeric tail are skipped. The numbers are sorted as integers, so
     * host10, host2 and hostX give [2, 10].
     */
    protected Integer[] GetDeviceIdentifiers(String slotName)
    {
        File file = new File(BASE_DEVICE_DIRECTORY + "/" + SLOT_DIRECTORY_PREFIX + slotName);        
        String[] children = file.list();
        
        ArrayList<Integer> deviceIdList = new ArrayList<Integer>();
        
        for (int i = 0; i < children.length; i++)
        {            
            String childFile = children[i];            
            if (childFile.startsWith(HOST_WORD))
            {                
                childFile = childFile.substring(HOST_WORD.length());
                    
                try
                {
                    int deviceId = Integer.parseInt(childFile);
                    deviceIdList.add(deviceId);
                }                
                catch (NumberFormatException exc){}
            }            
        }
        
        Integer[] deviceIds = (Integer[]) Helper.ConvertToArray(deviceIdList, Integer.class);
        Arrays.sort(deviceIds);        
        return deviceIds;       
    }
    
    /**
     * Returns the text before the first space, which on an lspci line is the slot address. For
     * example, '00:1f.2 SATA controller: ...' gives '00:1f.2'.
     */
    protected String GetSlotName(String deviceInfo)
    {
        int firstSpaceIndex = deviceInfo.indexOf(" ");
        return deviceInfo.substring(0, firstSpaceIndex);
    }
    
    
    /**
     * An empty result from the /sbin path counts as failure, and the bare command is then tried
     * through the shell's search path.
     */
    protected String RunLsPciCommand()
    {
        String result = Helper.RunShellCommand(LSPCI_COMMAND_FROM_SBIN);
        if (result.isEmpty())
        {
            result = Helper.RunShellCommand(LSPCI_COMMAND);
        }
        return result;
    }
    
    /**
     * Reverse order from RunLsPciCommand: the bare command first, then the /usr/sbin path if the
     * output is empty.
     */
    protected String RunLsUsbCommand()
    {
        String result = Helper.RunShellCommand(LSUSB_COMMAND);
        if (result.isEmpty())
        {
            result = Helper.RunShellCommand(LSUSB_COMMAND_FROM_SBIN);
        }
        return result;
    }
    
    protected ATAController[] CreateControllers(String deviceInfo) throws ATADeviceException
    {
        ArrayList<ATAController> list = new ArrayList<ATAController>();

        HDDController sataController = null;

        // The checks run from most to least specific. When the text holds several SATA phrases,
        // the AHCI one wins, then SATA IDE, then plain SATA Controller, and only one controller is
        // built.
        if (deviceInfo.contains(SATA_AHCI_CONTROLLER_PHRAZE))
        {
            sataController = CreateController(SATA_AHCI_CONTROLLER_PHRAZE, deviceInfo, PortCommutation.SATA);
        }
        else if (deviceInfo.contains(SATA_IDE_CONTROLLER_PHRAZE))
        {
            sataController = CreateController(SATA_IDE_CONTROLLER_PHRAZE, deviceInfo, PortCommutation.SATA);
        }
        else if (deviceInfo.contains(SATA_CONTROLLER_PHRAZE))
        {
            sataController = CreateController(SATA_CONTROLLER_PHRAZE, deviceInfo, PortCommutation.SATA);
        }
        
        if (sataController != null)
        {
            list.add(sataController);
        }
        
        String lsUsbOutput = RunLsUsbCommand();
        boolean ideBridgePresent = IsIdeBridgePresent(lsUsbOutput);        
        
        // We have IDE bridge
        if (ideBridgePresent)        
        {                     
            IDEBridgeController ideController = CreateIDEBridgeController();
            list.add(ideController);
        }
        
        ATAController[] result = new ATAController[list.size()];
        list.toArray(result);
        return result;
    }
    
    /**
     * Walks backwards from controllerPhrazeIndex to the previous newline, using only the first
     * char of CommonConstants.NEW_LINE, and returns everything from the start of that line onward.
     * For 'a\nb X' with index 4, the walk stops at index 1 and returns 'b X'. With no newline
     * before the index, index ends at -1 and the whole text is returned.
     */
    protected String TakeSubstringStartingFromId(String deviceInfo, int controllerPhrazeIndex)
    {
        char ch = deviceInfo.charAt(controllerPhrazeIndex);
        int index = controllerPhrazeIndex;
        
        char newLineChar = CommonConstants.NEW_LINE.charAt(0);
        while(ch != newLineChar && --index >= 0)
        {            
            ch = deviceInfo.charAt(index);            
        }
        
        return deviceInfo.substring(index + 1);
    }    
    
    /**
     * Expects text that starts with an lspci size tag such as ' [size=8]'. It trims, cuts up to
     * the first ']', strips '[size=' and ']' and parses the rest. Only 4 or 8 pass. '[size=1K]'
     * fails to parse, is logged and gives false, and text without ']' gives an empty string that
     * fails the same way.
     */
    protected boolean IsPortSizeOK(String deviceInfo)
    {
        deviceInfo = deviceInfo.trim();
        
        int bracketSpaceIndex = deviceInfo.indexOf("]");
        String size = deviceInfo.substring(0, bracketSpaceIndex + 1);
        String portSizeString = size.replace(SIZE_PATTERN, "").replace("]", "");
        
        int portSize = -1;
        try
        {
            portSize = Integer.parseInt(portSizeString);
        }
        catch (NumberFormatException e)
        {
            AtolaLogger.WriteWarning(e.getMessage());
        }
        
        return (portSize == 8 || portSize == 4);
    }
        
    /**
     * Empty lspci output and an ATADeviceException from CreateControllers both return an empty
     * array, so these failures never reach the caller as null.
     */
    public ATAController[] FindDrives()
    {        
        // Reading output of 'lspci -v' command        
        String commandResult = RunLsPciCommand();
        if (commandResult.equals(""))
        {
            return new ATAController[0];
        }                
        
        ATAController[] result = new ATAController[0];
        try
        {
            result = CreateControllers(commandResult);            
        }
        catch (ATADeviceException ex)
        {
            AtolaLogger.WriteError("LinuxRecognizer.CreateControllers: " + ex.toString());
        }        
        return result;
    }
}
