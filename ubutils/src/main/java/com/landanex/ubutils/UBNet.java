package com.landanex.ubutils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

/**
 * determine if the host is localhost and also get local Address.  
 *
 */
public class UBNet {

    /**
     * first check if the host ip-address is loop back address. if no, then check it at Enumeration NetworkInterface.
     * @param pHost
     * @return boolean
     * @throws SocketException
     */
    public static boolean isLocalHost(String pHost) throws SocketException {
        InetAddress inetAddress = null;
        boolean hasFound = false;
        try {
            // A name that cannot be resolved leaves inetAddress null, and the result is false.
            inetAddress = InetAddress.getByName(pHost);
        } catch(UnknownHostException e) {}
 
        if(inetAddress != null) {
            if(inetAddress.isLoopbackAddress()) {
                hasFound = true;
            } else {
                String address = inetAddress.getHostAddress();
            	
                Enumeration e = NetworkInterface.getNetworkInterfaces();
                if(e != null) {
                    
                    while(!hasFound && e.hasMoreElements()) {
                        NetworkInterface networkInterface = (NetworkInterface)e.nextElement();

                        // The loop stops as soon as a match is found, in both loops.
                        for(Enumeration ea=networkInterface.getInetAddresses();!hasFound && ea.hasMoreElements();) {
                            inetAddress = (InetAddress)ea.nextElement();

                            if(address.equals(inetAddress.getHostAddress()))
                                hasFound = true;
                        }
                    }
                }
            }
        }
    
        return hasFound;
    }

    /**
     * get LoopbackAddress.
     * @return String:LoopbackAddress.
     * @throws UnknownHostException
     */
    public static String getLoopbackAddress() throws UnknownHostException {
        // A null host name resolves to the loopback address.
        return InetAddress.getByName(null).getHostAddress();
    }
}
