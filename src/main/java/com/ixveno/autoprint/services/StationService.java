/*
 * Fetches a store's stations from the server and upserts each one into the local repository by its
 * station id. It returns the saved entities in response order. When the call fails, it returns an
 * empty list and leaves the repository unchanged.
 */
package com.ixveno.autoprint.services;

import com.ixveno.autoprint.dtos.RestRequest;
import com.ixveno.autoprint.dtos.RestResponse;
import com.ixveno.autoprint.dtos.StationResponse;
import com.ixveno.autoprint.models.Station;
import com.ixveno.autoprint.models.Store;
import com.ixveno.autoprint.repositories.StationRepository;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class StationService {
  
  @Autowired
  private StationRepository stationRepository;
  
  @Autowired
  private RestService restService;
  
  @Autowired
  private StoreService storeService;

  @Transactional
  public List<Station> getStationsByStoreAliasName(String aliasName) {
    // The local store supplies both the id used in the URL and the owner set on every saved
    // station.
    Store store = storeService.getStoreByAliasName(aliasName);
    
    RestResponse restResponse = restService.call(
      RestRequest.builder()
        .action("fetch_stations")
        .uri("/api/v1/stores/" + store.getId() + "/stations")
        .method("GET")
        .mediaType("application/json")
        .authRequired(true)
        .sanitize(true)
        .build()
    );
    
    if (restResponse.getIsSuccessful()) {
      List<Station> stations = new ArrayList<>();
      // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
      // StationResponse objects rather than maps.
      Type listType = new TypeToken<ArrayList<StationResponse>>(){}.getType();
      List<StationResponse> stationResponses = new Gson().fromJson(restResponse.getResponse(), listType);
      stationResponses.forEach(stationResponse -> {
        // An existing row with the same station id gets the server's name and this store, so
        // stations renamed or moved on the server are updated locally. An unknown id creates a new
        // row.
        stationRepository.findByStationId(stationResponse.getStationId())
          .ifPresentOrElse(
            station -> {
              station.setName(stationResponse.getName());
              station.setStore(store);
              stationRepository.save(station);
              stations.add(station);
            },
            () -> {
              Station station = stationRepository.save(
                Station.builder()
                  .stationId(stationResponse.getStationId())
                  .name(stationResponse.getName())
                  .store(store)
                  .build()
              );
              stations.add(station);
            }
          );
      });
      return stations;
    }
    
    // An unsuccessful call returns a new empty list instead of null, so callers can iterate
    // without checking.
    return new ArrayList<>();
  }
}
