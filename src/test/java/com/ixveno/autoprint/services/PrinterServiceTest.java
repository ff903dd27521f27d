/*
 * Spring tests of PrinterService against the mock HTTP server from MockServerTest and a printer
 * installed by TestPrinters. The STOMP handler is a Mockito bean. Each test first signs in,
 * reinstalls the test printer, selects image receipts with one copy and drops earlier requests.
 * The tests cover three areas: receipt downloads cached per station id, nothing printed after a
 * failed download, and setting and clearing a printer link's station and print modes.
 */
package com.ixveno.autoprint.services;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ixveno.autoprint.MockServerTest;
import com.ixveno.autoprint.TestPrinters;
import com.ixveno.autoprint.common.IxveNoPreference;
import com.ixveno.autoprint.models.PrintMode;
import com.ixveno.autoprint.models.Printer;
import com.ixveno.autoprint.models.ReceiptPrintType;
import com.ixveno.autoprint.models.Station;
import com.ixveno.autoprint.models.Store;
import com.ixveno.autoprint.models.StorePrinterStation;
import com.ixveno.autoprint.models.StorePrinterStationKey;
import com.ixveno.autoprint.services.handlers.CustomStompSessionHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

class PrinterServiceTest extends MockServerTest {

    @Autowired
    private PrinterService printerService;

    @Autowired
    private StoreService storeService;

    @Autowired
    private IxveNoPreference preference;

    /**
     * A Mockito bean takes the handler's place in the context, so storeService.addPrinter reaches
     * a mock instead of a live socket.
     */
    @MockitoBean
    private CustomStompSessionHandler socket;

    @BeforeEach
    void setUp() throws InterruptedException {
        signedInAs("kitchen", "jwt", "refresh");
        TestPrinters.install();
        preference.setReceiptType(ReceiptPrintType.IMAGE.toString());
        // One copy, so the page counts below equal the number of documents printed.
        preference.setNoOfPrint("1");
        dropEarlierRequests();
    }

    /**
     * Builds a black 40 by 80 PNG, since TYPE_INT_RGB pixels start at zero, and wraps it in a
     * default 200 response. Every enqueue needs its own call, because a response body is read
     * once.
     */
    static MockResponse png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 80, BufferedImage.TYPE_INT_RGB), "png", out);
        return new MockResponse().setBody(new Buffer().write(out.toByteArray()));
    }

    /**
     * Builds a link for store 5 and the test printer, held only in memory; station may be null to
     * make a link with no station.
     */
    private static StorePrinterStation link(Station station) {
        StorePrinterStationKey key = new StorePrinterStationKey();
        key.setStore(Store.builder().id(5L).build());
        key.setPrinter(Printer.builder().name(TestPrinters.NAME).build());
        StorePrinterStation link = new StorePrinterStation();
        link.setStorePrinterStationKey(key);
        link.setStation(station);
        return link;
    }

    @Test
    void eachStationsReceiptIsDownloadedOnceAndPrinted() throws Exception {
        Station grill = Station.builder().stationId(11L).name("Grill").build();
        server.enqueue(png());
        server.enqueue(png());
        Map<Long, String> downloaded = new HashMap<>();

        printerService.printSingleOrderTicket(link(grill), downloaded, "u1");
        printerService.printSingleOrderTicket(link(grill), downloaded, "u1");
        printerService.printSingleOrderTicket(link(null), downloaded, "u1");

        assertEquals(3, TestPrinters.pagesPrinted(3));
        assertThat(downloaded).containsOnlyKeys(11L, 0L);
        assertThat(server.takeRequest().getPath()).isEqualTo("/api/v1/stores/5/orders/u1/invoice?toImage=true&stationId=11");
        assertThat(server.takeRequest().getPath()).endsWith("&stationId=0");
        // A null after 200 ms proves there was no third download.
        assertNull(server.takeRequest(200, TimeUnit.MILLISECONDS));
    }

    @Test
    void nothingIsPrintedWhenTheDownloadFails() throws Exception {
        // One 404 for the ticket request and one for the labels request; neither call may throw or
        // print.
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setResponseCode(404));

        printerService.printSingleOrderTicket(link(null), new HashMap<>(), "u1");
        printerService.printMultipleLabels(link(null), new HashMap<>(), "u1");
        // takeRequest blocks until each download was made, so the page count is read only after
        // both attempts.
        server.takeRequest();
        server.takeRequest();

        assertEquals(0, TestPrinters.pagesPrinted(0));
    }

    @Test
    void stationIsSetAndClearedAndAnEmptyModeSetFallsBackToTheTicket() {
        // Store 5 and its Bar station go straight into the repositories, then the Kitchen printer
        // is added with no station.
        storeRepository.save(Store.builder().id(5L).name("Five").aliasName("s5").build());
        stationRepository.save(Station.builder().stationId(51L).name("Bar").store(storeRepository.findById(5L).get()).build());
        storeService.addPrinter(5L, "Kitchen", null);

        printerService.updateStation(5L, "Kitchen", "Bar");
        assertEquals("Bar", kitchen().getStation().getName());
        // A null station name clears the link's station rather than failing.
        printerService.updateStation(5L, "Kitchen", null);
        assertNull(kitchen().getStation());

        printerService.updatePrintModes(5L, "Kitchen", new HashSet<>(Set.of(PrintMode.MULTIPLE_LABELS_PER_ITEM)));
        assertThat(kitchen().getPrintModes()).containsExactly(PrintMode.MULTIPLE_LABELS_PER_ITEM);
        // An empty set is not stored as empty; the link ends up with SINGLE_ORDER_TICKET alone.
        printerService.updatePrintModes(5L, "Kitchen", new HashSet<>());
        assertThat(kitchen().getPrintModes()).containsExactly(PrintMode.SINGLE_ORDER_TICKET);
    }

    /**
     * Reads the link afresh each time, so the assertions see what the service saved, not an object
     * the test holds.
     */
    private StorePrinterStation kitchen() {
        return linkRepository.findByStorePrinterStationKey_Store_IdAndStorePrinterStationKey_Printer_Name(5L, "Kitchen").get();
    }
}
