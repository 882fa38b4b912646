/*
 * Bridges to the native library loaded in the static block and supplies small helpers around it.
 * These send text over a Unix socket as ASCII bytes, parse numbers C-style out of free text, and
 * post text to TextViews from any thread. The socket helpers encode the string and pass the byte
 * array and its length to the native sendBytesToUnixSocket. atoi, atol and atod start at the first
 * sign or digit and return 0 instead of throwing. FileShow combines a raw file read with
 * AppendStringToTextView.
 */
package ru.pelrevel.full.hfpager;

import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;

public class NativeLib {
    public static final String LOGTAG = "hfpagerNativeLib";

    static native void sendBytesToUnixSocket(final String sSocket, byte[] buf, int iLen);
    static native int getAndSaveIntj(int s7, int iFix, int defVal);
    static native long getAndSaveLongj(int s7, long lFix, int defVal);
    static native double getAndSaveDoublej(int s7, double dFix, int defVal);

    /**
     * Sends the string followed by a zero byte; characters outside ASCII are encoded as '?'. If
     * encoding throws, the fallback "???" is sent with its last byte zeroed: two '?' and a
     * terminator.
     */
    public static void sendAsciizToUnixSocket(final String sSocket, String sStr){
        sStr += '\0';
        byte[] bufAscii;
        try {
            bufAscii = sStr.getBytes("US-ASCII");
        }catch(Exception e){
            byte[] bufQ = {'?', '?', '?'};
            bufAscii = bufQ;
        }
        int iSize = bufAscii.length;
        // Already zero for the encoded string; for the fallback buffer it turns the third '?' into
        // the terminator.
        bufAscii[(iSize-1)] = 0;
        sendBytesToUnixSocket(sSocket, bufAscii, iSize);
    }
    /**
     * Sends the raw bytes with no terminator; an empty string sends nothing.
     */
    public static void sendAsciiToUnixSocket(final String sSocket, String sStr){
        byte[] bufAscii;
        try {
            bufAscii = sStr.getBytes("US-ASCII");
        }catch(Exception e){
            byte[] bufQ = {'?', '?', '?'};
            bufAscii = bufQ;
        }
        int iSize = bufAscii.length;
        if(iSize < 1)
            return;
        sendBytesToUnixSocket(sSocket, bufAscii, iSize);
    }

    /**
     * Parses the integer that starts at the first '+', '-' or digit in s; the digits after that
     * char form the number. Example: "ch-12x" starts at '-', stops at 'x' and yields -12. A lone
     * sign, as in "+ 5", or a value outside int range makes parseInt fail, and the method returns
     * 0 without looking further.
     */
    public static int atoi(String s){
        if(s == null)
            return  0;
        if(s.length() < 1)
            return  0;
        // The appended space ensures the inner loop always meets a non-digit and ends with a
        // parse.
        s = s+" ";
        int i,j;
        final int l = s.length();
        for(i=0;i<l;i++)
        {
            final char c = s.charAt(i);
            if(c == '+' || c == '-' || (c >= '0' && c <= '9')){
                for(j=(i+1);j<l;j++)
                {
                    final char C = s.charAt(j);
                    if(C >= '0' && C <= '9'){
                        continue;
                    }
                    if((j-i) < 1)
                        return  0;
                    else {
                        try {
                            return Integer.parseInt(s.substring(i,j));
                        }catch(NumberFormatException e){
                            return  0;
                        }
                    }
                }
                return  0;
            }
        }
        return  0;
    }

    /**
     * Same scanning rule as atoi, but with the long range.
     */
    public static long atol(String s){
        if(s == null)
            return  0;
        if(s.length() < 1)
            return  0;
        s = s+" ";
        int i,j;
        final int l = s.length();
        for(i=0;i<l;i++)
        {
            final char c = s.charAt(i);
            if(c == '+' || c == '-' || (c >= '0' && c <= '9')){
                for(j=(i+1);j<l;j++)
                {
                    final char C = s.charAt(j);
                    if(C >= '0' && C <= '9'){
                        continue;
                    }
                    if((j-i) < 1)
                        return  0;
                    else {
                        try {
                            return Long.parseLong(s.substring(i,j));
                        }catch(NumberFormatException e){
                            return  0;
                        }
                    }
                }
                return  0;
            }
        }
        return  0;
    }


    /**
     * Like atoi, but after the start char it also accepts '.', 'e', 'E', '+' and '-'. "f=1.5e3 Hz"
     * yields 1500.0. "12-3" is taken whole, fails to parse and yields 0. A leading '.' is not a
     * start char, so ".5" yields 5.0.
     */
    public static double atod(String s){
        if(s == null)
            return  0;
        if(s.length() < 1)
            return  0;
        s = s+" ";
        int i,j;
        final int l = s.length();
        for(i=0;i<l;i++)
        {
            final char c = s.charAt(i);
            if(c == '+' || c == '-' || (c >= '0' && c <= '9')){
                for(j=(i+1);j<l;j++)
                {
                    final char C = s.charAt(j);
                    if(C >= '0' && C <= '9' || C == '.' || C == 'e' || C == 'E' || C == '-' || C == '+'){
                        continue;
                    }
                    else {
                        try {
                            return Double.parseDouble(s.substring(i,j));
                        }catch(NumberFormatException e){
                            return  0;
                        }
                    }
                }
                return  0;
            }
        }
        return  0;
    }

    static {
        // Runs once when the class is first used, before any native method can be called; a
        // missing library throws UnsatisfiedLinkError here.
        System.loadLibrary("nativelib");
    }


    /**
     * post defers the change to the view's UI thread, so this helper and SetTextView can be called
     * from worker threads.
     */
    public static void AppendStringToTextView(final TextView tv, final String s){
        tv.post(new Runnable() {
            @Override
            public void run() {
                tv.append(s);
            }
        });
    }

    public static void SetTextView(final TextView tv, final String s){
        tv.post(new Runnable() {
            @Override
            public void run() {
                tv.setText(s);
            }
        });
    }

    public static void Sleep(int ms){
        try {
            Thread.sleep(ms);
        }catch(InterruptedException e){
            e.printStackTrace();
        }
    }

    /**
     * Shows at most the first 2048 bytes, from a single read, decoded as ASCII. A missing or
     * unreadable file appends an empty string. The method always returns 0.
     */
    public static int FileShow(final String fname, final TextView tv){
        byte[] buffer = new byte[2048];
        int n = 0;
        try
        {
            FileInputStream fInput = new FileInputStream(fname);
            n = fInput.read(buffer);
            fInput.close();
        }
        catch(IOException e)
        {
            n = 0;
        }
        String out;
        try{
            out = (n > 0)?(new String(buffer, 0, n, "US-ASCII")):("");
        }catch(Exception e){
            out = "????????";
        }
        if(tv != null){
            AppendStringToTextView(tv, out);
        }
        return 0;
    }
}
