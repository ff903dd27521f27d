/*
 * Spring test of StationService. One lookup by the alias new fetches store 2's stations from the
 * mock server, returns them in server order and saves them. Station 21, once Grill in store 1,
 * becomes Hot grill in store 2 beside the new station 22, which leaves store 1 with none.
 */
package com.ixveno.autoprint.services;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixveno.autoprint.MockServerTest;
import com.ixveno.autoprint.models.Station;
import com.ixveno.autoprint.models.Store;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class StationServiceTest extends MockServerTest {

    @Autowired
    private StationService stationService;

    @Test
    void stationsAreSavedRenamedAndMovedToTheStore() throws Exception {
        signedInAs("kitchen", "jwt", "refresh");
        Store old = storeRepository.save(Store.builder().id(1L).name("Old").aliasName("old").build());
        storeRepository.save(Store.builder().id(2L).name("New").aliasName("new").build());
        stationRepository.save(Station.builder().stationId(21L).name("Grill").store(old).build());
        server.enqueue(json("[{\"stationId\":21,\"name\":\"Hot grill\"},{\"stationId\":22,\"name\":\"Bar\"}]"));

        assertThat(stationService.getStationsByStoreAliasName("new")).extracting(Station::getName)
                .containsExactly("Hot grill", "Bar");

        // The alias is turned into store id 2 for the request path.
        assertEquals("/api/v1/stores/2/stations", server.takeRequest().getPath());
        assertThat(stationRepository.findByStore_AliasName("new")).extracting(Station::getStationId)
                .containsExactlyInAnyOrder(21L, 22L);
        assertThat(stationRepository.findByStore_AliasName("old")).isEmpty();
    }
}
