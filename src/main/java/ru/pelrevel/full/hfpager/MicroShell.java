/*
 * Runs an external command and collects its output while it runs. Exec resets the shared state,
 * starts the process, and hands stderr and stdout each to its own StreamGobbler thread. Those
 * threads read lines, count them in one shared AtomicInteger, optionally echo them to System.out,
 * post them to a TextView and append them to a bounded StringBuffer. Exec blocks until the process
 * exits and both readers reach end of stream. It then publishes the exit code through volatile
 * fields, so other threads can poll IsFinished, GetExitVal and GetStringCounter.
 */
package ru.pelrevel.full.hfpager;

import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicInteger;

public class MicroShell {
    public  static final int  OUTPUT_PROCESS_BUFFER_LENGTH    = 8192;
    public  static final int  OUTPUT_PROCESS_BUFFER_THRESHOLD = 7168;
    /**
     * With 8192 and 7168 this is 1023. Once a buffer passes 7168 chars, its oldest 1023 are
     * dropped before the next line is appended, which keeps the buffer near its initial capacity.
     */
    public  static final int  OUTPUT_PROCESS_BUFFER_CUT       = OUTPUT_PROCESS_BUFFER_LENGTH-OUTPUT_PROCESS_BUFFER_THRESHOLD-1;
    private volatile boolean isFinished = false;
    /**
     * -9999999 means no exit code yet. ClearFinished and each Exec restore it, and it stays at
     * that value when Exec fails.
     */
    private volatile int iRetVal = -9999999;
    private TextView tvStdOutput;
    private TextView tvStdError;
    private boolean bUseStdOutputString;
    private boolean bUseStdErrorString;
    private boolean bDoStdOutputSystemPrint;
    private boolean bDoStdErrorSystemPrint;
    /**
     * May be null when not allocated; the gobblers skip a null buffer.
     */
    public StringBuffer sbStdOutput;  // Output of the command
    public StringBuffer sbStdError;   // Errors of the command
    /**
     * Shared by both gobblers, so it counts stdout and stderr lines together; each Exec resets it
     * to 0.
     */
    AtomicInteger aiStringCounter = new AtomicInteger();

    /**
     * linkBuffers takes precedence over the alloc flags: both fields point to one buffer, so
     * stdout and stderr lines interleave in it in arrival order. A null TextView or a null buffer
     * makes the matching gobbler skip that sink. use0 and use1 are only stored here.
     */
    public MicroShell(TextView tv0, TextView tv1, boolean use0, boolean use1, boolean doSys0, boolean doSys1, boolean allocStdOut, boolean allocStdErr, boolean linkBuffers){
        if(linkBuffers){
            sbStdError = sbStdOutput = new StringBuffer(OUTPUT_PROCESS_BUFFER_LENGTH);
        }else{
            if(allocStdOut) sbStdOutput = new StringBuffer(OUTPUT_PROCESS_BUFFER_LENGTH); else sbStdOutput = null;
            if(allocStdErr) sbStdError = new StringBuffer(OUTPUT_PROCESS_BUFFER_LENGTH); else sbStdError = null;
        }

        tvStdOutput            = tv0;
        tvStdError             = tv1;
        bUseStdOutputString    = use0;
        bUseStdErrorString     = use1;
        bDoStdOutputSystemPrint= doSys0;
        bDoStdErrorSystemPrint = doSys1;
    }

    private void Sleep(int ms){
        try {
            Thread.sleep(ms);
        }catch(final InterruptedException e){
            e.printStackTrace();
        }
    }

    public boolean IsFinished(){
        return  isFinished;
    }

    public int GetExitVal(){
        return  iRetVal;
    }

    public int GetStringCounter(){
        return aiStringCounter.get();
    }

    public void ClearFinished(){
        isFinished = false;
        iRetVal = -9999999;
        aiStringCounter.set(0);
    }

    //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    public int Exec(String cmd){
        isFinished = false;
        iRetVal = -9999999;
        aiStringCounter.set(0);
        // Buffers are reused across runs, so the previous output is cleared first; a null buffer
        // is left alone.
        if(sbStdOutput != null) if(sbStdOutput.length() > 0) sbStdOutput.setLength(0);
        if(sbStdError != null) if(sbStdError.length() > 0) sbStdError.setLength(0);
        try
        {
            // The single-string form splits cmd on whitespace, so an argument containing spaces
            // needs the array overload.
            Process proc = Runtime.getRuntime().exec(cmd);
            // Any error message?
            StreamGobbler errorGobbler  = new StreamGobbler(proc.getErrorStream(), "ERROR", bDoStdErrorSystemPrint, tvStdError, sbStdError, aiStringCounter);
            // Any output?
            StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream(), "OUTPUT", bDoStdOutputSystemPrint, tvStdOutput, sbStdOutput, aiStringCounter);

