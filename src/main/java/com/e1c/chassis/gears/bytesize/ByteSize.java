package com.e1c.chassis.gears.bytesize;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.gears.base.GearsPreconditions;

import java.math.BigInteger;

import net.jcip.annotations.Immutable;

/**
 * An amount of bytes.
 */
@Immutable
public final class ByteSize {

    /**
     * A BigInteger has no upper bound, so sizes above Long.MAX_VALUE bytes fit; negative values
     * are not refused.
     */
    private final BigInteger bytes;

    private ByteSize(BigInteger bytes) {
        this.bytes = bytes;
    }

    /**
     * Creates a size of the given number of bytes.
     *
     * @param bytes the number of bytes
     *
     * @return the size
     */
    @Nonnull
    public static ByteSize fromBytes(@Nonnull BigInteger bytes) {
        // Null is refused here, which is why toBytes never returns null.
        GearsPreconditions.checkArgument(bytes != null, "bytes must not be null");
        return new ByteSize(bytes);
    }

    /**
     * Returns the number of bytes.
     *
     * @return the number of bytes
     */
    @Nonnull
    public BigInteger toBytes() {
        // Returns the held instance; BigInteger is immutable, so callers can't change the size
        // through it.
        return bytes;
    }
}
