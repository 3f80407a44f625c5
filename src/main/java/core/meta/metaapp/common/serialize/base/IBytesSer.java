package core.meta.metaapp.common.serialize.base;

import core.meta.metaapp.common.serialize.item.ByteArray;

/**
 * A record nested inside a BytesSer payload: written and read in place, with no header of its own.
 */
public interface IBytesSer {
    /**
     * This writes at the current position of out. deserialize must read the same fields in the
     * same order.
     */
    void serialize(ByteArray out);

    void deserialize(ByteArray in);

    int version();
}
