/*
 * End-to-end Spring test from an order event to printed pages. A dispatcher on the mock server
 * answers receipt requests with one document and label requests with a zip of two. Each is a PNG
 * when the path asks toImage=true and a one-page PDF otherwise. A store with a Grill station is
 * linked to the test printer in both print modes, then handleFrame gets an order for each
 * ReceiptPrintType. Each round expects three pages, no file under temp left open, and exactly one
 * receipt and one labels request for station 31.
 */
package com.ixveno.autoprint.services.handlers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixveno.autoprint.MockServerTest;
import com.ixveno.autoprint.TestPrinters;
import com.ixveno.autoprint.common.IxveNoPreference;
import com.ixveno.autoprint.models.PrintMode;
import com.ixveno.autoprint.models.ReceiptPrintType;
import com.ixveno.autoprint.models.Station;
import com.ixveno.autoprint.models.Store;
import com.ixveno.autoprint.services.PrinterService;
import com.ixveno.autoprint.services.StoreService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

/**
 * An order event, as the socket hands it on, is printed on the store's linked printer.
 */
class WebsocketDataHandlerTest extends MockServerTest {

    @Autowired
    private WebsocketDataHandler websocketDataHandler;

    @Autowired
    private StoreService storeService;

    @Autowired
    private PrinterService printerService;

    @Autowired
    private IxveNoPreference preference;

    @MockitoBean
    private CustomStompSessionHandler socket;

    /**
     * Paths the dispatcher saw. It is a copy-on-write list because MockWebServer dispatches on its
     * own threads while the test reads it.
     */
    private final List<String> requested = new CopyOnWriteArrayList<>();

    @Test
    void orderEventPrintsTheStationsReceiptAndOneLabelPerItemInBothReceiptTypes() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requested.add(request.getPath());
                // The query flag alone picks PNG or PDF, so each receipt type gets bytes in the
                // format it asked for.
                boolean image = request.getPath().contains("toImage=true");
                try {
                    byte[] body = request.getPath().contains("/labels")
                            ? zip(document(image), document(image)) : document(image);
                    return new MockResponse().setBody(new Buffer().write(body));
                } catch (Exception e) {
                    // A failure while building the body becomes a 500 instead of an exception on
                    // the server's thread.
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        signedInAs("kitchen", "jwt", "refresh");
        // One copy each, so three pages means one receipt and two labels.
        preference.setNoOfPrint("1");
        Store store = storeRepository.save(Store.builder().id(3L).name("Three").aliasName("three").build());
        stationRepository.save(Station.builder().stationId(31L).name("Grill").store(store).build());
        storeService.addPrinter(3L, TestPrinters.NAME, "Grill");
        printerService.updatePrintModes(3L, TestPrinters.NAME,
                new HashSet<>(Set.of(PrintMode.SINGLE_ORDER_TICKET, PrintMode.MULTIPLE_LABELS_PER_ITEM)));

        for (ReceiptPrintType type : ReceiptPrintType.values()) {
            // Each round starts with no temp folder, a freshly installed printer and an empty
            // request list, so the counts and open files belong to this receipt type alone.
            FileUtils.deleteDirectory(new File("temp"));
            TestPrinters.install();
            requested.clear();
            preference.setReceiptType(type.toString());

            // The uuid carries the type name, so each round asks for a different order.
            websocketDataHandler.handleFrame(new StompHeaders(), "{\"storeAlias\":\"three\",\"uuid\":\"u-" + type + "\"}");

            assertEquals(3, TestPrinters.pagesPrinted(3), type + ": one receipt and two labels");
            assertThat(openPrintFiles()).as(type + ": files left open").isEmpty();
            // IMAGE gives toImage=true and any other type false; stationId is the linked Grill
            // station's id.
            String query = "?toImage=" + (type == ReceiptPrintType.IMAGE) + "&stationId=31";
            assertThat(requested).containsExactlyInAnyOrder(
                    "/api/v1/stores/3/orders/u-" + type + "/invoice" + query,
                    "/api/v1/stores/3/orders/u-" + type + "/labels" + query);
        }
    }

    /** The program's open files under the print folder, as this process's descriptors show them. */
    private static List<String> openPrintFiles() throws Exception {
        // Each entry under /proc/self/fd is a link to what that descriptor has open, so this check
        // only works on Linux.
        try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
            return descriptors.map(descriptor -> {
                try {
                    return Files.readSymbolicLink(descriptor).toString();
                } catch (Exception gone) {
                    // A descriptor that closed before it could be read maps to a value the temp
                    // filter below drops.
                    return "";
                }
            }).filter(target -> target.contains(File.separator + "temp" + File.separator)).toList();
        }
    }

    /**
     * A minimal document, a 40 by 80 PNG or a PDF with one blank page, which counts as one page in
     * the totals above.
     */
    private static byte[] document(boolean image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (image) {
            ImageIO.write(new BufferedImage(40, 80, BufferedImage.TYPE_INT_RGB), "png", out);
        } else {
            try (PDDocument pdf = new PDDocument()) {
                pdf.addPage(new PDPage());
                pdf.save(out);
            }
        }
        return out.toByteArray();
    }

    /**
     * Zips the documents as entries label_0, label_1 and so on. Closing the ZipOutputStream in
     * try-with-resources writes the zip's end record before the bytes are taken.
     */
    private static byte[] zip(byte[]... labels) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < labels.length; i++) {
                zip.putNextEntry(new ZipEntry("label_" + i));
                zip.write(labels[i]);
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }
}
