// STAND-IN, not the project's code: a plain stand-in for the BLE dongle and the insoles around it,
// a device these machines lack. Started by stubs/dongle.sh on a virtual serial port; it reads HCI
// command frames on stdin, writes event frames on stdout and logs each frame in hex on stderr.
// The insoles' addresses come from the environment variable INSOLES (separated by spaces).

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Answers HCI command frames read from standard input with vendor event frames on standard output.
 * command maps each opcode to a reply, and insole answers the insoles' handshake carried in long
 * writes. A daemon thread sends numbered sensor notifications every 100 ms once streaming is
 * switched on. Unlike a real dongle, no command is answered first with a command status event.
 */
public class DongleStandIn
{
    static final OutputStream out = System.out;
    static final List<byte[]> insoles = new ArrayList<byte[]>(); // addresses, least significant first
    static volatile boolean linked = false;
    static volatile boolean streaming = false;
    static byte[] challenge = null;

    public static void main(String[] args) throws Exception
    {
        String given = System.getenv("INSOLES");
        for (String address : (given == null ? "C0:FF:EE:00:00:01 C0:FF:EE:00:00:02" : given).trim().split("\\s+"))
        {
            String[] parts = address.split(":");
            byte[] bytes = new byte[6];
            for (int i = 0; i < 6; i++)
            {
                bytes[5 - i] = (byte) Integer.parseInt(parts[i], 16);
            }
            insoles.add(bytes);
        }
        Thread stream = new Thread(DongleStandIn::stream);
        stream.setDaemon(true);
        stream.start();

        DataInputStream in = new DataInputStream(System.in);
        while (true)
        {
            int first = in.read();
            if (first < 0)
            {
                return;
            }
            if (first != 0x01)
            {
                log("? stray byte", new byte[] { (byte) first });
                continue; // not the start of a command frame
            }
            byte[] head = new byte[3];
            in.readFully(head);
            byte[] frame = new byte[4 + (head[2] & 0xFF)];
            frame[0] = 0x01;
            System.arraycopy(head, 0, frame, 1, 3);
            in.readFully(frame, 4, frame.length - 4);
            log(">", frame);
            command((frame[1] & 0xFF) | (frame[2] & 0xFF) << 8, frame);
        }
    }

    static void command(int opcode, byte[] frame) throws IOException
    {
        switch (opcode)
        {
            case 0xFE00: // GAP_DeviceInit
                linked = false;
                streaming = false;
                // The init-done event here holds only a status byte, while the real
                // GAP_DeviceInitDone event also carries the device address, buffer sizes and keys.
                event(0x0600, 0);
                break;
            case 0xFE04: // GAP_DeviceDiscoveryRequest
            {
                byte[] found = new byte[2 + 8 * insoles.size()];
                found[1] = (byte) insoles.size();
                for (int i = 0; i < insoles.size(); i++)
                {
                    System.arraycopy(insoles.get(i), 0, found, 4 + 8 * i, 6);
                }
                event(0x0601, found);
                break;
            }
            case 0xFE05: // GAP_DeviceDiscoveryCancel
                event(0x0601, 0, 0);
                break;
            case 0xFE07: // GAP_UpdateAdvertisingData
                event(0x0602, 0);
                break;
            case 0xFE06: // GAP_MakeDiscoverable
                event(0x0603, 0);
                break;
            case 0xFE08: // GAP_EndDiscoverable
                event(0x0604, 0);
                break;
            case 0xFE09: // GAP_EstablishLinkRequest
                for (byte[] insole : insoles)
                {
                    if (Arrays.equals(insole, Arrays.copyOfRange(frame, 7, 13)))
                    {
                        linked = true;
                        // The link-established event holds only a status byte here, while the real
                        // GAP_LinkEstablished event also gives the address, connection handle and
                        // link parameters.
                        event(0x0605, 0);
                        event(0x0607, 0);
                    }
                }
                break; // an unknown address gets no answer
            case 0xFE0A: // GAP_TerminateLinkRequest
                linked = false;
                streaming = false;
                event(0x0606, 0, 0, 0, 0x13);
                break;
            case 0xFD12: // ATT_WriteReq
            case 0xFD92: // GATT_WriteCharValue
                event(0x0513, 0, 0, 0);
                break;
            case 0xFDB6: // GATT_WriteLongCharValue: the insole's command is byte 8
                if (linked)
                {
                    insole(frame);
                }
                break;
            default:
                break;
        }
    }

