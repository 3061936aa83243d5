package com.dalsarix.photoresizer.scale;

import java.lang.reflect.InvocationTargetException;

/**
 * A factory that can make instances of some decoder class.
 *
 * @param <T> The base type of the decoder this factory creates.
 */
public interface DecoderFactory<T> {
    /**
     * Creation failures surface as these checked exceptions, which callers must handle.
     */
    T make() throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException;
}
