package com.e1c.chassis.gears.beans;

/**
 * Экземпляр класса исключения {@code InvalidTargetClassException} выбрасывается в случае,
 * если целевой класс невозможно использовать для создания экземпляра.
 */
public final class InvalidTargetClassException extends BeanException {

    /**
     * Конструктор класса без указания причины.
     *
     * @param message сообщение
     */
    public InvalidTargetClassException(String message) {
        super(message);
    }

    /**
     * Конструктор класса с указанием причины.
     *
     * @param message сообщение
     * @param cause причина
     */
    public InvalidTargetClassException(String message, Throwable cause) {
        super(message, cause);
    }
}
