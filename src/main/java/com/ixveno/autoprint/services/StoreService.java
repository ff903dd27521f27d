/*
 * Keeps the local store table in step with the remote store list and manages which printers, and
 * optionally which stations, are linked to each store. fetchStores pulls the remote list and
 * reconciles it with the stored rows by id. addPrinter and removePrinter edit the
 * store–printer–station links, then turn the store's websocket subscription on or off through
 * CustomStompSessionHandler. A store is subscribed only while it has at least one printer link,
 * and subscriptions are tracked by the store's alias name.
 */
package com.ixveno.autoprint.services;

import com.ixveno.autoprint.dtos.RestRequest;
import com.ixveno.autoprint.dtos.RestResponse;
import com.ixveno.autoprint.dtos.StoresResponse;
import com.ixveno.autoprint.exceptions.GeneralException;
import com.ixveno.autoprint.models.Printer;
import com.ixveno.autoprint.models.Store;
import com.ixveno.autoprint.models.StorePrinterStation;
import com.ixveno.autoprint.models.StorePrinterStationKey;
import com.ixveno.autoprint.repositories.PrinterRepository;
import com.ixveno.autoprint.repositories.StationRepository;
import com.ixveno.autoprint.repositories.StorePrinterStationRepository;
import com.ixveno.autoprint.repositories.StoreRepository;
import com.ixveno.autoprint.services.handlers.CustomStompSessionHandler;
import com.google.gson.Gson;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class StoreService {
    @Autowired
    private RestService restService;
    @Autowired
    private StoreRepository storeRepository;
    @Autowired
    private CustomStompSessionHandler customStompSessionHandler;
    @Autowired
    private PrinterRepository printerRepository;
    @Autowired
    private StationRepository stationRepository;
    @Autowired
    private StorePrinterStationRepository storePrinterStationRepository;




    @Transactional
    public RestResponse fetchStores(){
        // Asks for up to 10000 stores on page 0 with an authenticated GET; any store that is not
        // in this page counts as removed in the reconciliation below.
        RestResponse restResponse = restService.call(
                RestRequest.builder()
                        .action("fetch_stores")
                        .uri("/api/v1/stores?page=0&size=10000")
                        .method("GET")
                        .body("{}")
                        .mediaType("application/json")
                        .authRequired(true)
                        .sanitize(true)
                        .build());
        // On failure nothing is changed locally, and the failed response is returned to the caller
        // as is.
        if(restResponse.getIsSuccessful()){
            StoresResponse storesResponse = new Gson().fromJson(restResponse.getResponse(), StoresResponse.class);

            List<Store> currentStores = getAllStores();

            List<Store> fetchedStores = storesResponse.getData()
                    .stream()
                    .map(storeResponse -> Store.builder()
                            .id(storeResponse.getId())
                            .name(storeResponse.getName())
                            .aliasName(storeResponse.getAliasName())
                            .description(storeResponse.getDescription())
                            .build())
                    .collect(Collectors.toList());

            // Collectors.toMap throws IllegalStateException if two stores share an id, so ids must
            // be unique in both lists.
            Map<Long, Store> currentStoresMap = currentStores.stream()
                    .collect(Collectors.toMap(Store::getId, store -> store));
            Map<Long, Store> fetchedStoresMap = fetchedStores.stream()
                    .collect(Collectors.toMap(Store::getId, store -> store));

            //split here into three, delete, update and add
            Set<Store> toDelete = new HashSet<>();
            Set<Store> toUpdate = new HashSet<>();
            // Local stores whose id is absent from the fetched list are removed; for example,
            // local ids {1, 2} and fetched ids {2, 3} put store 1 in toDelete.
            currentStoresMap.entrySet().forEach(entry ->{
                if(!fetchedStoresMap.containsKey(entry.getKey())){
                    toDelete.add(entry.getValue());
                }
            });

            fetchedStoresMap.entrySet().forEach(entry ->{
                if(currentStoresMap.containsKey(entry.getKey())){
                    Store currentStore = currentStoresMap.get(entry.getKey());
                    Store fetchedStore = entry.getValue();
                    // A store present on both sides is saved only when its name, alias name or
                    // description differs (StringUtils.equals treats two nulls as equal), as a
                    // copy of the local row carrying the fetched values; unchanged stores are not
                    // written.
                    if(!StringUtils.equals(currentStore.getAliasName(), fetchedStore.getAliasName()) ||
                            !StringUtils.equals(currentStore.getName(), fetchedStore.getName()) ||
                            !StringUtils.equals(currentStore.getDescription(), fetchedStore.getDescription()))
                        toUpdate.add(currentStore.toBuilder().aliasName(fetchedStore.getAliasName())
                                .description(fetchedStore.getDescription())
                                .name(fetchedStore.getName())
                                .build());
                }else{
                    // Ids known only remotely are inserted as new stores; in the example above,
                    // store 3 is added here.
                    toUpdate.add(entry.getValue());
                }
            });


            // Deletes run before saves, and the two sets never share an id, because one holds only
            // local-only ids and the other only fetched ids.
            storeRepository.deleteAll(toDelete);
            storeRepository.saveAll(toUpdate);
        }
        return restResponse;
    }

    @Transactional(readOnly = true)
    public List<Store> getAllStores(){
        return storeRepository.findAll();
    }

    @Transactional
    public void addStore(Store store){
        storeRepository.save(store);
    }

    @Transactional
    public void addPrinter(Long storeId, String printerName, String stationName){
        // An unknown storeId makes the whole method a no-op.
        storeRepository.findById(storeId).ifPresent(store -> {

            StorePrinterStation storePrinterStation = new StorePrinterStation();
            StorePrinterStationKey storePrinterStationKey = new StorePrinterStationKey();
            storePrinterStation.setStorePrinterStationKey(storePrinterStationKey);
            storePrinterStationKey.setStore(store);

            // Reuses an existing printer with this name, or creates one, so the link always gets a
            // saved Printer.
            printerRepository.findByName(printerName).ifPresentOrElse(printer ->{
                storePrinterStationKey.setPrinter(printer);
            }, () -> {
                Printer printer = printerRepository.save(Printer.builder().name(printerName).build());
                printer = printerRepository.save(printer);
                storePrinterStationKey.setPrinter(printer);
            });

            // A null stationName leaves the link without a station; a name that matches no station
            // of this store also leaves the station unset, without an error.
            Optional.ofNullable(stationName).ifPresentOrElse(name ->{
                stationRepository.findByStore_IdAndName(storeId, stationName).ifPresent(station ->{
                    storePrinterStation.setStation(station);
                });
            }, () -> {
                storePrinterStation.setStation(null);
            });

            storePrinterStation.ensureDefaultPrintMode();

            storePrinterStationRepository.save(storePrinterStation);

            // Subscribes after the save so that subscribeStore finds at least this link; an alias
            // that is already subscribed is left as it is.
            subscribeStore(store);
        });
    }

    @Transactional
    public void removePrinter(Long storeId, String printerName){

        // Deletes the link for this store and printer name if one exists; a missing link is
        // ignored.
        storePrinterStationRepository
                .findByStorePrinterStationKey_Store_IdAndStorePrinterStationKey_Printer_Name(storeId, printerName)
                .ifPresent(storePrinterStation -> {
                    storePrinterStationRepository.delete(storePrinterStation);
                });

        // The alias is unsubscribed only when no printer is linked to the store any more; removing
        // one of several printers keeps the subscription.
        if(storePrinterStationRepository.findByStorePrinterStationKey_Store_Id(storeId).isEmpty()){
            storeRepository.findById(storeId).ifPresent(store ->{
                customStompSessionHandler.unsubscribe(store.getAliasName());
            });
        }
    }

    @Transactional
    public Store getStoreByAliasName(String aliasName){

        // If several stores share an alias name, the one with the highest id is used.
        Optional<Store> store = storeRepository.findLastByAliasName(aliasName);

        // Throws GeneralException, rather than returning null, when no store has the alias.
        if(!store.isPresent())
            throw new GeneralException("No store found with alias name", "");

        return store.get();

    }

    public void save(Store store){
        storeRepository.save(store);
    }

    @Transactional
    public void subscribeStore(Store store) {
        List<StorePrinterStation> storePrinterStations = storePrinterStationRepository
                .findByStorePrinterStationKey_Store_Id(store.getId());
        // Subscribes only stores that have at least one printer link, using the Store taken from
        // the first link's key; it has the same id as the argument.
        if(storePrinterStations.size() > 0){
            customStompSessionHandler.subscribe(storePrinterStations.get(0).getStorePrinterStationKey().getStore());
        }
    }
}
