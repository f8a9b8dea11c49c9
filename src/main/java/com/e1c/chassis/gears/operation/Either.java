package com.e1c.chassis.gears.operation;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import net.jcip.annotations.ThreadSafe;

/**
 * Immutable, with both fields final, but it is only as thread-safe as the value it holds. A null
 * value is allowed on either side.
 */
@ThreadSafe
public final class Either<L, R> {

	/**
	 * Создает значение типа "левый".
	 * 
	 * @param <L>
	 *            тип левого значения
	 * @param <R>
	 *            тип правого значения
	 * @param value
	 *            левое значение
	 * @return созданный объект с типом "левый" и указанным значением
	 */
	public static <L, R> Either<L, R> fromLeft(L value) {
		return new Either<>(value, true);
	}

	/**
	 * Создает значение типа "правый".
	 * 
	 * @param <L>
	 *            тип левого значения
	 * @param <R>
	 *            тип правого значения
	 * @param value
	 *            правое значение
	 * @return созданный объект с типом "правый" и указанным значением
	 */
	public static <L, R> Either<L, R> fromRight(R value) {
		return new Either<>(value, false);
	}

	/**
	 * Конструирует значение указанного типа.
	 * 
	 * @param value
	 *            значение
	 * @param left
	 *            тип значения
	 */
	private Either(Object value, boolean left) {
		this.value = value;
		this.left = left;
	}

	/**
	 * Определяет является ли объект левым значением.
	 * 
	 * @return <tt>true</tt> если объект имеет тип "левый", <tt>false</tt>
	 *         если "правый"
	 */
	public boolean isLeft() {
		return left;
	}

	public boolean isRight() {
		return !left;
	}

	/**
	 * Возвращает левое значение.
	 * 
	 * @return левое значение
	 * @exception IllegalStateException
	 *                если объект не является левым типом
	 */
	@SuppressWarnings("unchecked")
	public L toLeft() {

		if (!left) {
			throw new IllegalStateException("Value must belong to the left type");
		}

		return (L) value;
	}

	/**
	 * Возвращает правое значение.
	 * 
	 * @return правое значение
	 * @exception IllegalStateException
	 *                если объект не является правым типом
	 */
	@SuppressWarnings("unchecked")
	public R toRight() {
		
		if (left) {
			throw new IllegalStateException("Value must belong to the right type");
		}
		
		return (R) value;
	}

	/**
	 * Создает значение, содержащее те же данные, но с противоположным типом
	 * 
	 * @return созданное значение
	 */
	public Either<R, L> swap() {
		// Reuses the value with the flag flipped, e.g. Left(5) becomes Right(5).
		return new Either<>(value, !left);
	}

	/**
	 * Вычисляет результат в зависимости от текущего типа.
	 * 
	 * @param <X>
	 *            тип результата
	 * @param fleft
	 *            функция перевода с левого объекта
	 * @param fright
	 *            функция перевода с правого объекта
	 * @return результат
	 */
	@SuppressWarnings("unchecked")
	public <X> X fold(Function<L, X> fleft, Function<R, X> fright) {
		// Exactly one of the two functions is called; the other is never evaluated.
		return left ? fleft.apply((L) value) : fright.apply((R) value);
	}

	/**
	 * Транслирует каждый тип в связанный тип.
	 * 
	 * @param <L1>
	 *            левый тип трансляции
	 * @param <R1>
	 *            правый тип трансляции
	 * @param fleft
	 *            функция перевода левого объекта
	 * @param fright
	 *            функция перевода правого объекта
	 * @return новый объект с трансформированными значениями
	 */
	@SuppressWarnings("unchecked")
	public <L1, R1> Either<L1, R1> bimap(Function<? super L, ? extends L1> fleft,
			Function<? super R, ? extends R1> fright) {

		// Keeps the side and maps only its value, e.g. Left(2) with fleft x->x*10 gives Left(20).
		Object result = left ? fleft.apply((L) value) : fright.apply((R) value);
		return new Either<>(result, left);
	}

