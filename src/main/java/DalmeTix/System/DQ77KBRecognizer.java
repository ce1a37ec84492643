/*
 * Builds controllers for one fixed board layout. It makes an AHCI controller from the lspci entry
 * at slot 00:1f.2, a four-port USB controller, and an IDE bridge controller when lsusb lists the
 * bridge. Each controller gets its channels at once, with an unknown master device on each SATA
 * and USB channel. The static helpers map a USBChannel to sysfs paths under /sys/bus/usb/devices.
 * GetUSBDeviceLetters finds and stores the channel's bus and LUN, and ScsiUSBDevicePath and
 * GetUsbDeviceId read those stored values back.
 */
package DalmeTix.System;

import DalmeTix.AHCI.AHCIChannel;
import DalmeTix.AHCI.AHCIController;
import DalmeTix.ATAController;
import DalmeTix.ATADeviceException;
import DalmeTix.ATAUnknownDevice;
import DalmeTix.HDDChannel;
import DalmeTix.HDDController;
import DalmeTix.SCSI.SCSIChannel;
import DalmeTix.USB.USBChannel;
import DalmeTix.USB.USBController;

import Common.AtolaLogger;
import Common.Helper;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.PortCommutation;

import java.io.File;
import java.util.ArrayList;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class DQ77KBRecognizer extends BaseRecognizer
{        
    protected static final int AHCI_PORT_COUNT = 4;    
    protected static final int USB_PORT_COUNT = 4;
    
    // All patterns to search depend on Linux recognized ids
    protected static final String AHCI_CONTROLLER_PHRAZE = "00:1f.2";
    protected static final String USB_CONTROLLER_PHRAZE = "00:14.0";   
    
    // Linux USB paths for controller and devices        
    private static final String USB_DEVICE_PATH = "/sys/bus/usb/devices/%d-%d";
    private static final String USB_DEVICE_ID_PATH = "/sys/bus/usb/devices/%d-%d:1.0";
    
    /**
     * Builds the interface directory '<bus>-<port>:1.0' for the channel. For example, bus 2 and
     * port 7 give /sys/bus/usb/devices/2-7:1.0, under which the host and target entries are
     * searched.
     */
    private static String USBDeviceIDPath(USBChannel channel)
    {
        return String.format(USB_DEVICE_ID_PATH, channel.GetBus(), channel.OSChannelId());
    }
    
    @Override
    protected HDDController CreateController(String controllerPhraze, String deviceInfo, PortCommutation portCommutation)
    {
        // deviceInfo matters only for SATA; the USB and IDE controllers are built without reading
        // it.
        switch(portCommutation)
        {
            case SATA:                              
                // Skips 'Memory at' and the space after it, then reads the next 8 characters as
                // hex. For example, 'Memory at f7d36000 (32-bit' gives 0xf7d36000. Parsing into a
                // long keeps addresses above 0x7FFFFFFF positive. The first 'Memory at' in
                // deviceInfo is used, which is why CreateControllers cuts the text first.
                int memStartIndex = deviceInfo.indexOf("Memory at") + "Memory at".length() +1;
                String resultString = deviceInfo.substring(memStartIndex, memStartIndex + 8);
                long baseAddress = Long.parseLong(resultString, 16);
                AHCIController ahciController = new AHCIController(baseAddress);
                                
                CreateSataChannels(ahciController);
                
                return ahciController;                
                
            case USB:
                USBController usbController = new USBController();                                
                CreateUSBChannels(usbController);
                return usbController;
                
            case IDE:
                return CreateIDEBridgeController();
                
            default:
                throw new IllegalArgumentException("portCommutation");
        }        
    }    
    
    /**
     * Matches a fixed slot address instead of the base class's description phrases. Any exception
     * is logged as critical, and only the controllers added before it are returned. So if the SATA
     * parse throws, the USB and IDE controllers are dropped too.
     */
    @Override
    protected ATAController[] CreateControllers(String deviceInfo) throws ATADeviceException
    {
        ArrayList<ATAController> list = new ArrayList<ATAController>();
        
        try 
        {            
            // Adding SATA controllers           
            HDDController sataController = null;        

            // The slot address opens this device's block in lspci -v output. Cutting the text here
            // makes CreateController read this device's 'Memory at' line rather than one from an
            // earlier device.
            int controllerPhrazeIndex = deviceInfo.indexOf(AHCI_CONTROLLER_PHRAZE);
            if (controllerPhrazeIndex >= 0)
            {

                // Cut all strings before the phrase
                deviceInfo = deviceInfo.substring(controllerPhrazeIndex);
                sataController = CreateController(AHCI_CONTROLLER_PHRAZE, deviceInfo, PortCommutation.SATA);            
            }

            if (sataController != null)
            {
                list.add(sataController);
            }        

            // Adding USB devices
            HDDController usbController = CreateController("", deviceInfo, PortCommutation.USB);
            // The USB branch of CreateController always returns a new controller, so a USB
            // controller is listed whenever the SATA step did not throw.
            if (usbController != null)
            {
                list.add(usbController);
            }
            
            HDDController ideController = null;
            // Checking 1 more USB controller with vendor/product IDE bridge device            
            String lsUsbOutput = RunLsUsbCommand();
            if (IsIdeBridgePresent(lsUsbOutput))
            {
                ideController = CreateController("", deviceInfo, PortCommutation.IDE);                
            }
        
            if (ideController != null)
            {
                list.add(ideController);
            }
        }
        catch (Exception e)
        {
            AtolaLogger.WriteCritical(e);
        }        
        ATAController[] result = new ATAController[list.size()];
        list.toArray(result);        
        return result;
    }
    
    /**
     * ourIndex is the channel's position in the controller's list, and realIndex is the hardware
     * port it addresses. Each channel starts with an ATAUnknownDevice at the master location.
     */
    protected AHCIChannel CreateSataChannel(AHCIController controller, byte ourIndex, byte realIndex)
    {        
        AHCIChannel channel = new AHCIChannel(controller, ourIndex, realIndex);
        
        ATAUnknownDevice master = new ATAUnknownDevice(channel, ATADeviceLocation.dlMaster, 0);
        channel.SetMasterDevice(master);        
        return channel;
    }
    
    /**
     * Adds USB_PORT_COUNT channels in index order 0 to 3. The cast relies on CreateUSBChannel
     * building a USBChannel.
     */
    protected void CreateUSBChannels(USBController controller)
    {
        for (byte i = 0; i < USB_PORT_COUNT; i++)
        {
            USBChannel channel = (USBChannel) CreateUSBChannel(controller, i);
            controller.Channels().add(channel);            
        }                
    }
    
    // ChannelIndex here is index of the port starting from 0
    protected HDDChannel CreateUSBChannel(USBController controller, byte channelIndex)
    {       
        // USBChannel here: ChannelId starts with 1, not 0
        USBChannel channel = new USBChannel(controller, (byte)(channelIndex + 1), channelIndex);        
        ATAUnknownDevice master = new ATAUnknownDevice(channel, ATADeviceLocation.dlMaster, 0);        
        channel.SetMasterDevice(master);        
        return channel;
    }
    
    @Override
    protected Integer[] GetDeviceIdentifiers(String slotName)
    {
        return null;
    }
    
    protected void CreateSataChannels(AHCIController controller)
    {                
        // Channel index to controller port mapping; ports 2 and 3 are swapped
        controller.Channels().add(CreateSataChannel(controller, (byte)0, (byte)0));
        controller.Channels().add(CreateSataChannel(controller, (byte)1, (byte)1));
        controller.Channels().add(CreateSataChannel(controller, (byte)2, (byte)3));
        controller.Channels().add(CreateSataChannel(controller, (byte)3, (byte)2));
    }
    
    /**
     * Only USB channels are resolved; any other SCSIChannel subtype throws
     * NotImplementedException.
     */
    public static String GetDiskLetters(SCSIChannel channel)
    {                    
        if (channel instanceof USBChannel)
        {            
            return GetUSBDeviceLetters((USBChannel)channel);
        }
        else
        {
            throw new NotImplementedException();
        }
    }
    
    /**
     * Resolves the block device behind a USB channel and returns the part of its name after 'sd',
     * for example 'sdb' gives 'b'. It returns an empty string when any step of the sysfs walk
     * fails. As side effects it stores the bus and the LUN on the channel.
     */
    private static String GetUSBDeviceLetters(USBChannel channel)
    {
        if (channel == null)
        {
            throw new IllegalArgumentException("channel");
        }
        
        // Looping through all available buses in the controller
        ArrayList<Byte> buses = channel.Controller().Buses();
        // Each bus whose '<bus>-<port>/product' file exists overwrites the stored bus, so when
        // several match, the last bus in the list wins. When none match, the channel keeps the bus
        // it already had.
        for (byte i: buses)
        {            
            String devicePath = String.format(USB_DEVICE_PATH, i,  channel.OSChannelId());
            File file = new File(devicePath + "/product");
            if (file.exists())
            {
                channel.SetBus(i);
            }            
        }
        
        if (channel.GetBus() < 1)
        {
            return "";
        }        
        
        String devicePath = USBDeviceIDPath(channel);
           
        File file = new File(devicePath);
        if (!file.exists())
        {
            return "";
        }
        
        // 2-7/2-7:1.0/
        String curPath = devicePath;
        
        String host = Helper.GetFirstFile(file, HOST_WORD);
        if (host == null)
        {
            return "";
        }
        // 2-7/2-7:1.0/host5/
        curPath += "/" + host;
        
        String target = Helper.GetFirstFile(new File(curPath), "target");
        if (target == null)
        {
            return "";
        }        
        // 2-7/2-7:1.0/host5/target5:0:0/
        curPath += "/" + target;               
        
        // There can be also directories such as 5:0:0:1 etc. for secondary LUN
        
        // If we have in the target directory some directory like 5:0:0:0 etc. then
        // we take it (could be additional LUN starting from 1)
        File targetDir = new File(curPath);        
        // The entries returned for ':' are tried in order, and the first LUN directory whose block
        // device reports a nonzero size decides the result.
        String[] diskDirs = Helper.GetFiles(targetDir, ":");
        if (diskDirs == null)
        {
            return "";
        }
        
        for (String dir : diskDirs)
        {
            // 2-7/2-7:1.0/host5/target5:0:0/0:0:0:1/
            String blockPath = curPath + "/" + dir + "/block";            
            File blockDir = new File(blockPath);
            if (blockDir.exists())
            {                
                // blockDir should contain a directory with name sdb
                String sdName = Helper.GetFirstFile(blockDir, "sd");
                if (sdName != null && sdName.startsWith("sd"))
                {   
                    // /sys/bus/usb/devices/2-6/2-6:1.0/host5/target5:0:0/5:0:0:0/block/sdb/size
                    File sizeFile = new File(blockPath + "/" + sdName + "/size");
                    if (sizeFile.exists())
                    {
                        String letters = sdName.substring(2);
                        USBChannel.NativeTestUnitReady(letters);
                        
                        long size = 0;
                        try
                        {                       
                            // The size file holds a sector count. Text that does not parse is
                            // logged and the next LUN directory is tried; a count of 0 is also
                            // passed over.
                            String sectorCount = Helper.ReadTextFile(sizeFile).trim();                    
                            size = Long.valueOf(sectorCount);
                        }
                        catch (Exception ex)
                        {
                            AtolaLogger.WriteWarning(ex);
                            continue;
                        }                                            

                        // The LUN is the number after the last colon of the directory name, so
                        // '5:0:0:1' gives 1. ScsiUSBDevicePath later uses this value to pick the
                        // same directory.
                        if (size > 0)
                        {                            
                            // 5:0:0:0
                            channel.SetLun(Byte.valueOf(dir.substring(dir.lastIndexOf(":") + 1)));                                                      
                            return letters;
                        }

                    }                    
                }
            }
        }
        
        return "";
    }
    
    /**
     * Returns the SCSI host number of the device behind the channel, or -1 when a sysfs entry is
     * missing. It first reads '<bus>-<port>/maxchild' and marks the channel as a hub when that
     * count is above 0. A read or parse failure there is only logged, and the lookup continues.
     */
    public static int GetUsbDeviceId(USBChannel channel)
    {
        if (channel == null)
        {
            throw new IllegalArgumentException("channel");
        }
        
        File maxChild = new File(String.format(USB_DEVICE_PATH, channel.GetBus(), channel.OSChannelId()) + "/maxchild");            
        
        if (!maxChild.exists())
        {
            return -1;
        }

        // Checking how many ports the hub has and if it is more than 0 then this device is a hub:
        try
        {            
            String num = Helper.ReadTextFile(maxChild).trim();                    
            channel.SetIsUSBHub(Integer.valueOf(num) > 0);
        }
        catch (Exception ex)
        {
            AtolaLogger.WriteWarning(ex);
        }        
        
        String devicePath = USBDeviceIDPath(channel);
                
        File file = new File(devicePath);
        if (!file.exists())
        {
            return -1;
        }
        
        String hostDir = Helper.GetFirstFile(file, HOST_WORD);
        if (hostDir == null)
        {
            return -1;
        }
        String target = Helper.GetFirstFile(new File(devicePath + "/" + hostDir), "target");
        if (target == null)
        {
            return -1;
        }
        // The number sits between 'target' and the first colon, so 'target5:0:0' gives 5. A name
        // without a colon returns -1.
        int index = target.indexOf(':');
        if (index <= 0)
        {
            return -1;
        }
        target = target.substring("target".length(), index);
        return new Integer(target);
    }
    
    public static String ScsiUSBDevicePath(USBChannel channel)
    {
        if (channel == null)
        {
            throw new IllegalArgumentException("channel");
        }
        
        String devicePath = USBDeviceIDPath(channel);
           
        File file = new File(devicePath);
        if (!file.exists())
        {
            return "";
        }
        
        // Linux: 2-7/2-7:1.0/host5/target5:0:0/5:0:0:0
            
        String host = Helper.GetFirstFile(file, HOST_WORD);
        if (host == null)
        {
            return "";
        }
        // 2-7/2-7:1.0/host5/
        devicePath += "/" + host;

        String target = Helper.GetFirstFile(new File(devicePath), "target");
        if (target == null)
        {
            return "";
        }        
        // 2-7/2-7:1.0/host5/target5:0:0/
        devicePath += "/" + target;               
        
        // There can be also directories such as 5:0:0:1 etc. for secondary LUN
        
        // If we have in the target directory some directory like 5:0:0:0 etc. then
        // we take it (could be additional LUN starting from 1)
        File targetDir = new File(devicePath);        
        // Searches with ':' plus the stored LUN, so LUN 1 gives ':1'. The match lines up with the
        // directory GetUSBDeviceLetters chose only if that method has already run for this
        // channel.
        String diskDir = Helper.GetFirstFile(targetDir, ":" + channel.GetLun());
        if (diskDir == null)
        {
            return "";
        }        
        // 2-7/2-7:1.0/host5/target5:0:0/5:0:0:0
        return devicePath + "/" + diskDir;
    }
    
    /**
     * Device directory of the channel without the ':1.0' interface suffix; it is the same base
     * GetUsbDeviceId reads maxchild from.
     */
    public static String USBDevicePath(USBChannel channel)
    {      
        return String.format(USB_DEVICE_PATH, channel.GetBus(), channel.OSChannelId());
    }    
}
