package com.zendeza.android.applock;

import android.content.Context;

/**
 * A provider of password encryption.
 *
 */
public interface IEncrypter {
    /**
     * Encrypts a string.
     *
     * @param context A context.
     * @param str A string.
     * @return Encrypted data as a string.
     */
    String encrypt(Context context, String str);
    
    /**
     * Encrypts a string.
     * @deprecated Use {@link IEncrypter#encrypt(Context,String)} instead.
     *
     * @param str A string.
     * @return Encrypted data as a string.
     */
    @Deprecated
    String encrypt(String str);
    
}
