/*
 * Benchmark tool that reads one object from a vault, optionally saves it to a file, and prints the
 * timing of each step. main parses and normalizes a Config and constructs ObjectReader, which
 * opens the vault connection. execute then runs doExecute, which repeats executeRead once per
 * iteration with a sleep after each. executeRead streams the object in 128 KiB chunks, times open,
 * read, write, flush and close separately, and reports throughput through getSpeedMBperSec.
 */
package com.om.mxs.client.tools;

import com.om.mxs.client.japi.MxsInputStream;
import com.om.mxs.client.japi.MxsObject;
import com.om.mxs.client.japi.Vault;
import com.om.mxs.client.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 *  Reads specified object from a vault and
 *  report time needed to complete the operation.
 */
public class ObjectReader
{
    /**
     * 131072 bytes, used both as the stream's buffer size and as the size of the local read array.
     */
    private static final int BUF_SIZE = 128 * 1024;

    static class Config
    {
        File vaultFile;
        String oid;
        String targetPath;
        /**
         * main turns any value below 1 into Integer.MAX_VALUE, so the loop runs practically
         * without end.
         */
        int numIters = 1;
        /**
         * Milliseconds; main clamps negative values to 0, and 0 skips the sleep.
         */
        int iterSleep = 1000;
    }

    private final Vault _vault;
    private final Config _cfg;

    private final ExecutorService _pool;

    /**
     * The connection is opened before the pool is created, so a failed connection creates no
     * threads.
     */
    ObjectReader(Config cfg) throws IOException
    {
        try {
            _vault = ToolsUtils.createVault(cfg.vaultFile);
        }
        catch(IOException e) {
            throw new IOException("Failed to establish connection", e);
        }

        _cfg = cfg;

        _pool = Executors.newFixedThreadPool(8);
    }

    /**
     * The pool is shut down in a finally block, even when a read throws.
     */
    private void execute() throws IOException
    {
        try {
            doExecute();
        }
        finally {
            _pool.shutdownNow();
        }
    }

