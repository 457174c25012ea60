/*
 * Lazily creates one shared instance on the first Instance() call and keeps one integer on it,
 * read and replaced through a getter and setter.
 */
package ec.europa.eu.smartmonitor.utils;

public class ModeratorSingleton
{
    protected static ModeratorSingleton  instance = null;
                   /**
                    * Starts at zero, and setTestVariable is the only method here that changes it.
                    */
                   protected int             testVariable = 0;  

    public static ModeratorSingleton Instance()
    {
        if(instance == null)
        {
            instance = new ModeratorSingleton();
        }
        return instance;
    }
    
    public final int getTestVariable()
    {
    	return this.testVariable;
    }
    
    public final void setTestVariable(final int param)
    {
    	this.testVariable  = param;
    }
}
