/*
 * Callback contract: an implementer receives each array of float readings through dataCallBack.
 */
package edu.fenvonix.wmc.nike;

public interface DataGetterInterface 
{
    public void dataCallBack(float[] data);
}
