/*
 * Tests IxveNoPreference with a real EncryptDecryptUtil, set on its field directly. Credentials
 * must be stored encrypted and must come back as plain text. The number of prints is read back
 * clamped to 1 through 10.
 */
package com.ixveno.autoprint.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class IxveNoPreferenceTest {

    private final IxveNoPreference preference = new IxveNoPreference();

    @BeforeEach
    void setUp() throws Exception {
        // Any secret works, as long as the same util object both encrypts and decrypts within the
        // test.
        preference.encryptDecryptUtil = new EncryptDecryptUtil("test-secret");
    }

    @Test
    void savedCredentialsComeBackEncryptedAndBlanksStayBlank() {
        preference.setUsernamePassword("kitchen", "s3cret-pass");
        assertEquals("kitchen", preference.getUserName());
        assertEquals("s3cret-pass", preference.getPassword());
        // Reads the raw stored value from the static preferences node, to show the plain password
        // is not kept there.
        assertFalse(IxveNoPreference.userPreferences.get(IxveNoPreference.PASSWORD, "").contains("s3cret-pass"));
        assertFalse(IxveNoPreference.userPreferences.get(IxveNoPreference.USERNAME, "").contains("kitchen"));

        // Blank input must come back blank, not as an encryption of "".
        preference.setUsernamePassword("", "");
        assertEquals("", preference.getUserName());
        assertEquals("", preference.getPassword());
    }

    @ParameterizedTest
    @CsvSource({"'', 1", "abc, 1", "0, 1", "7, 7", "11, 10"})
    void numberOfPrintsStaysBetweenOneAndTen(String input, int expected) {
        preference.setNoOfPrint(input);
        assertEquals(expected, preference.getNoOfPrint());
    }
}
