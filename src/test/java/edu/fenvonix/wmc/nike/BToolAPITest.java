/*
 * Tests BToolAPI on its own, with no serial port: hand-built HCI event frames go into Parser, and
 * the labels it returns and the fields it sets (Addr, Auth) are checked. For the sending side, a
 * ByteArrayOutputStream is put on FTDI.outputStream so the bytes that MakeDiscoverable and SendCmd
 * write can be read back and split into command frames. The api field is created per test
 * instance, so a count that Parser keeps between calls starts over in each test.
 */
package edu.fenvonix.wmc.nike;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import org.junit.Test;

public class BToolAPITest 
{
    private BToolAPI api = new BToolAPI(new SerialManager());
    
    // 0x04 0xFF length, event code low, high, then status and the fields Parser reads
    private static byte[] event(int code, int... fields)
    {
        // The length byte counts the two event-code bytes plus the fields, and the code goes low
        // byte first; for example, event(0x0600, 0) gives 04 FF 03 00 06 00.
        byte[] frame = new byte[5 + fields.length];
        frame[0] = 0x04;
        frame[1] = (byte) 0xFF;
        frame[2] = (byte) (2 + fields.length);
        frame[3] = (byte) code;
        frame[4] = (byte) (code >> 8);
        for(int i = 0 ; i < fields.length ; i++)
        {
            frame[5 + i] = (byte) fields[i];
        }
        return frame;
    }
    
    @Test
    public void initNeedsStatusZero()
    {
        // The first field is the status byte, and only status 0 makes event 0x0600 an Init; status
        // 1 falls through to Other.
        assertEquals(api.Init, api.Parser(event(0x0600, 0)));
        assertEquals(api.Other, api.Parser(event(0x0600, 1)));
    }
    
    @Test
    public void scanAddressListsDevicesReversedInUnpaddedHex()
    {
        // After status and device count, each device takes eight bytes: two leading bytes, then
        // six address bytes with the least significant first. Addr writes them most significant
        // first, in hex without leading zeros, joined by commas, so 01 00 00 EE FF C0 becomes
        // C0:FF:EE:0:0:1.
        assertEquals(api.Scan_Address, api.Parser(event(0x0601, 0, 2,
            0, 0, 0x01, 0x00, 0x00, 0xEE, 0xFF, 0xC0,
            0, 0, 0x02, 0x0A, 0x00, 0xEE, 0xFF, 0xC0)));
        assertEquals("C0:FF:EE:0:0:1,C0:FF:EE:0:A:2", api.Addr);
        
        // An answer with a device count of 0 is still labelled Scan_Address, but it leaves Addr as
        // it was.
        api.Addr = "kept";
        assertEquals(api.Scan_Address, api.Parser(event(0x0601, 0, 0)));
        assertEquals("kept", api.Addr);
    }
    
    @Test
    public void writeResponsesCountedByWriteNum()
    {
        // The same frame is labelled ATT_WriteRsp, then ATT_WriteRsp_Sensor, then Other, so the
        // label depends on how many write responses came before. BLEDongle sets writeNum to 0
        // before each Establish for this reason.
        assertEquals(api.ATT_WriteRsp, api.Parser(event(0x0513, 0, 0, 0)));
        assertEquals(api.ATT_WriteRsp_Sensor, api.Parser(event(0x0513, 0, 0, 0)));
        assertEquals(api.Other, api.Parser(event(0x0513, 0, 0, 0)));
    }
    
    /**
     * The byte at frame[8] is the PDU length (two plus the value length) and frame[9] is the
     * attribute handle. The value starts at frame[11], which is where BLEDongle reads sensor
     * bytes.
     */
    @Test
    public void notificationsByPduLengthThenValueBytes()
    {
        // PDU length 0x15 on handle 0x1D is sensor data even when bytes 12..14 look like auth
        assertEquals(api.Notify_Parser, api.Parser(event(0x051B, 0, 0, 0, 0x15, 0x1D, 0, 0, 0x08, 0x05, 0x00,
            1, 2, 3, 4, 5, 6, 7, 8)));
        // Length 0x0E gives a 12-byte value on handle 0x17, starting 0C 08 05 00. The eight bytes
        // after that become Auth, which BLEDongle copies into nikeMaster at offset 19 before
        // answering.
        assertEquals(api.Notify_Auth, api.Parser(event(0x051B, 0, 0, 0, 0x0E, 0x17, 0, 0x0C, 0x08, 0x05, 0x00,
            1, 2, 3, 4, 5, 6, 7, 0x88)));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, (byte) 0x88}, api.Auth);
        assertEquals(api.Notify_Auth_Complete, api.Parser(event(0x051B, 0, 0, 0, 6, 0x17, 0, 0x0C, 0x08, 0x05, 0x01)));
        assertEquals(api.Notify_Payload2, api.Parser(event(0x051B, 0, 0, 0, 6, 0x17, 0, 0x07, 0x03, 0x04, 0x00)));
    }
    
    @Test
    public void terminateOnlyForReason0x13()
    {
        // The fourth field, frame[8], is the reason byte. Only 0x13 is labelled GAP_TerminateLink.
        assertEquals(api.GAP_TerminateLink, api.Parser(event(0x0606, 0, 0, 0, 0x13)));
        assertEquals(api.Other, api.Parser(event(0x0606, 0, 0, 0, 0x16)));
    }
    
    @Test
    public void makeDiscoverableWritesItsFramesInOrder() throws Exception
    {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        api.FTDI.outputStream = sent;
        api.MakeDiscoverable();
        
        byte[] bytes = sent.toByteArray();
        int[] opcodes = new int[]{0xFE00, 0xFE07, 0xFE07, 0xFE06};
        // Each command frame is 0x01, the opcode low byte first, a length byte, then that many
        // payload bytes, so a frame with length 3 moves at on by 7.
        int at = 0;
        for(int opcode : opcodes)
        {
            assertEquals(0x01, bytes[at]);
            assertEquals(opcode, (bytes[at + 1] & 0xFF) | (bytes[at + 2] & 0xFF) << 8);
            at += 4 + (bytes[at + 3] & 0xFF);
        }
        // The final check means the four frames come in exactly this order and nothing else
        // follows them.
        assertEquals(bytes.length, at);
    }
    
    @Test
    public void sendCmdFramesHoldTheLengthTheirHeaderSays()
    {
        for(int num = 0 ; num < api.nikeMaster.length ; num++)
        {
            // Each row gets a fresh stream, so the check holds for each row on its own: the length
            // byte must match the bytes that follow it, with no extra or missing bytes.
            ByteArrayOutputStream sent = new ByteArrayOutputStream();
            api.FTDI.outputStream = sent;
            api.SendCmd(num);
            byte[] bytes = sent.toByteArray();
            assertEquals("row " + num, 4 + (bytes[3] & 0xFF), bytes.length);
        }
    }
}