    /**
     * Each iteration is one full read followed by a sleep, including after the last one. An
     * interrupt during the sleep ends the loop early.
     */
    private void doExecute() throws IOException
    {
        for(int i = 0; i < _cfg.numIters; i++) {
            final long start = System.currentTimeMillis();

            executeRead();

            final long took = System.currentTimeMillis() - start;

            System.out.println("Finished, took " + took + " ms (" + StringUtils.formatMs(took) + ")");
            System.out.println("==========");

            // sleep between each reader run
            if(_cfg.iterSleep != 0) {
                try {
                    Thread.sleep(_cfg.iterSleep);
                }
                catch(InterruptedException e) {
                    // Restores the interrupt flag that Thread.sleep cleared before the loop is
                    // left.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Looks up the object again on each call. With a target path, the file must not already exist,
     * and it is created before the stream is opened.
     */
    private void executeRead() throws IOException
    {
        String oid = _cfg.oid;
        MxsObject o = _vault.getObject(oid);

        FileOutputStream fos = null;

        // A null or empty path means the bytes are only counted, not written.
        if(_cfg.targetPath == null || _cfg.targetPath.isEmpty()) {
            System.out
                    .println("Object will be read into memory (no write)");
        }
        else {
            System.out
                    .println("Object will be written at path: " + _cfg.targetPath);
            File f = new File(_cfg.targetPath);
            if(f.exists()) {
                throw new IOException("Target file: " + f + " already exists. Aborting");
            }
            fos = new FileOutputStream(_cfg.targetPath);
        }

        // All values are milliseconds: t0 opening the input, t1 summed reads, t2 summed writes, t3
        // closing the input, t4 flush, t5 closing the output.
        long t0 = 0;
        long t1 = 0;
        long t2 = 0;
        long t4 = 0;
        long t3 = 0;
        long t5 = 0;

        long start = System.currentTimeMillis();

        long readBytes = 0;
        MxsInputStream is = null;
        try {
            is = o.newInputStream(BUF_SIZE);

            t0 = System.currentTimeMillis() - start;

            byte[] buf = new byte[BUF_SIZE];

            int read = -1;

            // read returns -1 at end of stream; a return of 0 keeps looping, and only positive
            // counts are written and added to readBytes.
            do {

                long s1 = System.currentTimeMillis();
                read = is.read(buf);
                t1 += (System.currentTimeMillis() - s1);

                if(read > 0 && fos != null) {
                    long s2 = System.currentTimeMillis();
                    fos.write(buf, 0, read);
                    t2 += (System.currentTimeMillis() - s2);
                }

                if(read > 0) {
                    readBytes += read;
                }
            }
            while(read >= 0);
        }
        catch(IOException | RuntimeException e) {
            // A failed read still closes the output file before the error is passed on.
            if(fos != null) {
                fos.close();
            }
            throw e;
        }
        finally {
            // Runs on success and failure alike, so the input stream is always closed and its
            // close time recorded.
            long s3 = System.currentTimeMillis();
            if(is != null) {
                is.close();
            }

            t3 = (System.currentTimeMillis() - s3);
        }

        // Reached only after a successful read; flush and close are timed separately.
        if(fos != null) {
            long s4 = System.currentTimeMillis();
            fos.flush();
            t4 = (System.currentTimeMillis() - s4);

            long s5 = System.currentTimeMillis();
            fos.close();
            t5 = (System.currentTimeMillis() - s5);
        }

        // Measured from just before the stream opens, so the object lookup and output file
        // creation are not included.
        final long took = System.currentTimeMillis() - start;
        final String speed = getSpeedMBperSec(readBytes, took);

        System.out.println("Finished reading: " + oid + " bytes: " + readBytes + " speed [MB/s] " + speed);

        System.out.println("Operation timings [ms]:");
        System.out.println("\ttotal: " + took);
        System.out.println("\topen read: " + t0);
        System.out.println("\tread: " + t1);
        System.out.println("\tclose read: " + t3);
        System.out.println("\twrite: " + t2);
        System.out.println("\tflush write: " + t4);
        System.out.println("\tclose write: " + t5);
    }

    /**
     * Converts to megabytes (10^6 bytes) per second: 10,000,000 bytes in 2000 ms gives 1e10/1e6 =
     * 10000, then /2000 = 5, printed "5". A zero duration counts as 1 ms to avoid dividing by
     * zero. "#.##" keeps at most two decimals and drops trailing zeros, so 1.234567 prints "1.23",
     * with the default locale's decimal separator.
     */
    public static String getSpeedMBperSec(long bytes, long tookMs)
    {
        double speed = 1000D * bytes;
        speed /= (1000D * 1000);

        if(tookMs == 0) {
            tookMs = 1;
        }

        speed /= tookMs;

        NumberFormat nf = new DecimalFormat("#.##");
        return nf.format(speed);
    }

    /**
     * Options are matched by prefix, and unrecognized arguments are ignored without error. The
     * numeric options go through Integer.parseInt, and main normalizes the results afterwards.
     */
    private static void parseArgs(String[] args, Config cfg) throws IOException
    {
        for(int i = 0; i < args.length; i++) {
            if(args[i].startsWith("--vaultfile=")) {
                String val = args[i].substring(12);
                File f = new File(val);
                if(!f.exists()) {
                    throw new IOException("Vault file does not exist: " + f);
                }
                if(!f.isFile()) {
                    throw new IOException("Vault file path does not point to a file: " + f);
                }
                cfg.vaultFile = f;
            }
            else if(args[i].startsWith("--oid=")) {
                String val = args[i].substring(6);
                if(val == null || val.isEmpty()) {
                    throw new IOException("Invalid object ID: '" + val + "'");
                }
                cfg.oid = val;
            }
            else if(args[i].startsWith("--outfile=")) {
                String val = args[i].substring(10);
                cfg.targetPath = (val == null || val.isEmpty()) ? null : val;
            }
            else if(args[i].startsWith("--count=")) {
                String val = args[i].substring(8);
                cfg.numIters = Integer.parseInt(val);
            }
            else if(args[i].startsWith("--sleep=")) {
                String val = args[i].substring(8);
                cfg.iterSleep = Integer.parseInt(val);
            }
        }
    }

    /**
     * Disposes the vault when one is given, prints usage, then ends the process with the given
     * status.
     */
    private static void exit(Vault vault, int error)
    {
        if(vault != null) {
            vault.dispose();
        }
        usage();
        System.exit(error);
    }

    private static void usage()
    {
        System.out
                .println("Reads specified object from a vault and report basic timings for the operation");
        System.out.println();
        System.out.println("Usage:");
        System.out
                .println("    --vaultfile=absolute_path_to_file --oid=objectID [--count=1] [--sleep=0] [--outfile=/path/to/target/file]");
        System.out.println();
        System.out.println("--vaultfile     - absolute path to the vault file");
        System.out.println("--oid           - ID of an object to read");
        System.out
                .println("--outfile       - path to an output file, does not write if not specify");
        System.out
                .println("--count=n       - number of iterations (complete reads) to perform, default 1");
        System.out
                .println("                  Zero and negative number eg. -1 indicates infinite number of iterations");
        System.out
                .println("--sleep=n       - number of milliseconds to sleep between each iteration, default 1000 (1 sec)");
        System.out.println("");
    }

    /**
     * Works in two phases: argument errors print a short message, while connection or read errors
     * print a stack trace. Both end in exit with status 1.
     */
    public static void main(String[] args)
    {
        Config cfg = new Config();
        try {
            parseArgs(args, cfg);

            if(cfg.vaultFile == null) {
                throw new IOException("Missing argument --vaultfile");
            }

            if(cfg.oid == null || cfg.oid.isEmpty()) {
                throw new IOException("Missing argument --oid");
            }

            // Zero or negative counts mean endless iterations, as usage describes.
            if(cfg.numIters < 1) {
                cfg.numIters = Integer.MAX_VALUE;
            }

            if(cfg.iterSleep < 0) {
                cfg.iterSleep = 0;
            }

        }
        catch(IOException e) {
            System.out.println("ERROR parsing arguments: " + e.getMessage());
            exit(null, 1);
        }

        try {
            ObjectReader reader = new ObjectReader(cfg);
            reader.execute();
        }
        catch(Exception e) {
            e.printStackTrace(System.out);
            exit(null, 1);
        }
    }
}
