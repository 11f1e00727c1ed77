/*
 * Detects the device's CPU ABIs and whether it supports NEON, once per process. getInstance lazily
 * builds a single Features object under the class lock and returns that same object afterwards.
 */
package com.dranorix.library;

import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class CpuInfo
{
    private static Features instance = null;

    public static class Features
    {

        /**
         * non-null strings identifying the abi
         */
        public String abi  = Build.CPU_ABI;


        public String abi2 = "none";


        public boolean hasNeon;

        public Features()
        {

            String cpuAbi2="none";
            // CPU_ABI2 is read through reflection so this runs where the field is absent; abi2
            // stays "none" below that platform level or when the lookup fails.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                try
                {
                    cpuAbi2 = (String) Build.class.getDeclaredField("CPU_ABI2").get(null);
                } catch (Exception e)
                {
                    // ignore
                }
            abi2 = cpuAbi2;
            // Reads /proc/cpuinfo, so the first getInstance call performs file I/O.
            hasNeon = this.readNeonSupport();
        }

        /** 
         * Determine whether the cpu supports ARMv7 NEON or not 
         * 
         *  @return true if "neon" appears in /proc/cpuinfo
         */
        private boolean readNeonSupport()
        {
            FileReader fstream = null;
            BufferedReader br = null;
            boolean result = false;
            
            try
            {
                fstream = new FileReader("/proc/cpuinfo");
                br = new BufferedReader (fstream);

                // Stops at the first line that contains "neon" anywhere; reaching end of file or
                // an IOException leaves the result false.
                while (true)
                {
                    String line = br.readLine ();
                    if (line == null)
                    {
                        result = false;
                        break;
                    }

                    if (line.contains("neon") == true)
                    {
                        result = true;
                        break;
                    }
                }
                
                // Close the input stream
                fstream.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }

            return result;
        }
    }

    private static Features createInstance()
    {
        CpuInfo.instance = new Features();

        return CpuInfo.instance;
    }

    /**
     * Synchronized so concurrent first calls cannot build two instances.
     */
    public synchronized static Features getInstance()
    {
        if (CpuInfo.instance == null)
        {
            CpuInfo.instance = CpuInfo.createInstance();
        }

        return CpuInfo.instance;
    }
}
