/*
 * Helpers that wrap a value in Either or Optional and pass it to a continuation in one call.
 */
package com.e1c.chassis.gears.operation;

import java.util.Optional;

public final class Continuations {

	public static <L, R> void executeLeft(final IContinuation<Either<L, R>> chain, final L v) {
		chain.accept(Either.fromLeft(v));
	}

	public static <V> void executeNull(final IContinuation<Optional<V>> chain) {
		chain.accept(Optional.empty());
	}

	public static <L, R> void executeRight(final IContinuation<Either<L, R>> chain, final R v) {
		chain.accept(Either.fromRight(v));
	}

	/**
	 * Optional.of rejects null, so a null value throws NullPointerException before the chain runs;
	 * executeNull covers absence.
	 */
	public static <V> void executeValue(final IContinuation<Optional<V>> chain, final V value) {
		chain.accept(Optional.of(value));
	}

	private Continuations() {
	
	}
}
