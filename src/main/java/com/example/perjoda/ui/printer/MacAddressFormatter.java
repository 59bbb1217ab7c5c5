package com.example.perjoda.ui.printer;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reformats the MAC field as the user types: uppercase, two-digit groups joined by colons. */
public final class MacAddressFormatter implements TextWatcher {

    /** The shape every accepted address must match; also used to gate the Connect button. */
    public static final Pattern MAC_ADDRESS_PATTERN =
            Pattern.compile("^([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}$");

    /** Pulls a MAC out of arbitrary text — accepts colon-separated, hyphenated or bare-hex forms. */
    private static final Pattern MAC_IN_TEXT = Pattern.compile(
            "(?<![0-9A-F])([0-9A-F]{2}[:-]?){5}[0-9A-F]{2}(?![0-9A-F])");

    /** Finds a MAC address inside arbitrary text, normalised to upper-case with colons. */
    public static String extractMac(String raw) {
        // Both null input and text with no address in it return null.
        if (raw == null) return null;
        // Uppercased first because MAC_IN_TEXT lists only A-F. The lookarounds reject a hex run
        // longer than 12 digits.
        String text = raw.trim().toUpperCase();
        Matcher matcher = MAC_IN_TEXT.matcher(text);
        if (!matcher.find()) return null;

        // "aa-bb-cc-dd-ee-ff" becomes "AABBCCDDEEFF", then "AA:BB:CC:DD:EE:FF" below. Mixed
        // separators also match.
        String hex = matcher.group().replaceAll("[^0-9A-F]", ""); // bare 12 hex digits
        StringBuilder normalised = new StringBuilder();
        for (int i = 0; i < hex.length(); i++) {
            if (i > 0 && i % 2 == 0) normalised.append(':');
            normalised.append(hex.charAt(i));
        }
        return normalised.toString();
    }

    private final EditText target;
    private boolean editing; // guards against re-entrant edits from the replace below

    public MacAddressFormatter(EditText target) {
        this.target = target;
    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override public void afterTextChanged(Editable editable) {
        // The replace() below fires this method again, and this flag stops the recursion.
        if (editing) return;
        editing = true;

        String hex = editable.toString().replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
        // Digits past the twelfth are dropped, so the field never exceeds 17 characters.
        if (hex.length() > 12) hex = hex.substring(0, 12);

        StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < hex.length(); i++) {
            if (i > 0 && i % 2 == 0) formatted.append(':');
            formatted.append(hex.charAt(i));
        }

        editable.replace(0, editable.length(), formatted.toString());
        // Reformatting moves the caret, so it is put back at the end.
        target.setSelection(formatted.length());
        editing = false;
    }
}
