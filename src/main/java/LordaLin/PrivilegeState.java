/*
 * The two states a privilege can be set to for a user.
 */
package LordaLin;

/**
 * Whether a user holds a privilege.
 */
public enum PrivilegeState {
	YES, NO
}
