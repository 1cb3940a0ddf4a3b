/*
 * Command-line tool that connects to a vault and prints the objects that match a filter. main
 * fills a Config from the arguments, falls back to a vault file in the current directory, and
 * opens the vault. It then calls execute, which builds the attribute filter and runs one search
 * through FastSearchUtils. Any exception ends in exit, which prints the error and usage and stops
 * the process with status 1.
 */
package com.om.mxs.client.tools;

import com.om.mxs.client.japi.Attribute;
import com.om.mxs.client.japi.Vault;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * This utility lists objects in a vault.
 * It expects a vault file in a current directory.
 */
public class ListObjects
{

    /**
     * Any failure, including a lost connection or a bad number, prints a stack trace, then the
     * message and usage, and ends with status 1.
     */
    public static void main(String[] args)
    {
        try {
            Config cfg = new Config();

            parseArgs(args, cfg);
            // An explicit --vaultfile wins; only without one is the current directory searched.
            if(cfg.vaultFile == null) {
                cfg.vaultFile = VaultFileLoader.findVaultFileInCurrentDir();
            }
            Vault v = null;
            try {
                v = ToolsUtils.createVault(cfg.vaultFile);
            }
            catch(IOException e) {
                // Wraps the cause so the message that exit prints names the failed step.
                throw new IOException("Failed to establish connection", e);
            }

            execute(v, cfg);
        }
        catch(Exception e) {
            e.printStackTrace(System.out);
            out("");
            exit(e.getMessage());
        }
    }

    private static void execute(Vault v, Config cfg) throws IOException
    {
        // Page size and the oid-only flag are handed over as parsed; parseArgs has already
        // replaced a page size of zero or less with 1000.
        FastSearchUtils fsu = new FastSearchUtils(v, cfg.queryPageSize, cfg.oidOnly);

        List<Attribute> filter = new LinkedList<Attribute>();

        // Null means --intrashstate was not given, so trash state is left out of the filter.
        if(cfg.inTrashState != null) {
            filter.add(new Attribute(ToolsConstants.MXFS_INTRASH, cfg.inTrashState.booleanValue()));
        }

        if(cfg.searchTerm != null) {
            Attribute[] attrTerms = parseTerms(cfg.searchTerm);
            for(Attribute a: attrTerms) {
                filter.add(a);
            }
        }

        // A search needs at least one attribute, so with no options the filter becomes the single
        // attribute __mxs__all=true.
        if(filter.isEmpty()) {
            out("Listing all objects in vault");
            filter.add(new Attribute(ToolsConstants.MXS_ALL, true));
        }
        else {
            out("Listing objects with specified search terms");
        }

        // All collected attributes go into one call, and every returned result is printed.
        FastSearchUtils.FastSearchResult[] res = fsu.findWithAttributes(filter.toArray(new Attribute[filter.size()]));

        for(FastSearchUtils.FastSearchResult r: res) {
            System.out.println(r);
        }

        out("Found Objects: " + res.length);
    }

    /**
     * Splits on ';' and then each pair at its first '=', so "a=1;b=x=y" gives a with "1" and b
     * with "x=y"; every value stays a String.
     */
    private static Attribute[] parseTerms(String searchTerm)
    {
        List<Attribute> attrs = new LinkedList<Attribute>();

        String[] pairs = searchTerm.split(";");

        for(String p: pairs) {
            int index = p.indexOf('=', 0);
            // Rejects a pair with no '=' (index -1) or an empty key (index 0). "a=1;;b=2" fails on
            // its empty middle pair.
            if(index <= 0) {
                // Does not return, because exit ends the process.
                exit("Cannot parse search term: '" + p + "'");
            }
            String k = p.substring(0, index);
            String v = p.substring(index + 1);
            Attribute a = new Attribute(k, v);
            attrs.add(a);
        }

        return attrs.toArray(new Attribute[attrs.size()]);
    }

    /**
     * Filled by parseArgs; fields left unset keep the defaults below.
     */
    private static class Config
    {
        File vaultFile;
        String searchTerm;
        /**
         * Zero means unset. parseArgs turns any value of zero or below into 1000.
         */
        int queryPageSize;
        /**
         * Defaults to printing only object IDs.
         */
        boolean oidOnly = true;

        /**
         * Boxed so that null can mean "not given", apart from true and false.
         */
        Boolean inTrashState;
    }

    private static void usage()
    {
        out("This utility list objects in a vault.");
        out("It expects a vault file in a current directory or specified using --vaultfile option");
        out("Usage:");
        out("    [--help] [--vaultfile=/path/to/vaultfile] [--oidonly=true] [--intrashstate=true|false] [--searchterm=term1;term2;...termN] [--querypagesize=1000]");
        out("");
        out("--help           - usage (this) information");
        out("--vaultfile      - path to a vault file to act on");
        out("                   If not specified program attempts to load vault file from a current directory.");
        out("--oidonly        - print only object IDs (do not print basic object metadata)");
        out("--intrashstate   - list only objects with specified status in Trash (MXFS_INTRASH attribute)");
        out("                   This option can be combined with --searchterm");
        out("--searchterm     - semi-colon separated list of key-value pars (attributes) objects should match");
        out("                   Values of the attributes are always interpreted as Strings, therefore using ints probably will not return expected results");
        out("                   Values of the attributes should be quoted if they contain whitespace character(s)");
        out("                   Example MXFS_FILENAME=\"some filename.txt\";ExtraAttr=abc");
        out("--querypagesize  - size of a single internal result page used during search");
        out("");
    }

    private static void out(String msg)
    {
        System.out.println(msg);
    }

    /**
     * Prints the error and usage, then ends the process with status 1, so callers never continue
     * past it.
     */
    private static void exit(String msg)
    {
        out("Error:" + msg);
        out("");
        usage();
        System.exit(1);
    }

    /**
     * Options are matched by prefix, and each substring offset equals its prefix length, such as
     * 12 for "--vaultfile=". A later repeat of an option overrides an earlier one. Anything other
     * than "true", in any case, becomes false for the boolean options.
     */
    private static void parseArgs(String[] args, Config cfg) throws IOException
    {
        for(int i = 0; i < args.length; i++) {
            if(args[i].startsWith("--vaultfile=")) {
                String val = args[i].substring(12);
                File f = new File(val);
                // The vault file must exist and be a regular file; either failure ends up in
                // main's handler.
                if(!f.exists()) {
                    throw new IOException("Vault file does not exist: " + f);
                }
                if(!f.isFile()) {
                    throw new IOException("Vault file path does not point to a file: " + f);
                }
                cfg.vaultFile = f;
            }
            else if(args[i].startsWith("--querypagesize=")) {
                String val = args[i].substring(16);
                cfg.queryPageSize = Integer.parseInt(val);
            }
            else if(args[i].startsWith("--oidonly=")) {
                String val = args[i].substring(10);
                cfg.oidOnly = Boolean.parseBoolean(val);
            }
            else if(args[i].startsWith("--searchterm=")) {
                String val = args[i].substring(13);
                cfg.searchTerm = val;
            }
            else if(args[i].startsWith("--intrashstate=")) {
                String val = args[i].substring(15);
                cfg.inTrashState = Boolean.valueOf(val);
            }
            else if(args[i].startsWith("--help")) {
                usage();
                System.exit(0);
            }
            else {
                exit("Unrecognized option: '" + args[i] + "'");
            }
        }

        if(cfg.queryPageSize <= 0) {
            out("Using default query page size: 1000");
            cfg.queryPageSize = 1000;
        }
    }
}
