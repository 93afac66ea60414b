package edu.fenvonix.wmc.nike;

public class NikeInsoleMaster 
{
    //================================================================
    // Members 
    //================================================================
    private BLEDongle dongle = new BLEDongle();
    
    //================================================================
    // Constructors
    //================================================================
    public NikeInsoleMaster(){}
    /**
     * The port list from searchComPort is discarded here, and a failed open is not reported to the
     * caller.
     */
    public NikeInsoleMaster(  String comportName)
    {
        searchComPort();
        openComPort(comportName);
    }
    //================================================================
    // Search all the comport which can be found
    //----------------------------------------------------------------
    // return String[]: all the comport name 
    //================================================================
    public String[] searchComPort()
    {
        return dongle.searchComPort();
    }
    
    //================================================================
    // Try to open the specify COMPort
    //----------------------------------------------------------------
    // PARM: comport String 
    // return true: successful open it 
    //        false: fail open the comport name
    //================================================================
    public boolean openComPort(String comport)
    {
        boolean isOpened = dongle.openComPortByName(comport);
        
        // The dongle is initialised only after a successful open.
        if(isOpened)
        {
            initDongle();
            return isOpened;
        }
        return isOpened;
    }
    private void initDongle(){ dongle.initDongle(); }//init dongle
    //================================================================
    // Scan the Nike device.
    // You may should make sure the device is ready discovered 
    //----------------------------------------------------------------
    // return mac address which we found
    //================================================================
    public String[] scanDevice()
    {
        // Blocks and polls every 200 ms until the dongle stops scanning; no timeout is applied
        // here. Any exception yields an empty array, the same result as finding nothing.
        dongle.scanVicinityDevices();
        try
        {   while(dongle.isScanning()) { Thread.sleep(200); }
            return dongle.getFoundDevices();
        }catch(Exception ex)
        {
            ex.printStackTrace();
            return new String[0];
            
        }
    }
    
   
    public void establishWithDeviceByName( String deviceName)
    {         
        dongle.establishWithDeviceByName(deviceName);
    }
   
    public void closeComPort(){ dongle.closeComPort();}
    public void teminate(){dongle.teminate();}
    public void startLogging( ){ dongle.startLogToExcel();}
    public void stopLogging(){ dongle.stopLogToExcel();}
    /**
     * Sets the dongle's statusPrint flag directly.
     */
    public void setLogPrint(boolean choose){dongle.statusPrint = choose; }
    public boolean haveNewData(){ return dongle.haveNewData();}
    public float[] getSensorData(){ return dongle.getSensorData();}
    public void regist(Object dg){ dongle.regist(dg); }
}