    static void insole(byte[] frame) throws IOException
    {
        int command = frame[8];
        if (command == 0x0C && frame[10] == 0) // connect request
        {
            challenge = new byte[8];
            new Random().nextBytes(challenge);
            byte[] value = new byte[12];
            value[0] = (byte) command;
            value[1] = 0x08;
            value[2] = 0x05;
            System.arraycopy(challenge, 0, value, 4, 8);
            notify(0x17, value);
        }
        else if (command == 0x0C && frame[10] == 1) // update request answers the last challenge
        {
            if (challenge != null && Arrays.equals(challenge, Arrays.copyOfRange(frame, 19, 27)))
            {
                notify(0x17, new byte[] { (byte) command, 0x08, 0x05, 0x01 });
            }
        }
        else if (command == 0x06)
        {
            notify(0x17, new byte[] { (byte) command, 0x00, 0x01, 0x01 });
        }
        else if (command == 0x07)
        {
            notify(0x17, new byte[] { (byte) command, 0x03, 0x04, 0x00 });
        }
        else if (command == 0x10)
        {
            notify(0x17, new byte[] { (byte) command, 0x0C, 0x01, 0x01 });
        }
        else if (command == 0x0B)
        {
            notify(0x17, new byte[] { (byte) command, 0x04, 0x01, 0x01 });
        }
        else if (command == 0x02 && frame[11] == 0x63) // notify parser: start the sensor stream
        {
            streaming = true;
        }
    }

    // every 100 ms while streaming: 19 value bytes, byte i of the k-th frame = (19*k + i) & 0xFF
    static void stream()
    {
        int k = 0;
        while (true)
        {
            try
            {
                Thread.sleep(100);
                if (!streaming)
                {
                    k = 0;
                    continue;
                }
                byte[] value = new byte[19];
                for (int i = 0; i < 19; i++)
                {
                    value[i] = (byte) (19 * k + i);
                }
                k++;
                notify(0x1D, value);
            }
            catch (Exception ex)
            {
                return;
            }
        }
    }

    // ATT_HandleValueNotification: status 0, connection handle 0, PDU length, attribute handle, value
    static void notify(int handle, byte[] value) throws IOException
    {
        byte[] fields = new byte[6 + value.length];
        fields[3] = (byte) (2 + value.length);
        fields[4] = (byte) handle;
        System.arraycopy(value, 0, fields, 6, value.length);
        event(0x051B, fields);
    }

    static void event(int code, int... fields) throws IOException
    {
        byte[] bytes = new byte[fields.length];
        for (int i = 0; i < fields.length; i++)
        {
            bytes[i] = (byte) fields[i];
        }
        event(code, bytes);
    }

    // 0x04 0xFF length, event code low, high, then the fields (status first)
    static synchronized void event(int code, byte[] fields) throws IOException
    {
        byte[] frame = new byte[5 + fields.length];
        frame[0] = 0x04;
        frame[1] = (byte) 0xFF;
        frame[2] = (byte) (2 + fields.length);
        frame[3] = (byte) code;
        frame[4] = (byte) (code >> 8);
        System.arraycopy(fields, 0, frame, 5, fields.length);
        log("<", frame);
        out.write(frame);
        out.flush();
    }

    static void log(String direction, byte[] frame)
    {
        StringBuilder line = new StringBuilder(direction);
        for (byte b : frame)
        {
            line.append(String.format(" %02X", b & 0xFF));
        }
        System.err.println(line);
    }
}
