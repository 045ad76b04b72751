/*
 * Implements the LibC calls for systems that lack them by throwing from every method, so any
 * attempt to change real or effective IDs, look up password or group entries, or read their
 * structs fails at the first call.
 */
package vc.bjn.catalyst.listenerservice.service.userswitcher;

import com.sun.jna.Pointer;

/**
 * {@link LibC} for unsupported operating systems. All methods throw UnsupportedOperationException.
 */
public class UnsupportedLibC implements LibC {

    /**
     * One instance, created when the class loads, is thrown by every method, so all calls share
     * its message and its stack trace.
     */
    private static final UnsupportedOperationException UNSUPPORTED_OPERATION_EXCEPTION =
            new UnsupportedOperationException("User switching is not supported on this operating system");

    @Override
    public int setreuid(int ruid, int euid) {
        throw UNSUPPORTED_OPERATION_EXCEPTION;
    }

    @Override
    public int setregid(int rgid, int egid) {
        throw UNSUPPORTED_OPERATION_EXCEPTION;
    }

    @Override
    public Pointer getpwnam(String name) {
        throw UNSUPPORTED_OPERATION_EXCEPTION;
    }

    @Override
    public Pointer getpwuid(int uid) {
        throw UNSUPPORTED_OPERATION_EXCEPTION;
    }

    @Override
    public Pointer getgrgid(int gid) {
        throw UNSUPPORTED_OPERATION_EXCEPTION;
    }

    @Override
    public Pointer getgrnam(String name) {
        throw UNSUPPORTED_OPERATION_EXCEPTION;
    }

    @Override
    public PasswdStruct readPasswd(Pointer p) {
        throw UNSUPPORTED_OPERATION_EXCEPTION;
    }

    @Override
    public GroupStruct readGroup(Pointer p) {
        throw UNSUPPORTED_OPERATION_EXCEPTION;
    }
}
