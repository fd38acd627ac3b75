/*
 * Login path passed to UserLoginTask: password, guest, Facebook profile or scanned QR code.
 */
package ru.telrenor.exhibition.event.ui.login;

public enum LoginMode {
	RegisteredUser,
	Guest,
	Facebook,
	HashCode;
}
