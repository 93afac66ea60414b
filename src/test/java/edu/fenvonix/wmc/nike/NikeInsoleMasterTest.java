/*
 * Tests NikeInsoleMaster the way a caller uses it, over a serial device at target/dongle-test that
 * a bash process started from stubs/dongle.sh serves for the whole class. Each test makes a new
 * master, opens that path itself and closes the port in close, so no connection carries over
 * between tests. The tests cover opening and Init, scanning, linking until sensor frames flow,
 * callbacks and CSV logging of those frames, terminating, and linking again.
 */
package edu.fenvonix.wmc.nike;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * NikeInsoleMaster as a caller uses it, against the dongle stand-in started here with stubs/dongle.sh.
 */
public class NikeInsoleMasterTest 
{
    private static final String link = new File("target/dongle-test").getAbsolutePath();
    private static Process standIn;
    private NikeInsoleMaster master = new NikeInsoleMaster();
    
    @BeforeClass
    public static void startStandIn() throws Exception
    {
        standIn = new ProcessBuilder("bash", "stubs/dongle.sh", link).inheritIO().start();
        // Waits at most 100 × 100 ms = 10 s for the device path to appear; if it never does, the
        // tests go on and fail when they try to open it.
        for(int i = 0 ; i < 100 && !new File(link).exists() ; i++) { Thread.sleep(100); }
    }
    
    @AfterClass
    public static void stopStandIn() throws Exception
    {
        // waitFor makes sure the process has ended before the class finishes.
        standIn.destroy();
        standIn.waitFor();
    }
    
    @After
    public void close()
    {
        master.closeComPort();
    }
    
    private static void sleep(long ms)
    {
        try { Thread.sleep(ms); } catch(InterruptedException ex) { throw new RuntimeException(ex); }
    }
    
    @Test(timeout = 20000)
    public void opensAndInitialisesOnlyAnExistingPort()
    {
        // A path that does not exist must give false; per the comment below, true means the dongle
        // has also reported Init.
        assertFalse(master.openComPort(new File("target/no-such-port").getAbsolutePath()));
        assertTrue(master.openComPort(link)); // returns once the dongle reported Init
    }
    
    @Test(timeout = 20000)
    public void scanFindsBothInsoles()
    {
        assertTrue(master.openComPort(link));
        // Addresses come back in scan order, in Parser's format: unpadded hex, most significant
        // byte first.
        assertArrayEquals(new String[]{"C0:FF:EE:0:0:1", "C0:FF:EE:0:0:2"}, master.scanDevice());
    }
    
    @Test(timeout = 30000)
    public void establishedInsoleStreamsDataUntilTerminated() throws Exception
    {
        final List<float[]> calledBack = Collections.synchronizedList(new ArrayList<float[]>());
        // The log file is named by its start time in the working directory, so the names seen
        // beforehand let the new .csv be told apart from older ones.
        List<String> logsBefore = Arrays.asList(new File(".").list());
        assertTrue(master.openComPort(link));
        master.regist(new DataGetterInterface()
        {
            public void dataCallBack(float[] data) { calledBack.add(data); }
        });
        master.startLogging();
        String[] found = master.scanDevice();
        master.establishWithDeviceByName(found[1]);
        
        int frames = 0;
        // Polls every 20 ms until three frames have been read; a frame that is overwritten before
        // it is polled is never seen here.
        while(frames < 3)
        {
            if(master.haveNewData())
            {
                float[] data = master.getSensorData();
                assertEquals(19, data.length);
                for(int i = 1 ; i < data.length ; i++)
                {
                    // The sensor bytes are read unsigned, so each value is one more than the one
                    // before and wraps from 255 to 0.
                    assertEquals((data[i - 1] + 1) % 256, data[i], 0);
                }
                frames++;
            }
            sleep(20);
        }
        
        master.teminate();
        // Clears the new-data flag, so that any frame arriving within the next 400 ms would make
        // the next assert fail.
        master.getSensorData();
        sleep(400);
        assertFalse(master.haveNewData());
        master.stopLogging();
        
        File log = null;
        for(File file : new File(".").listFiles())
        {
            if(file.getName().endsWith(".csv") && !logsBefore.contains(file.getName())) { log = file; }
        }
        List<String> lines = Files.readAllLines(log.toPath());
        assertTrue(log.delete());
        // Polling can miss frames but the callback gets every frame, so there are at least as many
        // callbacks as frames polled. Each callback also wrote one CSV line, so line i must match
        // callback i value by value.
        assertTrue(calledBack.size() >= frames);
        assertEquals(calledBack.size(), lines.size());
        for(int i = 0 ; i < lines.size() ; i++)
        {
            String[] values = lines.get(i).split(",");
            for(int j = 0 ; j < values.length ; j++)
            {
                assertEquals(calledBack.get(i)[j], Float.parseFloat(values[j]), 0);
            }
        }
        
        master.establishWithDeviceByName(found[0]); // the same dongle links again
        while(!master.haveNewData()) { sleep(20); }
        master.teminate();
    }
    
    @Test(timeout = 20000)
    public void unknownAddressBringsNoData()
    {
        assertTrue(master.openComPort(link));
        // This address is not one the scan returned, and no data may arrive within a second.
        master.establishWithDeviceByName("C0:FF:EE:0:0:9");
        sleep(1000);
        assertFalse(master.haveNewData());
    }
}
