/*
 * Opens a NikeInsoleMaster on COM33, closes the port, prints a separator, then opens it again.
 */
package edu.fenvonix.wmc.nike;

public class MainEntry 
{
    public static void main(String[] args) 
    {
              NikeInsoleMaster nikeMaster = new NikeInsoleMaster("COM33");
        
        nikeMaster.closeComPort();
        System.out.println("---------");
            nikeMaster = new NikeInsoleMaster("COM33");
    }
}
