package edu.fenvonix.wmc.nike;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The serial port that carries the dongle's HCI frames, on jSerialComm. The streams are set by a
 * successful openComPortByName.
 */
public class SerialManager 
{
    //================================================================
    // Members 
    //================================================================
    public OutputStream outputStream = null;
    public InputStream inputStream = null;
    private SerialPort port = null;
    
    //================================================================
    // Search all the comport which can be found
    //----------------------------------------------------------------
    // return String[]: the system name of each port
    //================================================================
    public String[] searchComPort()
    {
        SerialPort[] ports = SerialPort.getCommPorts();
        String[] names = new String[ports.length];
        for(int i = 0 ; i < ports.length ; i++)
        {
            names[i] = ports[i].getSystemPortName();
        }
        return names;
    }
    
    //================================================================
    // Open the comport at 115200 8N1 with blocking reads
    //----------------------------------------------------------------
    // PARM: name String 
    // return true: successful open it 
    //        false: no such port, or it cannot be opened
    //================================================================
    public boolean openComPortByName(String name)
    {
        SerialPort candidate;
        try
        {
            candidate = SerialPort.getCommPort(name);
        }catch(SerialPortInvalidPortException ex)
        {
            return false;
        }
        candidate.setComPortParameters(115200, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        candidate.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 0, 0);
        if(!candidate.openPort())
        {
            return false;
        }
        port = candidate;
        inputStream = port.getInputStream();
        outputStream = port.getOutputStream();
        return true;
    }
    
    public void closeComPort()
    {
        if(port != null)
        {
            port.closePort();
            port = null;
        }
    }
}
