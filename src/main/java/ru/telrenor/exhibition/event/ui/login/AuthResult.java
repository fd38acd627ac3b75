/*
 * Outcomes that a login or password-recovery request is reduced to before a message is chosen.
 */
package ru.telrenor.exhibition.event.ui.login;

public enum AuthResult {
    AUHTORIZED, TWO_STEP, NOT_FOUND, ERROR
}
