package vc.bjn.catalyst.listenerservice.service.userswitcher;

/**
 * A group's entry in the group database, as {@link LibC#readGroup} reads it.
 */
public class GroupStruct {
}