            // Start gobblers
            errorGobbler.start();
            // Both streams are drained at the same time, so the process cannot stall writing to a
            // full pipe that nobody reads.
            outputGobbler.start();

            // Waits for the command to finish.
            int ret = proc.waitFor();
            // Joining after waitFor guarantees that every line is in the buffers and the counter
            // before isFinished turns true.
            errorGobbler.join();
            outputGobbler.join();
            proc.destroy();

            isFinished = true;
            iRetVal = ret;
            return  iRetVal;
        }
        catch(Throwable t1)
        {
            // Any failure lands here, including a command that cannot start or an interrupted
            // wait. The method then returns -9999, while iRetVal keeps -9999999.
            t1.printStackTrace();
        }
        isFinished = true;
        return  -9999;
    }
    //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    public int Exec(final String cmdarray[]){
        // Same flow as Exec(String), but each array element reaches the process as one argument,
        // with no splitting.
        isFinished = false;
        iRetVal = -9999999;
        aiStringCounter.set(0);
        if(sbStdOutput != null) if(sbStdOutput.length() > 0) sbStdOutput.setLength(0);
        if(sbStdError != null) if(sbStdError.length() > 0) sbStdError.setLength(0);
        try
        {
            Process proc = Runtime.getRuntime().exec(cmdarray);
            // Any error message?
            StreamGobbler errorGobbler  = new StreamGobbler(proc.getErrorStream(), "ERROR", bDoStdErrorSystemPrint, tvStdError, sbStdError, aiStringCounter);
            // Any output?
            StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream(), "OUTPUT", bDoStdOutputSystemPrint, tvStdOutput, sbStdOutput, aiStringCounter);

            // Start gobblers
            errorGobbler.start();
            outputGobbler.start();

            // Waits for the command to finish.
            int ret = proc.waitFor();
            errorGobbler.join();
            outputGobbler.join();
            proc.destroy();

            isFinished = true;
            iRetVal = ret;
            return  iRetVal;
        }
        catch(Throwable t1)
        {
            t1.printStackTrace();
        }
        isFinished = true;
        return  -9999;
    }

    //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    class StreamGobbler extends Thread
    {
        /**
         * Reads one process stream line by line on its own thread until end of stream, feeding
         * each line to every sink that is enabled.
         */
        InputStream is;
        String type;
        private  boolean doSystemPrint;
        private TextView tvOutput;
        private  StringBuffer sbOutput;
        private AtomicInteger stringCounter;

        StreamGobbler(InputStream is, String type, boolean doSystemPrint, TextView tv, StringBuffer sb, AtomicInteger aiCounter)
        {
            this.is = is;
            this.type = type;
            this.doSystemPrint = doSystemPrint;
            this.tvOutput = tv;
            this.sbOutput = sb;
            this.stringCounter = aiCounter;
        }

        public void run()
        {
            try{
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line = null;
                while ( (line = br.readLine()) != null){
                    // The line is counted before any sink handles it, so the counter also includes
                    // lines that no sink displays.
                    stringCounter.incrementAndGet();
                    if(doSystemPrint){
                        System.out.println(type + "> " + line);
                    }
                    if(tvOutput != null){
                        // readLine strips the terminator, so a newline is restored here. The final
                        // copy is needed because the Runnable runs later on the view's UI thread.
                        final String lineFinal = line+"\n";
                        tvOutput.post(new Runnable() {
                            @Override
                            public void run() {
                                tvOutput.append(lineFinal);
                            }
                        });
                    }
                    if(sbOutput != null){
                        // Example: at 7200 chars the first 1023 are deleted, leaving 6177, and
                        // then the new line is appended.
                        if(sbOutput.length() > OUTPUT_PROCESS_BUFFER_THRESHOLD){
                            sbOutput.delete(0, OUTPUT_PROCESS_BUFFER_CUT);
                        }
                        sbOutput.append(line+"\n");
                    }
                }
            }catch (IOException e){
                // A read error ends this reader early. Exec still joins it and returns the exit
                // code.
                e.printStackTrace();
            }
        }
    }
}
