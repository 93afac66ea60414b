/*
 * Builds fixed byte frames, writes them to a serial output stream, and sorts incoming frames into
 * integer labels. A caller wraps a SerialManager, then calls the sending methods (Init,
 * Scan_Devices, MakeDiscoverable, Establish, SendCmd and the rest). Each of these writes one or
 * more whole frames to FTDI.outputStream and reads nothing back. Received frames are passed to
 * Parser on their own. Parser returns one of the label constants and may, as a side effect, append
 * to Addr, replace Auth or advance writeNum. Addr is shared: Scan_Devices clears it and Parser
 * appends to it.
 */
package edu.fenvonix.wmc.nike;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BToolAPI
{
    /**
     * Every send goes through this manager's outputStream. The constructor sets it and nothing
     * checks it, so a null manager makes the first send throw NullPointerException.
     */
    SerialManager FTDI = null;
    public boolean StartNotify = false;
    /**
     * Counts successful write-response frames that Parser has seen; its value decides which label
     * Parser returns for them.
     */
    public int writeNum = 0;
    /**
     * SendCmd writes these rows unchanged, chosen by row index 0 to 8 in the order of the trailing
     * labels: 0 start scan mode, 1 connect request, 2 update request, 3 and 4 the two discover
     * labels, 5 start notify, 6 read char value over, 7 unlabelled, 8 notify parser. The rows are
     * public and mutable, so editing any element changes what later SendCmd calls write.
     */
    public byte[][] nikeMaster = {   {(byte)0x01,(byte)0x12,(byte)0xFD,(byte)0x08,(byte)0,(byte)0,(byte)0,(byte)0,       (byte)0x18,(byte)0,(byte)0x01,(byte)0},  // start scan mode 
                                    {(byte)0x01,(byte)0xB6,(byte)0xFD,(byte)23,(byte)0,(byte)0x00,(byte)21,(byte)0x00,(byte)12,(byte)0x00,(byte)0,
                                     (byte)0,(byte)0,  (byte)0,(byte)0,(byte)0,(byte)0,(byte)0,       (byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,
                                     (byte)0,},                                                // connect request
                                    {(byte)0x01,(byte)0xB6,(byte)0xFD,(byte)23,(byte)0,(byte)0x00,(byte)21,(byte)0x00,(byte)12,(byte)0x00,(byte)0x01,(byte)0x1C,
                                     (byte)0xF9,(byte)0x07,(byte)0x23,(byte)0x45,(byte)0x40,(byte)0x5A,(byte)0xAA,    (byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,},                      // update request
                                    {(byte)0x01,(byte)0xB6,(byte)0xFD,(byte)23,(byte)0,(byte)0x00,(byte)21,(byte)0x00,(byte)6,(byte)0x00,(byte)0,
                                     (byte)0,(byte)0,  (byte)0,(byte)0,(byte)0,(byte)0,(byte)0,       (byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,
                                     (byte)0,},                // gatt discover primary service request
                                    {(byte)0x01,(byte)0xB6,(byte)0xFD,(byte)23,(byte)0,(byte)0x00,(byte)21,(byte)0x00,(byte)7,(byte)0x00,(byte)0,
                                     (byte)0,(byte)0,  (byte)0,(byte)0,(byte)0,(byte)0,(byte)0,       (byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,
                                     (byte)0,},                // gatt discover primary service request over
                                    {(byte)0x01,(byte)0xB6,(byte)0xFD,(byte)23,(byte)0,(byte)0x00,(byte)21,(byte)0x00,(byte)16,(byte)0x00,(byte)2,
                                     (byte)0,(byte)0,  (byte)0,(byte)0,(byte)0,(byte)0,(byte)0,       (byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,
                                     (byte)0,},                // gatt start notify request
                                    {(byte)0x01,(byte)0xB6,(byte)0xFD,(byte)23,(byte)0,(byte)0x00,(byte)21,(byte)0x00,(byte)11,(byte)0x00,(byte)0,
                                     (byte)0,(byte)0,  (byte)0,(byte)0,(byte)0,(byte)0,(byte)0,       (byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,
                                     (byte)0,},                // gatt read char value : over
                                    {(byte)0x01,(byte)0x12,(byte)0xFD,(byte)0x08,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
                                     (byte)0x1E,(byte)0x00,(byte)0x01,(byte)0x00,     
                                    },
                                    {(byte)0x01,(byte)0xB6,(byte)0xFD,(byte)23,(byte)0,(byte)0x00,(byte)21,(byte)0x00,(byte)2,(byte)0x00,(byte)1,
                                     (byte)99,(byte)0x00,  (byte)0,(byte)0,(byte)0,(byte)0,(byte)0,       (byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,
                                     (byte)0,},                // 0x63 : notify parser
                                    
    };
    
    /**
     * Holds the comma-separated, upper-case addresses that Parser builds from scan-result frames.
     * Integer.toHexString does not pad, so a byte 0x0A shows as "A", not "0A".
     */
    public String Addr = "";
    /**
     * Eight bytes from the notification that Parser labels Notify_Auth. Each such frame replaces
     * it with a new array.
     */
    public byte[] Auth = new byte[8];
    
    
    /**
     * Parser returns these labels, numbered 0 to 13 with no repeats. The field Init may share its
     * name with the method Init() because Java keeps fields and methods in separate namespaces.
     */
    public final int GAP_LinkParamUpdate = 0;
    public final int ATT_WriteRsp = 1;
    public final int Notify_Auth = 2;
    public final int Notify_Auth_Complete = 3;
    public final int Notify_Payload1 = 4;
    public final int Notify_Payload2 = 5;
    public final int Notify_Payload3 = 6;
    public final int Notify_Payload4 = 7;
    public final int ATT_WriteRsp_Sensor = 8;
    public final int Notify_Parser = 9;
    public final int Scan_Address = 10;
    public final int Other = 11;
    public final int GAP_TerminateLink = 12; 
    public final int Init = 13;
    public BToolAPI(SerialManager ftdi)
    {
        FTDI = ftdi;
    }
    
    /**
     * Writes one fixed frame and lets any IOException reach the caller. The frame has the same
     * length as the first frame MakeDiscoverable writes and differs from it only at index 4 (0x08
     * here, 0x04 there) and index 5 (0x05 here, 0 there).
     */
    public void Init() throws IOException
    {
        FTDI.outputStream.write(new byte[]{(byte)0x01,(byte)0x00,(byte)0xFE,(byte)0x26,(byte)0x08,(byte)0x05,(byte)0,(byte)0,
         (byte)0,(byte)0,(byte)0,(byte)0,       (byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,
         (byte)0,(byte)0,(byte)0,(byte)0,       (byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,
         (byte)0,(byte)0,(byte)0x01,(byte)0,       (byte)0,(byte)0,                                                          // Init
         });
    }
    
    /**
     * Parser only ever appends to Addr, so clearing it first leaves only this scan's results in
     * it. If the write throws, Addr has already been cleared.
     */
    public void Scan_Devices() throws IOException
    {
        Addr = ""; // reset the addresses of found devices        
        FTDI.outputStream.write(new byte[]{(byte)0x01,(byte)0x04,(byte)0xFE,(byte)0x03,(byte)0x03,(byte)0x01,(byte)0x00, });
    }
    public void Cancel_Scan_Devices() throws IOException
    {
        FTDI.outputStream.write(new byte[]{(byte)0x01,(byte)0x05,(byte)0xFE,(byte)0x00, });  
    }
    
    /**
     * Writes four frames back to back and waits for no reply between them. First comes a frame
     * with the same layout as Init's, then the frames the trailing comments label as advertising
     * data, scan response data and make discoverable. If one write throws, the frames after it are
     * not sent.
     */
    public void MakeDiscoverable() throws IOException
    {
        FTDI.outputStream.write(new byte[]{(byte)0x01,(byte)0x00,(byte)0xFE,(byte)0x26,(byte)0x04,(byte)0,(byte)0,(byte)0,
         (byte)0,(byte)0,(byte)0,(byte)0,       (byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,
         (byte)0,(byte)0,(byte)0,(byte)0,       (byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,
         (byte)0,(byte)0,(byte)0x01,(byte)0,       (byte)0,(byte)0,                                                          // Init
         });

        FTDI.outputStream.write(new byte[]{(byte)0x01,(byte)0x07,(byte)0xFE,(byte)0x21,(byte)0x01,(byte)0x1F, (byte)0x02,(byte)0x01,(byte)0x06, (byte)0x11,(byte)0x07,
        (byte)0x8C,(byte)0x92,(byte)0xA8,(byte)0x91,(byte)0xD4,(byte)0xF2,(byte)0x08,(byte)0xE6,(byte)0x33,(byte)0xC8,(byte)0x0E,(byte)0xC5,(byte)0x65,(byte)0x05,(byte)0xD3,(byte)0xF1,
        (byte)0x09,(byte)0x09,(byte)0x4E,(byte)0x2B,(byte)0x53,(byte)0x65,(byte)0x6E,(byte)0x73,(byte)0x6F,(byte)0x72});
        // name:N+Sensor  advertising data

        FTDI.outputStream.write(new byte[]{(byte)0x01,(byte)0x07,(byte)0xFE,(byte)0x20,(byte)0x00,(byte)0x1E,(byte)0x1D,(byte)0xFF,(byte)0x00,(byte)0x78,(byte)0x80,(byte)0x08,
                                                  (byte)0x0c,(byte)0x38,(byte)0x32,(byte)0x66,(byte)0x34,(byte)0x35,(byte)0x30,(byte)0x37,(byte)0x64,(byte)0,
                                                  (byte)0,(byte)0,(byte)0,(byte)0,       (byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0, 
                                                  (byte)0,(byte)0,
                                   });    
              // scan response data
        FTDI.outputStream.write(new byte[]{(byte)0x01,(byte)0x06,(byte)0xFE,(byte)0x0F,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00, (byte)0,(byte)0,(byte)0,(byte)0,
        (byte)0x07,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0, 
        });       
        // make discoverable
    }

    public void EndDiscoverable() throws IOException
    {
        FTDI.outputStream.write(new byte[]{(byte)0x01,(byte)0x08,(byte)0xFE,(byte)0x00,});            
    }
    
    /**
     * Writes row num of nikeMaster. Only IOException is caught and logged at SEVERE, so a failed
     * write returns normally and the caller sees nothing. A num outside 0..8 throws
     * ArrayIndexOutOfBoundsException to the caller.
     */
    public void SendCmd(int num )
    {
        try 
        {
            FTDI.outputStream.write(nikeMaster[num]);
        } catch (IOException ex) 
        {
            Logger.getLogger(BToolAPI.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Reads fixed byte positions to pick a label, and returns Other for anything it does not
     * recognise. The array must reach every index the chosen branch reads: up to data[22] for the
     * auth branch, and up to data[14 + 8*(count-1)] for scan results. A shorter array throws
     * ArrayIndexOutOfBoundsException, and an empty one throws at data[0].
     */
    public int Parser(byte[] data) // return the label num
    {
        // HCI packet type
        switch(data[0])
        {
            case 0x04: // HCI Event Packets
            {
                switch(data[1]) // HCI Event Codes
                {
                    case (byte) 0xFF:   //-1, Vendor Event
                    {
                        // event code; cases without a return fall through to the next check
                        switch(data[3])
                        {
                            // Only data[5] is tested here, and both outcomes return, so this case
                            // always ends here: 0x00 gives Init and any other value gives Other.
                            case 0x00: // BGE_CmdStatus
                            {
                                if(data[5]==0x00)    //Status code
                                {
                                    return Init;
                                }
                                else{    return Other;  }
                                
                            }
                            
                       
                            // Scan-result event. With data[5] at 0x00, data[6] holds the record
                            // count. Any other status returns Other and leaves Addr unchanged.
                            case 0x01:
                            {
                                if(data[5] == 0x00) // Status complete
                                {
                                    // number of discovered devices
                                    int NumDevs = Integer.parseInt(Integer.toHexString(data[6]),16);
                                    // For data[6] in 0x00..0x7F, parsing its hex string back gives
                                    // the same value (0x02 → "2" → 2), so the loop runs once per
                                    // record.
                                    for(int i = 0 ; i< NumDevs ; i++)
                                    {
                                        // Each record takes 8 bytes starting at data[9]. Its first
                                        // six bytes are printed in reverse order, joined by
                                        // colons, then upper-cased: data[9..14] = 11 22 33 44 55
                                        // 66 gives "66:55:44:33:22:11". The &0xff keeps a negative
                                        // byte from printing as ffffff.. digits.
                                        Addr+=(Integer.toHexString(data[14 + i*8]&0xff) + ":" +
                                               Integer.toHexString(data[13 + i*8]&0xff) + ":" + 
                                               Integer.toHexString(data[12 + i*8]&0xff) + ":" + 
                                               Integer.toHexString(data[11 + i*8]&0xff) + ":" + 
                                               Integer.toHexString(data[10 + i*8]&0xff) + ":" + 
                                               Integer.toHexString(data[9 + i*8]&0xff)).toUpperCase();
                                        // The comma goes only between records of one frame. Frames
                                        // parsed one after another are appended with no separator
                                        // between them unless Scan_Devices clears Addr in between.
                                        if(i< NumDevs-1)
                                        {
                                            Addr+=",";
                                        }
                                    }
                                    return Scan_Address;
                                }
                                else 
                                {
                                    return Other;
                                }
                            }
                            // Returns GAP_TerminateLink only when data[4] is 0x06, data[5] is 0x00
                            // and data[8] is 0x13. With data[4] at 0x06, any other data[5] or
                            // data[8] gives Other. For any other data[4] nothing here returns, and
                            // control continues into the 0x07 body.
                            case 0x06:  // terminate link event
                            {
                                switch(data[4])
                                {
                                    case 0x06:
                                    {
                                    	if(data[5] == 0x00)
                                    	{
                                    		switch (data[8])
                                            {
                                                case 0x13:
                                                    return GAP_TerminateLink;
                                                default:
                                                    return Other;
                                            }
                                    	}
                                    	else{return Other;}
                                    }
                                }
                            }
                            
                            // Needs data[4] 0x06 and data[5] 0x00. Otherwise control continues
                            // into the 0x13 body: there a data[4] of 0x05 takes the write-response
                            // path, and any other value goes on to the 0x1B default, which gives
                            // Other.
                            case 0x07:
                            {
                                switch(data[4])
                                {
                                    case 0x06:
                                    {
                                        if(data[5] == 0x00)// Status complete
                                        {
                                            return GAP_LinkParamUpdate;
                                        }
                                    }
                                }
                            }
                            
                            
                            // Only data[4] 0x05 is handled here. Other values continue into the
                            // 0x1B body and end in its default, which gives Other. writeNum
                            // changes only when data[5] is 0x00.
                            case 0x13:
                            {
                                switch(data[4])  // write response
                                {
                                    case 0x05:
                                    {
                                        if(data[5] == 0x00)// Status complete : success 
                                        {
                                                // The counter carries across calls and nothing in
                                                // this class resets it. The first success gives
                                                // ATT_WriteRsp, the second ATT_WriteRsp_Sensor, and
                                                // every later one gives Other.
                                                writeNum++;
                                                switch (writeNum) {
                                                    case 1: 
                                                        {
                                                            return ATT_WriteRsp;
                                                        }    
                                                    case 2:
                                                        {
                                                            return  ATT_WriteRsp_Sensor;
                                                        }    
                                                    default:
                                                    {
                                                        return  Other;               
                                                    }
                                                }                                
                                        }
                                        else                                                            
                                        {           
                                            return Other;
                                        }
                                    }
                                }
                            }
                            // The tests below run in order and the first match wins. So the
                            // data[8]/data[9] check beats every data[12..14] pattern, and
                            // Payload1's 00 01 01 is tested before Payload2.
                            case 0x1B:                            
                            {
                                switch(data[4]) // incoming data
                                {
                                    case 0x05:
                                    {
                                       if(data[5] == 0x00) // complete
                                       {
                                    	   if ((data[8] == 0x15) && (data[9] == 0x1D))
                                           {
                                             	return Notify_Parser;
                                       } 
                                       else if((data[12] == 0x08) &&  (data[13] == 0x05) && (data[14] == 0x00))  // receive vendor auth
                                       {
                                    		// Copies data[15..22] into a new array, so a reference
                                    		// a caller kept to the old Auth still holds its old
                                    		// bytes.
                                    		Auth = new byte[]{  data[15],data[16],data[17],data[18],data[19],data[20],data[21], data[22] };
                                    		return Notify_Auth;
                                       }
                                       else if(data[12] == 0x08 && data[13]  == 0x05 && data[14]  == 0x01) // Auth complete
                                       {
                                    	   return Notify_Auth_Complete;
                                       }
                                       else if((data[12] == 0x00) &&  (data[13] == 0x01) && (data[14] == 0x01)) // Receive Payload
                                       {
                                    	   return Notify_Payload1;
                                       }
                                       else if( (data[12]*256 + data[13]) == 0x0304)  // Receive Payload
                                       {
                                    	   // Matches only when data[12] is 0x03 and data[13] is
                                    	   // 0x04 (3*256 + 4 = 0x0304); data[14] is not checked.
                                    	   return Notify_Payload2;
                                       }
                                       else if( (data[12]  == 0x0C) && (data[13]  == 0x01) && (data[14]  == 0x01))
                                       {
                                    	   return Notify_Payload3;
                                       }
                                       else if( (data[12]  == 0x04) && (data[13]  == 0x01) && (data[14]  == 0x01))
                                       {
                                    	   return Notify_Payload4;
                                       }
                                       else
                                       {
                                    	   return Other;
                                       }
                                    }
                                    }
                                    // Also reached from case 0x05 when data[5] is not 0x00,
                                    // because that case returns only inside its if.
                                    default:
                                    {
                                    	return Other;
                                    }
                                }
                            }
                            default: 
                            {
                                return Other;
                            }
                        }
                    }
                    default:
                    {
                        return Other;
                    }
                }
            }
            // Any first byte other than 0x04 is labelled Other without any other byte being read.
            default:
            {
                return Other;
            }
        }
        
    }
    
    /**
     * LinkByte appends the caller's bytes, in the order given, to a seven-byte header, so a
     * six-byte address gives a 13-byte frame. The parameter hides the Addr field, which stays
     * unchanged.
     */
    public void Establish(byte[] Addr) throws IOException
    {
        byte my_Data[] = {(byte)0x01, (byte)0x09, (byte)0xFE,  
                          (byte)0x09, (byte)0x00, (byte)0x00, 
                          (byte)0,
        };  
        
        FTDI.outputStream.write(LinkByte(my_Data, Addr));
        // Runs only after the write succeeds; a failing write throws before it.
        System.out.println("Establish to Device");
    }
    
    public void Terminate() throws IOException
    {
        FTDI.outputStream.write(new byte[]{(byte)0x01, (byte)0x0A, (byte)0xFE, (byte)0x02, (byte)0x00, (byte)0x00, });  
    }

   
    /**
     * This frame differs from Disable_Notify's only at index 8: 1 here, 0 there.
     */
    public void Enable_Notify() throws IOException
    {
        FTDI.outputStream.write(new byte[]{(byte)0x01,(byte)0x92,(byte)0xFD,(byte)6,(byte)0,(byte)0x00,(byte)19,(byte)0x00,(byte)1,(byte)0x00});  
    }
    
    public void Disable_Notify() throws IOException
    {
        FTDI.outputStream.write(new byte[]{(byte)0x01,(byte)0x92,(byte)0xFD,(byte)6,(byte)0,(byte)0x00,(byte)19,(byte)0x00,(byte)0,(byte)0x00 });  
    }
    
    
    /**
     * Copies Length bytes starting at start into a new array. A Length of 0 returns an empty
     * array. If start + Length goes past data.length, ArrayIndexOutOfBoundsException is thrown.
     */
    private byte[] subByte(byte[] data, int start, int Length  )
    {
        byte myData[] = new byte[Length];
        for(int i = 0 ; i < Length; i++ )
        {
            myData[i] = data[start + i];
        }
        return myData;
    } 
    /**
     * Joins the two arrays into a new one whose length is the sum of both. Indexes below
     * first_data.length copy first_data, and the rest take second_data in order: 7 + 6 bytes give
     * 13, with second_data[0] at index 7.
     */
    private byte[] LinkByte( byte[] first_data , byte[] second_data)
    {
        byte myData[] = new byte[first_data.length + second_data.length];
        int second_index = 0;
        for(int i = 0 ; i< myData.length; i++)
        {
           if( i < first_data.length )
           {
               myData[i] = first_data[i];
           }
           else
           {
               myData[i] = second_data[second_index++];
           }
        }
        return myData;
    }
}
