package edu.fenvonix.wmc.nike;

import java.io.DataInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Drives the dongle through BToolAPI: a reader thread hands each event frame to Parser and takes
 * the step that its label asks for, so scan, handshake and sensor data run on their own once the
 * caller has started them.
 */
public class BLEDongle 
{
    //================================================================
    // Members 
    //================================================================
    public boolean statusPrint = true;
    private SerialManager serial = new SerialManager();
    private BToolAPI api = new BToolAPI(serial);
    private volatile boolean initialised = false;
    private volatile boolean scanning = false;
    private volatile boolean newData = false;
    private volatile float[] sensorData = new float[0];
    private DataGetterInterface dataGetter = null;
    private PrintWriter excel = null;
    // one name per label constant of BToolAPI, by its value
    private static final String[] labelNames = { "GAP_LinkParamUpdate", "ATT_WriteRsp", "Notify_Auth",
        "Notify_Auth_Complete", "Notify_Payload1", "Notify_Payload2", "Notify_Payload3", "Notify_Payload4",
        "ATT_WriteRsp_Sensor", "Notify_Parser", "Scan_Address", "Other", "GAP_TerminateLink", "Init" };
    
    //================================================================
    // Search all the comport which can be found
    //----------------------------------------------------------------
    // return String[]: all the comport name 
    //================================================================
    public String[] searchComPort()
    {
        String[] ports = serial.searchComPort();
        for(String port : ports)
        {
            status("Found port " + port);
        }
        return ports;
    }
    
    //================================================================
    // Open the comport and start reading the dongle's frames
    //----------------------------------------------------------------
    // PARM: name String 
    // return true: successful open it 
    //================================================================
    public boolean openComPortByName(String name)
    {
        boolean isOpened = serial.openComPortByName(name);
        status(isOpened ? name + " opened" : name + " could not be opened");
        if(isOpened)
        {
            Thread reader = new Thread(new Runnable(){ public void run(){ readFrames(); } }, "dongle-reader");
            reader.setDaemon(true);
            reader.start();
        }
        return isOpened;
    }
    
    public void closeComPort(){ serial.closeComPort(); }
    
    //================================================================
    // Init the dongle and wait until it reports Init
    //================================================================
    public void initDongle()
    {
        initialised = false;
        try
        {
            api.Init();
            while(!initialised) { Thread.sleep(50); }
        }catch(Exception ex)
        {
            Logger.getLogger(BLEDongle.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    //================================================================
    // Scan: runs until the reader sees Scan_Address
    //================================================================
    public void scanVicinityDevices()
    {
        scanning = true;
        try
        {
            api.Scan_Devices();
        }catch(IOException ex)
        {
            scanning = false;
            Logger.getLogger(BLEDongle.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    public boolean isScanning(){ return scanning; }
    public String[] getFoundDevices()
    {
        return api.Addr.isEmpty() ? new String[0] : api.Addr.split(",");
    }
    
    //================================================================
    // Connect to the device whose address scanDevice returned
    //----------------------------------------------------------------
    // PARM: deviceName String, such as "C0:FF:EE:0:0:1"
    //================================================================
    public void establishWithDeviceByName(String deviceName)
    {
        String[] parts = deviceName.split(":");
        byte[] address = new byte[parts.length];
        for(int i = 0 ; i < parts.length ; i++)
        {
            address[parts.length - 1 - i] = (byte) Integer.parseInt(parts[i], 16); // least significant first
        }
        api.writeNum = 0;
        try
        {
            api.Establish(address);
        }catch(IOException ex)
        {
            Logger.getLogger(BLEDongle.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    //================================================================
    // End the link; while sensor data flows, waits until the dongle
    // reports GAP_TerminateLink, so no data comes after it returns
    //================================================================
    public void teminate()
    {
        try
        {
            api.Terminate();
            while(api.StartNotify) { Thread.sleep(50); }
        }catch(Exception ex)
        {
            Logger.getLogger(BLEDongle.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    //================================================================
    // Sensor data
    //================================================================
    public boolean haveNewData(){ return newData; }
    public float[] getSensorData()
    {
        newData = false;
        return sensorData;
    }
    public void regist(Object dg){ dataGetter = (DataGetterInterface) dg; }
    
    //================================================================
    // Log each sensor frame as one CSV line, named with the start time
    //================================================================
    public synchronized void startLogToExcel()
    {
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".csv";
        try
        {
            excel = new PrintWriter(new FileWriter(name));
            System.out.println("Logging to " + name);
        }catch(IOException ex)
        {
            Logger.getLogger(BLEDongle.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    public synchronized void stopLogToExcel()
    {
        if(excel != null)
        {
            excel.close();
            excel = null;
        }
    }
    private synchronized void logToExcel(float[] data)
    {
        if(excel != null)
        {
            StringBuilder line = new StringBuilder();
            for(int i = 0 ; i < data.length ; i++)
            {
                line.append(i == 0 ? "" : ",").append(data[i]);
            }
            excel.println(line);
        }
    }
    
    //================================================================
    // Reader thread: one whole HCI event frame at a time, until the port closes
    //================================================================
    private void readFrames()
    {
        try
        {
            DataInputStream in = new DataInputStream(serial.inputStream);
            while(true)
            {
                int type = in.read();
                if(type < 0) { return; }
                byte code = in.readByte();
                int length = in.readUnsignedByte();
                byte[] frame = new byte[3 + length];
                frame[0] = (byte) type;
                frame[1] = code;
                frame[2] = (byte) length;
                in.readFully(frame, 3, length);
                onLabel(api.Parser(frame), frame);
            }
        }catch(IOException ex)
        {
            // the port was closed
        }
    }
    
    private void onLabel(int label, byte[] frame)
    {
        status(labelNames[label]);
        if(label == api.Init)
        {
            initialised = true;
        }
        else if(label == api.Scan_Address)
        {
            scanning = false;
        }
        else if(label == api.Notify_Parser)
        {
            float[] data = new float[frame[8] - 2];
            for(int i = 0 ; i < data.length ; i++)
            {
                data[i] = frame[11 + i] & 0xFF;
            }
            sensorData = data;
            newData = true;
            if(dataGetter != null) { dataGetter.dataCallBack(data); }
            logToExcel(data);
        }
        else if(label == api.GAP_TerminateLink)
        {
            api.StartNotify = false;
        }
        else if(label <= api.ATT_WriteRsp_Sensor)
        {
            // the handshake: labels 0..8 each answer with the nikeMaster row of the same number
            if(label == api.Notify_Auth)
            {
                System.arraycopy(api.Auth, 0, api.nikeMaster[api.Notify_Auth], 19, api.Auth.length);
            }
            api.SendCmd(label);
            if(label == api.ATT_WriteRsp_Sensor) { api.StartNotify = true; }
        }
    }
    
    private void status(String line)
    {
        if(statusPrint) { System.out.println(line); }
    }
}
