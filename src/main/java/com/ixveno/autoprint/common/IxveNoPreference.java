/*
 * Stores login and print settings in the current user's Java Preferences root. Credentials are
 * encrypted before they are written and decrypted on read. Each getter has a default for an absent
 * or blank value.
 */
package com.ixveno.autoprint.common;

import com.ixveno.autoprint.models.ReceiptPrintType;

import java.util.prefs.Preferences;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class IxveNoPreference {

    @Autowired
    EncryptDecryptUtil encryptDecryptUtil;

    /**
     * Static, so every instance reads and writes the same user-level node.
     */
    static Preferences userPreferences = Preferences.userRoot();

    final static String USERNAME = "username";
    final static String PASSWORD = "password";
    final static String SOUND = "sound";
    final static String NO_OF_PRINT = "no_of_print";
    final static String RECEIPT_TYPE = "receipt_type";
    final static String LAUNCH_AT_STARTUP = "launch_at_startup";
    final static String REMEMBER_ME = "remember_me";

    /**
     * Muted only when the stored value is exactly "n"; setSound() stores "", which counts as not
     * muted.
     */
    public boolean isMute() {
        final String sound = userPreferences.get(SOUND, "");
        if (sound != null && sound.equals("n")) {
            return true;
        }
        return false;
    }

    public void setMute() {
        userPreferences.put(SOUND, "n");
    }

    public void setSound() {
        userPreferences.put(SOUND, "");
    }

    /**
     * Both values go through the encryptor, so the stored strings are ciphertext.
     */
    public void setUsernamePassword(String username,String password) {
        userPreferences.put(USERNAME, encryptDecryptUtil.encrypt(username));
        userPreferences.put(PASSWORD, encryptDecryptUtil.encrypt(password));
    }

    /**
     * An empty stored value is returned as "" without calling decrypt.
     */
    public String getUserName() {
        String username = userPreferences.get(USERNAME, "");
        if (username != null && !username.isEmpty()) {
            username = encryptDecryptUtil.decrypt(username);
        }
        return username;
    }

    public String getPassword() {
        String password = userPreferences.get(PASSWORD, "");
        if (password != null && !password.isEmpty()) {
            password = encryptDecryptUtil.decrypt(password);
        }
        return password;
    }

    /**
     * Defaults to 1 when unset. setNoOfPrint keeps stored values in the range 1 to 10.
     */
    public int getNoOfPrint() {
        String noOfPrint = userPreferences.get(NO_OF_PRINT, "");
        if (noOfPrint == null || noOfPrint.isEmpty()) {
            noOfPrint = "1";
        }
        return Integer.parseInt(noOfPrint);
    }

    /**
     * Normalises the value before storing it. "0" becomes "1", "15" becomes "10", "abc" becomes
     * "1", and "3" stays "3".
     */
    public void setNoOfPrint(String noOfPrint) {

        if (noOfPrint == null || noOfPrint.isEmpty()) {
            noOfPrint = "1";
        }else {
            try {
             int noOfPrintN =Integer.parseInt(noOfPrint);
             if(noOfPrintN < 1){
                 noOfPrint = "1";
             }
             if(noOfPrintN > 10){
                 noOfPrint = "10";
             }
            }catch (Exception e){
                noOfPrint = "1";
            }
        }

        userPreferences.put(NO_OF_PRINT, noOfPrint);
    }

    /**
     * A blank value falls back to IMAGE's name.
     */
    public String getReceiptType() {
        String receiptType = userPreferences.get(RECEIPT_TYPE, "");
        return StringUtils.isBlank(receiptType) ? ReceiptPrintType.IMAGE.toString(): receiptType;
    }

    public void setReceiptType(String receiptType) {
        userPreferences.put(RECEIPT_TYPE, receiptType);
    }

    /**
     * Stored and returned as a string; unset means "true".
     */
    public String getLaunchAtStartup() {
        String launchOnStartup = userPreferences.get(LAUNCH_AT_STARTUP, "");
        return StringUtils.isBlank(launchOnStartup) ? "true": launchOnStartup;
    }

    public String setLaunchAtStartup(String launchAtStartup) {
        userPreferences.put(LAUNCH_AT_STARTUP, launchAtStartup);
        return launchAtStartup;
    }

    /**
     * Unset or blank means true. Any other text goes through Boolean.parseBoolean, so "yes" gives
     * false.
     */
    public boolean getRememberMe() {
        String rememberMe = userPreferences.get(REMEMBER_ME, "");
        return StringUtils.isBlank(rememberMe) ? true: Boolean.parseBoolean(rememberMe);
    }

    public void setRememberMe(String rememberMe) {
        userPreferences.put(REMEMBER_ME, rememberMe);
    }


}