	/**
	 * Транслирует левое значение.
	 * 
	 * @param <L1>
	 *            тип левого значения результата
	 * @param fleft
	 *            функция перевода левого объекта
	 * @return новый объект с возможно трансформированным значением
	 */
	@SuppressWarnings("unchecked")
	public <L1> Either<L1, R> mapLeft(Function<? super L, ? extends L1> fleft) {

		// The right value passes through untouched, and fleft is never called for it.
		Object result = left ? fleft.apply((L) value) : value;
		return new Either<>(result, left);
	}

	/**
	 * Транслирует правое значение.
	 * 
	 * @param <R1>
	 *            тип правого значения результата
	 * @param fright
	 *            функция перевода правого объекта
	 * @return новый объект с возможно трансформированным значением
	 */
	@SuppressWarnings("unchecked")
	public <R1> Either<L, R1> mapRight(Function<? super R, ? extends R1> fright) {

		// A left value passes through without calling fright, so failures short-circuit.
		Object result = left ? value : fright.apply((R) value);
		return new Either<>(result, left);
	}

	/**
	 * Транслирует левое значение.
	 * 
	 * @param <L1>
	 *            тип левого значения результата
	 * @param fleft
	 *            функция перевода левого объекта
	 * @return новый объект с возможно трансформированным значением
	 */
	@SuppressWarnings("unchecked")
	public <L1> Either<L1, R> flatMapLeft(Function<? super L, Either<L1, R>> fleft) {
		// On the right side a new instance is built to retype L while keeping the same value.
		return left ? fleft.apply((L) value) : new Either<L1, R>(value, false);
	}

	/**
	 * Транслирует правое значение.
	 * 
	 * @param <R1>
	 *            тип правого значения результата
	 * @param fright
	 *            функция перевода правого объекта
	 * @return новый объект с возможно трансформированным значением
	 */
	@SuppressWarnings("unchecked")
	public <R1> Either<L, R1> flatMapRight(Function<? super R, Either<L, R1>> fright) {
		// Short-circuits: a left value is rewrapped and fright is not invoked.
		return left ? new Either<L, R1>(value, true) : fright.apply((R) value);
	}

	/**
	 * Выполняет действие над левым значением.
	 * 
	 * @param consumer
	 *            действие
	 */
	@SuppressWarnings("unchecked")
	public void ifLeft(Consumer<? super L> consumer) {

		if (left)
			consumer.accept((L) value);

	}

	/**
	 * Выполняет действие над правым значением.
	 * 
	 * @param consumer
	 *            действие
	 */
	@SuppressWarnings("unchecked")
	public void ifRight(Consumer<? super R> consumer) {

		if (!left)
			consumer.accept((R) value);

	}

	/**
	 * Выполняет действие согласно типу значения.
	 * 
	 * @param fleft
	 *            действие над левым значением
	 * @param fright
	 *            действие над правым значением
	 */
	@SuppressWarnings("unchecked")
	public void consume(Consumer<? super L> fleft, Consumer<? super R> fright) {

		if (left) {
			fleft.accept((L) value);
		} else {
			fright.accept((R) value);
		}
	}

	@Override
	public boolean equals(Object obj) {

		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Either<?, ?> other = (Either<?, ?>) obj;
		// Side matters: Left(1) is not equal to Right(1).
		return left == other.left && Objects.equals(value, other.value);
	}

	@Override
	public int hashCode() {
		// left is included so that Left(x) and Right(x) tend to hash apart.
		return Objects.hash(value, left);
	}

	@Override
	public String toString() {
		return left ? "Left(" + value + ")" : "Right(" + value + ")";
	}

	/**
	 * Текущее значение.
	 */
	private final Object value;

	/**
	 * Тип класса, <tt>true</tt> если левый, <tt>false</tt> если правый.
	 */
	private final boolean left;
}
