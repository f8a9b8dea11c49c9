/*
 * Checks Either, a value holding exactly one of a left or a right side. Mappings and actions apply
 * only to the side that is present, and accessors throw for the absent side. The side takes part
 * in equality and text, and Continuations fill a Promise with a wrapped value.
 */
package com.e1c.chassis.gears.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.chassis.gears.concurrent.Promise;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class EitherTest {

    private final Either<Integer, String> left = Either.fromLeft(2);

    private final Either<Integer, String> right = Either.fromRight("r");

    /**
     * Returns a function that fails the test if it is ever called. Passing it for the absent side
     * proves that side's function is skipped.
     */
    private static <T, X> Function<T, X> never() {
        return value -> {
            throw new AssertionError("called for " + value);
        };
    }

    /**
     * Consumer form of never(), for the methods that only act on a value.
     */
    private static <T> Consumer<T> neverConsumed() {
        return value -> {
            throw new AssertionError("called for " + value);
        };
    }

    @Test
    void mapLeftChangesALeftValue() {
        assertEquals(Either.fromLeft(20), left.mapLeft(x -> x * 10));
    }

    @Test
    void mappingsTakeOnlyTheSideThatIsThere() {
        assertEquals(right, right.mapLeft(never()));
        assertEquals(Either.fromRight("r!"), right.mapRight(r -> r + "!"));
        assertEquals(left, left.mapRight(never()));
        // bimap applies only the function for the side that is present: 2 + 1 gives Left(3), and
        // "r".length() gives Right(1).
        assertEquals(Either.fromLeft(3), left.bimap(x -> x + 1, never()));
        assertEquals(Either.fromRight(1), right.bimap(never(), String::length));
        assertEquals("2", left.fold(String::valueOf, never()));
        assertEquals("r", right.fold(never(), r -> r));
        // The flat maps return the function's Either as it is, so they can switch sides: Left(2)
        // becomes Right("2"), and Right("r") becomes Left(1).
        assertEquals(Either.fromRight("2"), left.flatMapLeft(x -> Either.fromRight(String.valueOf(x))));
        assertEquals(right, right.flatMapLeft(never()));
        assertEquals(Either.fromLeft(1), right.flatMapRight(r -> Either.fromLeft(r.length())));
        assertEquals(left, left.flatMapRight(never()));
    }

    @Test
    void actionsTakeOnlyTheSideThatIsThere() {
        List<Object> seen = new ArrayList<>();
        left.ifLeft(seen::add);
        left.ifRight(neverConsumed());
        right.ifRight(seen::add);
        right.ifLeft(neverConsumed());
        left.consume(seen::add, neverConsumed());
        right.consume(neverConsumed(), seen::add);
        // The order shows that each call acts at once, in call order, and that every neverConsumed
        // consumer was skipped.
        assertEquals(List.of(2, "r", 2, "r"), seen);
    }

    @Test
    void sidesStayApart() {
        assertTrue(left.isLeft());
        assertTrue(right.isRight());
        assertEquals(2, left.toLeft());
        // toLeft and toRight throw IllegalStateException for the absent side rather than return
        // null.
        assertThrows(IllegalStateException.class, right::toLeft);
        assertThrows(IllegalStateException.class, left::toRight);
        // swap moves the value to the other side: Left(2) becomes Right(2).
        assertEquals(Either.fromRight(2), left.swap());
        // Equal values on different sides are not equal, because the side takes part in equals.
        assertNotEquals(Either.fromLeft(1), Either.fromRight(1));
        assertEquals("Left(2)", left.toString());
        assertEquals("Right(r)", right.toString());
    }

    @Test
    void continuationsReceiveWrappedValues() throws Exception {
        Promise<Either<Integer, String>> either = new Promise<>();
        // One promise is filled twice, and each claim is expected to return the value given most
        // recently, wrapped as Left or Right.
        Continuations.executeLeft(either, 5);
        assertEquals(Either.fromLeft(5), either.claim());
        Continuations.executeRight(either, "failed");
        assertEquals(Either.fromRight("failed"), either.claim());

        Promise<Optional<String>> optional = new Promise<>();
        // executeValue wraps its value in Optional.of, and executeNull gives Optional.empty.
        Continuations.executeValue(optional, "v");
        assertEquals(Optional.of("v"), optional.claim());
        Continuations.executeNull(optional);
        assertEquals(Optional.empty(), optional.claim());
    }
}
