/*
 * Pairs a class loader with a device type. A static map keeps at most one loader per CLASSTYPE,
 * and the add, get and delete methods register, look up and remove that loader.
 */
package com.pax.poslink;

import java.util.HashMap;
import java.util.Map;

/** Description: registry of class loaders for external classes */
public class ExternalClass {
    public enum CLASSTYPE{
        UART_CASIO_VR100,
        UART_CASIO_VR7000,
    }
    private CLASSTYPE classType     = null;
    private ClassLoader classLoader = null;

    public ExternalClass(ClassLoader classLoader,CLASSTYPE classType){
        this.classLoader    = classLoader;
        this.classType      = classType;
    }
    public ClassLoader getClassLoader(){
        return classLoader;
    }
    public CLASSTYPE getClassType(){
        return classType;
    }


    /**
     * A single map shared by the whole process. Adding a second loader for a type already present
     * replaces the first, and put returns the replaced loader, or null if none was registered.
     */
    private static Map<CLASSTYPE, ClassLoader> extClassLoaders = new HashMap<>();
    public static ClassLoader addExtClass(ExternalClass extclass){
        return extClassLoaders.put(extclass.getClassType(),extclass.getClassLoader()) ;
    }

    public static  ClassLoader getExtClass(CLASSTYPE classType)
    {
        return  extClassLoaders.get(classType);
    }

    public static  ClassLoader delExtClass(CLASSTYPE classType)
    {
        return  extClassLoaders.remove(classType);
    }
}
