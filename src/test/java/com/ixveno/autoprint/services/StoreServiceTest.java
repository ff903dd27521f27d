/*
 * Spring tests of StoreService against the mock server, with the STOMP handler a Mockito bean so
 * that subscribe and unsubscribe can be verified. Setup signs in and empties the link, station and
 * store tables, so each test starts with no stores. The tests cover syncing stores with the
 * server, alias lookup, and linking and unlinking printers.
 */
package com.ixveno.autoprint.services;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import com.ixveno.autoprint.MockServerTest;
import com.ixveno.autoprint.exceptions.GeneralException;
import com.ixveno.autoprint.models.PrintMode;
import com.ixveno.autoprint.models.Station;
import com.ixveno.autoprint.models.Store;
import com.ixveno.autoprint.models.StorePrinterStation;
import com.ixveno.autoprint.services.handlers.CustomStompSessionHandler;

import java.util.List;

import okhttp3.mockwebserver.MockResponse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

class StoreServiceTest extends MockServerTest {

    @Autowired
    private StoreService storeService;

    @MockitoBean
    private CustomStompSessionHandler socket;

    @BeforeEach
    void setUp() {
        signedInAs("kitchen", "jwt", "refresh");
        // Links and stations go before stores, as both refer to a store.
        linkRepository.deleteAll();
        stationRepository.deleteAll();
        storeRepository.deleteAll();
    }

    /**
     * JSON for one store whose alias is s followed by the id, so id 2 gives s2.
     */
    private static String store(long id, String name) {
        return "{\"id\":" + id + ",\"name\":\"" + name + "\",\"aliasName\":\"s" + id + "\",\"description\":\"d\"}";
    }

    private List<String> storeNames() {
        return storeRepository.findAll().stream().map(Store::getName).toList();
    }

    @Test
    void fetchKeepsTheLocalStoresInStepWithTheServer() {
        // The first sync saves stores 1 to 3. Store 1 then gets the Grill station and a linked
        // Kitchen printer, and store 2 gets a Kitchen printer with no station.
        server.enqueue(json("{\"data\":[" + store(1, "One") + "," + store(2, "Two") + "," + store(3, "Three") + "]}"));
        storeService.fetchStores();
        Store gone = storeService.getStoreByAliasName("s1");
        stationRepository.save(Station.builder().stationId(11L).name("Grill").store(gone).build());
        storeService.addPrinter(1L, "Kitchen", "Grill");
        storeService.addPrinter(2L, "Kitchen", null);

        server.enqueue(json("{\"data\":[" + store(2, "Two renamed") + "," + store(3, "Three") + "," + store(4, "Four") + "]}"));
        // The second sync drops store 1, renames 2 and adds 4. Store 1 goes with its station and
        // link, while store 2 keeps its one link under the new name.
        storeService.fetchStores();

        assertThat(storeNames()).containsExactlyInAnyOrder("Two renamed", "Three", "Four");
        assertThat(stationRepository.findAll()).isEmpty();
        assertThat(linkRepository.findAll()).hasSize(1);
        assertEquals(1, storeService.getStoreByAliasName("s2").getStorePrinterStationList().size());

        // A 500 on the sync leaves the saved stores as they were rather than clearing them.
        server.enqueue(new MockResponse().setResponseCode(500));
        storeService.fetchStores();
        assertThat(storeNames()).containsExactlyInAnyOrder("Two renamed", "Three", "Four");
    }

    @Test
    void aliasLookupGivesTheHighestIdOfASharedAliasAndThrowsForAnUnknownOne() {
        storeRepository.save(Store.builder().id(8L).name("Eight").aliasName("shared").build());
        storeRepository.save(Store.builder().id(9L).name("Nine").aliasName("shared").build());

        // Of two stores sharing an alias the lookup picks id 9, the higher one.
        assertEquals(9L, storeService.getStoreByAliasName("shared").getId());
        assertThrows(GeneralException.class, () -> storeService.getStoreByAliasName("nowhere"));
    }

    @Test
    void switchingPrintersOnAndOffLinksAndSubscribesTheStore() {
        storeRepository.save(Store.builder().id(7L).name("Seven").aliasName("s7").build());
        stationRepository.save(Station.builder().stationId(71L).name("Bar").store(storeRepository.findById(7L).get()).build());

        storeService.addPrinter(7L, "Kitchen", "Bar");
        storeService.addPrinter(7L, "Front", null);

        StorePrinterStation kitchen = linkRepository
                .findByStorePrinterStationKey_Store_IdAndStorePrinterStationKey_Printer_Name(7L, "Kitchen").get();
        assertEquals("Bar", kitchen.getStation().getName());
        // A newly added link starts with SINGLE_ORDER_TICKET as its only mode.
        assertThat(kitchen.getPrintModes()).containsExactly(PrintMode.SINGLE_ORDER_TICKET);
        // Each addPrinter subscribes the store, so two printers give two subscribe calls for store
        // 7.
        verify(socket, org.mockito.Mockito.times(2)).subscribe(argThat(store -> store.getId() == 7L));

        storeService.removePrinter(7L, "Kitchen");
        // Removing one of two printers keeps the subscription; the unsubscribe by alias comes only
        // when the store's last printer goes.
        verify(socket, never()).unsubscribe("s7");
        storeService.removePrinter(7L, "Front");
        verify(socket).unsubscribe("s7");
        assertThat(linkRepository.findAll()).isEmpty();
    }
}
