package vc.bjn.catalyst.listenerservice.service.userswitcher;

/**
 * A user's entry in the password database, as {@link LibC#readPasswd} reads it.
 */
public class PasswdStruct {
}
