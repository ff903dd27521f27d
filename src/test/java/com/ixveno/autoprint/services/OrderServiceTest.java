/*
 * Unit tests of OrderService, with its repository, sound service and printer service replaced by
 * Mockito mocks. The two private fields are injected by reflection, and printerService is assigned
 * directly. The tests check three things: a store with no printer links fails before any sound or
 * print; a link holding both print modes gets one alert and both print calls for the same uuid;
 * and the alert closes the Clip it got from AudioSystem.
 */
package com.ixveno.autoprint.services;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import com.ixveno.autoprint.common.IxveNoPreference;
import com.ixveno.autoprint.exceptions.GeneralException;
import com.ixveno.autoprint.models.PrintMode;
import com.ixveno.autoprint.models.StorePrinterStation;
import com.ixveno.autoprint.repositories.StorePrinterStationRepository;

import java.util.List;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.springframework.test.util.ReflectionTestUtils;

class OrderServiceTest {

    private final OrderService orderService = new OrderService();
    /**
     * Mock repository whose alias lookup hands printOrder the store's printer links.
     */
    private final StorePrinterStationRepository links = mock(StorePrinterStationRepository.class);
    private final NotificationSoundService sound = mock(NotificationSoundService.class);
    private final PrinterService printerService = mock(PrinterService.class);

    @BeforeEach
    void setUp() {
        ReflectionTestUtils.setField(orderService, "storePrinterStationRepository", links);
        ReflectionTestUtils.setField(orderService, "notificationSoundService", sound);
        // Plain assignment works because the field is visible from this package, unlike the two
        // set by reflection above.
        orderService.printerService = printerService;
    }

    @Test
    void storeWithoutPrintersFailsBeforeAnySound() {
        // An empty link list for the alias is the condition that should make printOrder throw.
        when(links.findByStorePrinterStationKey_Store_AliasName("bare")).thenReturn(List.of());

        assertThrows(GeneralException.class, () -> orderService.printOrder("bare", "u1"));
        // Neither the sound nor the printer mock may be touched, so the failure has to come before
        // the alert is played.
        verifyNoInteractions(sound, printerService);
    }

    @Test
    void bothModesPrintTheTicketAndTheLabels() {
        StorePrinterStation link = new StorePrinterStation();
        link.getPrintModes().add(PrintMode.SINGLE_ORDER_TICKET);
        link.getPrintModes().add(PrintMode.MULTIPLE_LABELS_PER_ITEM);
        when(links.findByStorePrinterStationKey_Store_AliasName("s1")).thenReturn(List.of(link));

        orderService.printOrder("s1", "u1");

        verify(sound).playAlert();
        // any() leaves the second argument to OrderService; only the link and the uuid are pinned.
        verify(printerService).printSingleOrderTicket(eq(link), any(), eq("u1"));
        verify(printerService).printMultipleLabels(eq(link), any(), eq("u1"));
    }

    @Test
    void theAlertClosesItsAudioLine() {
        NotificationSoundService alert = new NotificationSoundService();
        // A bare mock, so any preference playAlert reads comes back as Mockito's default value.
        ReflectionTestUtils.setField(alert, "ixveNoPreference", mock(IxveNoPreference.class));
        Clip line = mock(Clip.class);
        // CALLS_REAL_METHODS keeps AudioSystem's other statics real and swaps only getClip. The
        // static mock ends when the block closes, so close is verified afterwards on the recorded
        // mock.
        try (MockedStatic<AudioSystem> audio = mockStatic(AudioSystem.class, CALLS_REAL_METHODS)) {
            audio.when(AudioSystem::getClip).thenReturn(line);

            alert.playAlert();
        }

        verify(line).close();
    }
}
