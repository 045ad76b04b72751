package vc.bjn.catalyst.listenerservice.service.userswitcher;

import com.sun.jna.Library;
import com.sun.jna.Pointer;

/**
 * The C library calls that switch the user and group the Listener Service runs as.
 */
public interface LibC extends Library {

    /**
     * Returns 0 on success and -1 on failure, as the C calls do.
     */
    int setreuid(int ruid, int euid);

    int setregid(int rgid, int egid);

    /**
     * Null when the name has no entry.
     */
    Pointer getpwnam(String name);

    Pointer getpwuid(int uid);

    Pointer getgrgid(int gid);

    Pointer getgrnam(String name);

    PasswdStruct readPasswd(Pointer p);

    GroupStruct readGroup(Pointer p);
}
