package com.ixveno.autoprint;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.AttributeSet;

/**
 * Printers for tests: every lookup finds one PostScript stream printer, named NAME, whose output
 * is kept, so a test can count the pages printed without a print system.
 */
public final class TestPrinters extends PrintServiceLookup {

    /**
     * Takes the first PostScript stream factory. If the JDK offers none, class loading fails with
     * an index error.
     */
    private static final StreamPrintServiceFactory FACTORY = StreamPrintServiceFactory
            .lookupStreamPrintServiceFactories(DocFlavor.SERVICE_FORMATTED.PAGEABLE, "application/postscript")[0];
    /**
     * The name comes from a throwaway service that is not added to OUTPUTS, so it never counts
     * toward pages.
     */
    public static final String NAME = FACTORY.getPrintService(new ByteArrayOutputStream()).getName();
    private static final List<ByteArrayOutputStream> OUTPUTS = new CopyOnWriteArrayList<>();

    static {
        // Registers on class load. install() only resets the outputs, and calling it also loads
        // the class.
        PrintServiceLookup.registerServiceProvider(new TestPrinters());
    }

    public static void install() {
        OUTPUTS.clear();
    }

    /** The pages printed since install(), waiting up to ten seconds for at least that many. */
    public static int pagesPrinted(int expected) throws InterruptedException {
        // Up to 100 waits of 100 ms, then 300 ms more so later pages can still arrive before
        // counting.
        for (int i = 0; i < 100 && pages() < expected; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(300);
        return pages();
    }

    private static int pages() {
        // Counts "%%Page: " markers. With limit -1, n markers split into n+1 parts, for example 2
        // pages give 3.
        return OUTPUTS.stream().mapToInt(out -> out.toString().split("%%Page: ", -1).length - 1).sum();
    }

    @Override
    public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
        return getPrintServices();
    }

    @Override
    public PrintService[] getPrintServices() {
        // Every lookup gets a fresh stream, so pages are summed over all outputs, not just the
        // last.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OUTPUTS.add(out);
        return new PrintService[]{FACTORY.getPrintService(out)};
    }

    @Override
    public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
        return new MultiDocPrintService[0];
    }

    @Override
    public PrintService getDefaultPrintService() {
        // There is no default printer, so a service can only be found through lookup.
        return null;
    }
}
