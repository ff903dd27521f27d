/*
 * Prints one order, identified by uuid, on every printer station configured for a store alias,
 * after sounding the alert. Each station's print modes decide whether it gets a single order
 * ticket, per-item labels, or both, and PrinterService does the printing. The two maps are created
 * once per call and passed to every PrinterService call of their kind across all stations.
 */
package com.ixveno.autoprint.services;

import com.ixveno.autoprint.common.IxveNoPreference;
import com.ixveno.autoprint.exceptions.GeneralException;
import com.ixveno.autoprint.models.StorePrinterStation;
import com.ixveno.autoprint.repositories.StorePrinterStationRepository;
import com.ixveno.autoprint.repositories.StoreRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OrderService extends AbstractService {

	private static final Logger log = LoggerFactory.getLogger(OrderService.class);

	@Autowired
	StoreRepository storeRepository;

	@Autowired
	RestService restService;

	@Autowired
	PrinterService printerService;

	@Autowired
	IxveNoPreference ixveNoPreference;

	@Autowired
	private StorePrinterStationRepository storePrinterStationRepository;
	
	@Autowired
	private NotificationSoundService notificationSoundService;

	@Transactional
	public void printOrder(String storeAlias, String uuid) {
		List<StorePrinterStation> storePrinterStationList = storePrinterStationRepository
				.findByStorePrinterStationKey_Store_AliasName(storeAlias);
		// An alias with no stations fails with GeneralException before any sound plays.
		if (storePrinterStationList.isEmpty()) {
			log.error("no store/printer present !");
			throw new GeneralException("no store/printer present !", "");
		}
		// playAlert blocks for the clip's length, so printing starts only after the sound ends,
		// still inside the transaction.
		notificationSoundService.playAlert();
		Map<Long, String> stationSingleTicketMap = new HashMap<>();
		Map<Long, String> stationLabelsZipMap = new HashMap<>();
		storePrinterStationList.forEach(storePrinterStation -> {
			// Runs before print modes are read, so the loop sees whatever default the model
			// applies.
			storePrinterStation.ensureDefaultPrintMode();
			storePrinterStation.getPrintModes().forEach(printMode -> {
				// Print modes that match neither case are skipped without error.
				switch (printMode) {
				case SINGLE_ORDER_TICKET:
					printerService.printSingleOrderTicket(storePrinterStation, stationSingleTicketMap, uuid);
					break;
				case MULTIPLE_LABELS_PER_ITEM:
					printerService.printMultipleLabels(storePrinterStation, stationLabelsZipMap, uuid);
					break;
				}
			});
		});
	}
}
